package net.lannefen.liberanimalium.body;

import javax.annotation.Nullable;

import net.minecraft.world.phys.Vec3;

/**
 * One colliding part of a body, as the binding's {@code rig.parts} describes it.
 *
 * @param name     the part's name
 * @param bone     the bone whose position the report carries for this part
 * @param toward   optional second bone: the part is the segment from {@code bone} to this one
 * @param width    width, in blocks
 * @param height   height, in blocks; defaults to the width
 * @param damage   damage multiplier
 * @param head     whether this part is a head
 * @param stretch  the swept hitbox's length as a fraction of the span between the two bones
 * @param rest     rest offset as lateral, up, forward
 * @param walkable whether the part can be walked on
 */
public record PartSpec(
        String name,
        String bone,
        @Nullable String toward,
        float width,
        float height,
        float damage,
        boolean head,
        float stretch,
        Vec3 rest,
        boolean walkable) {

    /** An elongated part spans two bones and takes two report slots. */
    public boolean elongated() {
        // Null and empty both mean one slot; BodyPlan's slot counting relies on this.
        return this.toward != null && !this.toward.isEmpty();
    }
}

/*
 * Supplies default RiggedBody behaviour for a body that is only rigged. It owns no clips, voices
 * or events, so clip queries fail and playback calls do nothing. Position, level and tick come
 * from animEntity, with zero or null fallbacks when there is no entity.
 */
package net.lannefen.liberanimalium.anim.rig;

import net.lannefen.liberanimalium.anim.event.EventTable;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public interface RigOnlyBody extends RiggedBody {

    @Override
    default String animClipPrefix() {
        // The prefix is "animation.", then the species id, then a trailing dot.
        return "animation." + animSpeciesId() + ".";
    }

    @Override
    default boolean hasClip(String fullClip) {
        return false;
    }

    @Override
    default void playClip(String layer, String fullClip) {
    }

    @Override
    default void playVoice(String name) {
    }

    @Override
    default Vec3 animPosition() {
        Entity entity = animEntity();
        return entity == null ? Vec3.ZERO : entity.position();
    }

    @Override
    default Level animLevel() {
        Entity entity = animEntity();
        return entity == null ? null : entity.level();
    }

    @Override
    default EventTable animEvents() {
        return EventTable.EMPTY;
    }

    @Override
    default int animTick() {
        Entity entity = animEntity();
        return entity == null ? 0 : entity.tickCount;
    }
}

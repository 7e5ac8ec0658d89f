package net.lannefen.liberanimalium.body;

import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.phys.Vec3;

/**
 * One part of a creature's body plan. A part with a {@code toward} bone is elongated.
 *
 * @param name the part's name
 * @param bone the bone the part follows
 * @param toward the bone the part stretches toward; {@code null} for a plain part
 * @param width the part's width
 * @param height the part's height
 * @param damage the part's damage scale, 1 by default
 * @param head whether this part is a head
 * @param stretch the stretch factor, 0.75 by default
 * @param rest the part's rest offset in body space - x lateral, y up, z forward
 * @param walkable whether the part can be walked on
 * @param resist damage-type tag to damage multiplier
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
        boolean walkable,
        Map<ResourceLocation, Float> resist) {

    /** The damage scale for a source - every matching resistance multiplies in. */
    public float damageFrom(DamageSource source) {
        // Example: damage 1.5 with resist {is_fall: 0.5, in_fire: 2} against a fall source gives
        // 1.5 * 0.5 = 0.75. An empty resist map gives damage unchanged.
        float scale = damage;
        for (var resistance : resist.entrySet()) {
            // A source matching several tags multiplies them all in, so 0.5 and 0.5 give 0.25.
            if (source.is(TagKey.create(Registries.DAMAGE_TYPE, resistance.getKey()))) {
                scale *= resistance.getValue();
            }
        }
        return scale;
    }

    /** Whether this part has a {@code toward} bone. */
    public boolean elongated() {
        // An empty string counts as not elongated as well as null, so a record built outside
        // BodyPlan.parse cannot gain a second slot by mistake.
        return toward != null && !toward.isEmpty();
    }
}

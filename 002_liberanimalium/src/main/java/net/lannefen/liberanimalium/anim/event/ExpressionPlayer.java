package net.lannefen.liberanimalium.anim.event;

import net.lannefen.liberanimalium.anim.api.AnimatedBody;
import net.lannefen.liberanimalium.platform.registry.Regs;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Plays one {@link EventRow} on an {@link AnimatedBody}: the clip (when the
 * species has it), the voice, the wash, and the particle. Every part is optional.
 */
public final class ExpressionPlayer {

    private ExpressionPlayer() {}

    public static void play(AnimatedBody body, EventRow row) {
        String clip = row.resolveClip(body.animClipPrefix());
        // A clip the species lacks is skipped silently, while sound, wash and particles still
        // play.
        if (clip != null && body.hasClip(clip)) body.playClip(row.layer(), clip);
        Level level = body.animLevel();
        Vec3 at = body.animPosition();
        if (row.sound() != null) body.playVoice(row.sound());
        if (row.wash() > 0) body.animWash(row.wash());
        if (row.particle() != null) {
            ParticleOptions particle = particleOf(row.particle());
            // An id that resolves to no usable options skips the particle without error.
            if (particle != null) {
                // burst at each bone that has a spot; fall back to the body's position when none does
                boolean placed = false;
                for (String bone : row.bones()) {
                    Vec3 spot = body.animBoneSpot(bone);
                    if (spot == null) continue;
                    puff(level, particle, row, spot);
                    placed = true;
                }
                // Also the path when bones is empty. If any bone has a spot, the body's position
                // is not used.
                if (!placed) puff(level, particle, row, at);
            }
        }
    }

    /** Emit {@code row.particleCount()} particles around {@code at}. */
    private static void puff(Level level,
                             ParticleOptions particle,
                             EventRow row, Vec3 at) {
        double spread = row.particleSpread();
        for (int i = 0; i < row.particleCount(); i++) {
            // x and z land within ±spread and y within 0 to 2·spread above, e.g. with the default
            // 0.35: ±0.35 across and up to 0.7 up. Velocity is vertical only.
            level.addParticle(particle,
                    at.x + (level.random.nextDouble() - 0.5) * spread * 2.0,
                    at.y + level.random.nextDouble() * spread * 2.0,
                    at.z + (level.random.nextDouble() - 0.5) * spread * 2.0,
                    0.0, row.particleRise(), 0.0);
        }
    }

    /**
     * The particle an id names, or null if the registered type isn't itself
     * usable as particle options.
     */
    public static ParticleOptions particleOf(String id) {
        ParticleType<?> type =
                Regs.particleType(
                        ResourceLocation.tryParse(id));
        // Simple particle types are their own options. Types that take parameters are not, and
        // return null.
        return type instanceof ParticleOptions options ? options : null;
    }
}

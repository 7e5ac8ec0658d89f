package net.lannefen.bookofdragons.sound;

import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.sound.FaunaSoundHelper;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

/**
 * Signals a dragon's refusal: a burst of angry particles at the dragon's mood point, its roar
 * sound and a refusal pulse.
 */
public final class RefusalTelegraph {

    private RefusalTelegraph() {
    }

    public static void emit(FaunaBase dragon) {
        // Particles are sent only from a server level. On a client the burst is skipped, but the
        // roar and the pulse still run.
        if (dragon.level() instanceof ServerLevel srv) {
            Vec3 at = dragon.moodPoint();
            double spread = FaunaBase.moodSpread();
            srv.sendParticles(ParticleTypes.ANGRY_VILLAGER, at.x, at.y, at.z, 5, spread, spread, spread, 0.02);
        }
        FaunaSoundHelper.playRoarSound(dragon);
        dragon.pulseRefusal();
    }
}

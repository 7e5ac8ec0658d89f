package net.lannefen.liberanimalium.render.vfx;

import java.util.ArrayList;
import java.util.List;

import net.lannefen.liberanimalium.body.anim.data.PerEntityHeadMatrixExtractor;
import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.fauna.api.PoseFlag;
import net.lannefen.liberanimalium.fauna.core.Seeds;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Underwater breathing: small translucent bubbles rise from a swimming creature's nostrils,
 * reusing the sleep-bubble particle in its underwater form.
 */
public final class SwimBubbles {
    /** Share of the breath period spent exhaling. */
    private static final float EXHALE_SHARE          = 0.4F;
    /**
     * Together with MORE_PER_BREATH this gives 5 to 8 bubbles per breath.
     */
    private static final int FEWEST_PER_BREATH       = 5;
    private static final int MORE_PER_BREATH         = 4;
    private static final double LIFT                 = 0.030;
    private static final double LIFT_SPREAD          = 0.030;
    private static final double ALONG                = 0.030;
    private static final double MAX_DISTANCE_SQ      = 1024.0;

    private SwimBubbles() {}

    /** Client tick: releases bubbles during the exhale part of the breath cycle. */
    public static void tick(FaunaBase host) {
        Level level = host.level();
        if (!level.isClientSide() || !host.isInWater()) return;
        if (!host.animRig().vfx().swimBubbles()) return;
        // sleeping creatures use the sleep bubbles instead
        if (host.hasFaunaPose(PoseFlag.SLEEPING)) return;

        // Borrow the shared breathing cadence and only emit in the exhale window.
        int period   = ColdBreath.period(host);
        // The floor of 1 keeps the floorMod by exhale from dividing by zero. For example, a period
        // of 60 gives a 24-tick exhale.
        int exhale   = Math.max(1, (int) (period * EXHALE_SHARE));
        long tick  = level.getGameTime() + host.getId() * 7L;
        // The period must be positive, because floorMod throws on zero.
        int within = (int) Math.floorMod(tick, (long) period);
        if (within >= exhale) return;

        // The seed is fixed for one breath, so each bubble's release tick stays stable while the
        // breath lasts.
        long seed  = Seeds.mix(Math.floorDiv(tick, (long) period) * 31 + host.getId());
        int howMany = FEWEST_PER_BREATH + (int) Math.floorMod(seed, (long) MORE_PER_BREATH);
        int release = 0;
        for (int i = 0; i < howMany; i++) {
            // Unlike the sleep bubbles, this counts the bubbles due this tick, so several that
            // land on the same tick all spawn now. The shifts run from 4 to 46 bits.
            if (Math.floorMod(seed >>> (4 + i * 6), (long) exhale) == within) release++;
        }
        if (release == 0) return;

        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;
        if (mc.player.distanceToSqr(host) > MAX_DISTANCE_SQ) return;

        // underWater needs a ClientLevel, hence the pattern match.
        if (!(level instanceof ClientLevel world)) return;
        // Nostril tips, falling back to the mouth; each bubble picks one at random.
        List<Vec3> nostrils = new ArrayList<>(2);
        for (String bone : NoseRule.known(host.animSpeciesId())) {
            Vec3 spot = host.animBoneSpot(bone);
            if (spot != null) nostrils.add(spot);
        }
        if (nostrils.isEmpty()) nostrils.add(PerEntityHeadMatrixExtractor.resolveMouthPosition(host));
        // no bubbles from points that are out of the water
        nostrils.removeIf(pos -> !level.getFluidState(BlockPos.containing(pos)).is(FluidTags.WATER));
        if (nostrils.isEmpty()) return;

        RandomSource random = host.getRandom();
        Vec3 out = Vec3.directionFromRotation(host.getXRot(), host.getYHeadRot());
        for (int i = 0; i < release; i++) {
            // The spot is drawn from the entity's random rather than the seed, so it differs
            // between ticks and clients.
            Vec3 at = nostrils.get(random.nextInt(nostrils.size()));
            // The spread is wider than for sleep bubbles: the lift is 0.03 to 0.06 and the
            // sideways jitter is ±0.01.
            Particle bubble = net.lannefen.liberanimalium.render.vfx.SleepBubbleParticle.underWater(
                    world,
                    at.x + (random.nextDouble() - 0.5) * 0.08,
                    at.y + (random.nextDouble() - 0.5) * 0.08,
                    at.z + (random.nextDouble() - 0.5) * 0.08,
                    out.x * ALONG + (random.nextDouble() - 0.5) * 0.020,
                    LIFT + random.nextDouble() * LIFT_SPREAD,
                    out.z * ALONG + (random.nextDouble() - 0.5) * 0.020);
            // null until the sleep-bubble sprites are registered
            if (bubble != null) mc.particleEngine.add(bubble);
        }
    }
}

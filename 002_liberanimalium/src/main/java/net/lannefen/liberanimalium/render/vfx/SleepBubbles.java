/*
 * Emits breath bubbles from a sleeping creature on the client, called once per tick for each host.
 * tick derives a 90-tick breath cycle from game time and entity id, and one seed per breath fixes
 * how many bubbles come out and on which exhale tick each is released, so no state is stored
 * between ticks. Released bubbles start at the model's nostril bones, or at the mouth when none
 * resolve. blow turns each release into a sleep-bubble particle, or into vanilla bubbles when the
 * spot is in water.
 */
package net.lannefen.liberanimalium.render.vfx;

import java.util.ArrayList;
import java.util.List;

import net.lannefen.liberanimalium.attack.client.particle.FaunaParticles;
import net.lannefen.liberanimalium.body.BabyArt;
import net.lannefen.liberanimalium.body.anim.data.PerEntityHeadMatrixExtractor;
import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.fauna.api.PoseFlag;
import net.lannefen.liberanimalium.fauna.core.Seeds;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Sleep bubbles: spawn a few per breath window, start near the nose, and give each bubble only
 * a tiny positive rise vector.
 */
public final class SleepBubbles {
    /**
     * Ticks of exhale at the start of each 90-tick cycle; release ticks are taken modulo this.
     */
    private static final int EXHALE_TICKS = 36;
    private static final int MOST_PER_BREATH = 3;
    private static final double LIFT = 0.010;
    private static final double LIFT_SPREAD = 0.006;
    private static final double ALONG = 0.003;
    /**
     * 32 blocks squared; beyond this distance from the local player nothing spawns.
     */
    private static final double MAX_DISTANCE_SQ = 1024.0;

    private SleepBubbles() {}

    /** Client tick: puffs bubbles from a sleeping creature's nostrils during the exhale window. */
    public static void tick(FaunaBase host) {
        Level level = host.level();
        if (!level.isClientSide()) return;
        if (!host.animRig().vfx().sleepBubbles()) return;
        if (!host.hasFaunaPose(PoseFlag.SLEEPING)) return;

        // 90-tick breath cycle, offset per entity
        long tick = level.getGameTime() + host.getId() * 7L;
        int within = (int) Math.floorMod(tick, 90L);
        if (within >= EXHALE_TICKS) return;

        // The seed is the same for every tick of one breath, so the count and release ticks hold
        // across the window; for example, game time 900 and id 0 give cycle 10 on every tick
        // within it.
        long seed = Seeds.mix(Math.floorDiv(tick, 90L) * 31 + host.getId());
        int howMany = 1 + (int) Math.floorMod(seed, (long) MOST_PER_BREATH);
        int release = 0;
        // each bubble gets its own tick within the exhale window
        for (int i = 0; i < howMany; i++) {
            // The shift is 8 + i*9 because + binds tighter than >>>, so bubbles 0, 1 and 2 read
            // bits from 8, 17 and 26.
            long byBubble = seed >>> 8 + i * 9;
            // Bubbles that draw the same tick all set their bit and release together.
            if (Math.floorMod(byBubble, (long) EXHALE_TICKS) == within) release |= 1 << i;
        }
        if (release == 0) return;

        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;
        if (mc.player.distanceToSqr(host) > MAX_DISTANCE_SQ) return;

        List<Vec3> nostrils = new ArrayList<>(2);
        for (String bone : NoseRule.known(BabyArt.modelKey(host))) {
            Vec3 spot = host.animBoneSpot(bone);
            if (spot != null) nostrils.add(spot);
        }
        // mouth fallback
        if (nostrils.isEmpty()) nostrils.add(PerEntityHeadMatrixExtractor.resolveMouthPosition(host));

        RandomSource random = host.getRandom();
        Vec3 out = Vec3.directionFromRotation(host.getXRot(), host.getYHeadRot());
        for (int i = 0; i < howMany; i++) {
            if ((release & (1 << i)) == 0) continue;
            // Bit 40+i picks nostril 0 or 1; with a single spot the modulo always gives 0.
            int nostril = (int) ((seed >>> (40 + i)) & 1L) % nostrils.size();
            blow(level, nostrils.get(nostril), out, random);
        }
    }

    private static void blow(Level level, Vec3 at, Vec3 out, RandomSource random) {
        // under water the breath comes out as vanilla bubbles instead
        if (level.getFluidState(BlockPos.containing(at)).is(FluidTags.WATER)) {
            // Two or three vanilla bubbles rise at 0.08 to 0.12, nudged along the heading.
            for (int i = 0; i < 2 + random.nextInt(2); i++) {
                level.addParticle(ParticleTypes.BUBBLE, at.x, at.y, at.z,
                        out.x * 0.05 + (random.nextDouble() - 0.5) * 0.02,
                        0.08 + random.nextDouble() * 0.04,
                        out.z * 0.05 + (random.nextDouble() - 0.5) * 0.02);
            }
            return;
        }
        // Offset up to 0.02 each way; the bubble rises at 0.010 to 0.016 and drifts along the
        // heading by ALONG.
        level.addParticle(FaunaParticles.SLEEP_BUBBLE.get(),
                at.x + (random.nextDouble() - 0.5) * 0.04,
                at.y + (random.nextDouble() - 0.5) * 0.04,
                at.z + (random.nextDouble() - 0.5) * 0.04,
                out.x * ALONG + (random.nextDouble() - 0.5) * ALONG,
                LIFT + random.nextDouble() * LIFT_SPREAD,
                out.z * ALONG + (random.nextDouble() - 0.5) * ALONG);
    }
}

package net.lannefen.liberanimalium.render.vfx;

import java.util.ArrayList;
import java.util.List;

import net.lannefen.liberanimalium.attack.client.particle.FaunaParticles;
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
 * Sleep exhalations: while a creature sleeps, puffs of breath leave its nostrils now and then.
 *
 * The nostrils are found by bone name through {@link NoseRule}; a rig that names none falls back
 * to {@link PerEntityHeadMatrixExtractor#resolveMouthPosition}.
 *
 * Timing is derived from the game time and the entity id rather than a live random, so each
 * creature breathes on its own cycle: every 90-tick cycle opens a window of
 * {@link #EXHALE_TICKS} ticks in which one to {@link #MOST_PER_BREATH} exhalations fire on
 * seeded ticks. Under water the breath comes out as bubbles. Nothing spawns beyond
 * {@link #MAX_DISTANCE_SQ} from the client player.
 */
public final class SleepBubbles {

    /** Ticks at the start of each breath cycle in which exhalations may fire. */
    private static final int EXHALE_TICKS = 36;

    /** Most exhalations per breath cycle. */
    private static final int MOST_PER_BREATH = 3;

    /** Base upward spawn velocity, low so the puff drifts up slowly. */
    private static final double LIFT = 0.01;

    /** Scale of the head's facing direction added to the spawn velocity. */
    private static final double ALONG = 0.003;

    /** Random extra added to the upward lift. */
    private static final double LIFT_SPREAD = 0.006;

    /** Exhalations only spawn while the client player is this near (squared distance). */
    private static final double MAX_DISTANCE_SQ = 32.0 * 32.0;

    private SleepBubbles() {
    }

    /**
     * Runs only on the client, only when the rig enables sleep bubbles and only while the SLEEPING
     * pose is set. It is cheap on most ticks because the timing checks return before any bone
     * lookup.
     */
    public static void tick(FaunaBase body) {
        Level level = body.level();
        if (!level.isClientSide() || !body.animRig().vfx().sleepBubbles()) return;
        if (!body.hasFaunaPose(PoseFlag.SLEEPING)) return;

        // Each cycle opens with EXHALE_TICKS ticks of breathing out out of every PERIOD_TICKS,
        // offset by the entity id so neighbours do not breathe in lockstep.
        long now = level.getGameTime() + body.getId() * 7L;
        int PERIOD_TICKS = 90;
        // floorMod keeps the phase in 0..89 whatever the sign of now. For example, game time 100
        // and id 3 give now 121 and phase 31, which is inside the 36-tick window.
        int phase = (int) Math.floorMod(now, PERIOD_TICKS);
        if (phase >= EXHALE_TICKS) return;

        // The cycle's seed picks how many exhalations it has and on which ticks of the window they fire.
        long breathSeed = Seeds.mix(Math.floorDiv(now, PERIOD_TICKS) * 31L + body.getId());
        // One to MOST_PER_BREATH exhalations per cycle, so 1..3.
        int frames = 1 + (int) Math.floorMod(breathSeed, MOST_PER_BREATH);
        int floorTick = 0;
        for (int i = 0; i < frames; i++) {
            // Exhalation i reads its own slice of the seed, shifted by 8 + 9·i, to pick its tick
            // in the window. Bit i of floorTick marks the ones due this tick, and two can land on
            // the same tick.
            if (Math.floorMod(breathSeed >>> (8 + i * 9), EXHALE_TICKS) == phase) floorTick |= 1 << i;
        }
        // Most ticks inside the window fire nothing.
        if (floorTick == 0) return;

        Minecraft client = Minecraft.getInstance();
        // The distance cut comes after the timing checks, so the client player is only looked up
        // on firing ticks.
        if (client.player == null || client.player.distanceToSqr(body) > MAX_DISTANCE_SQ) return;

        // The nose rule resolves the nostrils by name; a rig that names none falls back to the
        // mouth position.
        List<Vec3> nostrils = new ArrayList<>(2);
        for (String bone : NoseRule.known(body.speciesId())) {
            Vec3 spot = body.animBoneSpot(bone);
            if (spot != null) nostrils.add(spot);
        }
        // Runs when NoseRule names no bones or none of them resolve on this rig.
        if (nostrils.isEmpty()) {
            nostrils.add(PerEntityHeadMatrixExtractor.resolveMouthPosition(body));
        }

        RandomSource random = body.getRandom();
        // Puffs drift along the head's facing (body pitch, head yaw), not the body's.
        Vec3 out = Vec3.directionFromRotation(body.getXRot(), body.getYHeadRot());
        for (int i = 0; i < frames; i++) {
            if ((floorTick & (1 << i)) == 0) continue;
            // Which nostril each exhalation leaves from is taken from the seed.
            int nostril = (int) (breathSeed >>> (40 + i) & 1) % nostrils.size();
            blow(level, nostrils.get(nostril), out, random);
        }
    }

    /**
     * Water is tested at the block containing the nostril, not at the body.
     */
    private static void blow(Level level, Vec3 at, Vec3 out, RandomSource random) {
        // Under water the breath comes out as vanilla bubbles.
        if (level.getFluidState(BlockPos.containing(at)).is(FluidTags.WATER)) {
            for (int i = 0; i < 2 + random.nextInt(2); i++) {
                level.addParticle(ParticleTypes.BUBBLE, at.x, at.y, at.z,
                        out.x * 0.05 + (random.nextDouble() - 0.5) * 0.02,
                        0.08 + random.nextDouble() * 0.04,
                        out.z * 0.05 + (random.nextDouble() - 0.5) * 0.02);
            }
            return;
        }
        // Otherwise one sleep-bubble puff, drifting slowly along the head's facing and upward.
        double along = ALONG;
        level.addParticle(FaunaParticles.SLEEP_BUBBLE.get(),
                at.x + (random.nextDouble() - 0.5) * 0.04,
                at.y + (random.nextDouble() - 0.5) * 0.04,
                at.z + (random.nextDouble() - 0.5) * 0.04,
                out.x * along + (random.nextDouble() - 0.5) * 0.003,
                LIFT + random.nextDouble() * LIFT_SPREAD,
                out.z * along + (random.nextDouble() - 0.5) * 0.003);
    }
}

package net.lannefen.liberanimalium.render.vfx;

import net.lannefen.liberanimalium.attack.client.particle.FaunaParticles;
import net.lannefen.liberanimalium.body.data.FaunaWeightClass;
import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;

/**
 * Foot Dust - client-side emitter of dust and ground debris kicked up behind a footfall while a creature moves.
 *
 * <p>Each footfall throws dust puffs and debris shards rearward along the movement direction. How many depends on the
 * weight class, the growth stage, the foot speed and the stride tempo; the ground material decides the dust and debris share.
 */
public final class FootDust {
    /** Foot speed below which even the walk budget emits nothing. */
    static final double MOVING = 0.02;

    /** Foot speed where the run budget starts; below it the run emits nothing. */
    static final double FROM = 0.15;
    /** Foot speed at which full strength is reached; strength ramps linearly between FROM and FULL. */
    static final double FULL = 0.30;
    /** Minimum strength at the FROM threshold, so the first footfalls read as a faint wash. */
    static final float FLOOR = 0.35f;

    private FootDust() {}

    /** Per-class strength: how hard a full-speed run kicks, lightest to heaviest. */
    private static final float[] RUN  = {0.5f, 1.0f, 2.0f, 3.2f, 4.5f};
    private static final float[] WALK = {0.0f, 0.0f, 0.45f, 1.1f, 1.8f};   // the two lightest classes throw no walk dust
    /** Growth multiplier per stage, clamped to the last entry. */
    private static final float[] GROWN = {0.35f, 0.65f, 1.0f, 1.15f};

    /** Stride length in ticks at which the cadence multiplier is 1. */
    public static final int STRIDE = 8;
    private static final double KICK = 0.45;      // how far a run shard flings
    private static final double KICK_WALK = 0.25; // and a walk one

    /** Strength at foot speed {@code s}: 0 below {@link #FROM}, then {@link #FLOOR} ramping to 1 at {@link #FULL}. */
    static float strength(double s) {
        if (s < FROM) return 0f;
        // Example: s = 0.225 is halfway through the ramp, giving 0.35 + 0.65 * 0.5 = 0.675. From
        // 0.30 up the strength is 1.
        return FLOOR + 0.65f * (float) Mth.clamp((s - FROM) / (FULL - FROM), 0.0, 1.0);
    }

    /** The cadence multiplier: stride ticks relative to {@link #STRIDE}, clamped to 0.4..1.6. */
    static float cadence(int strideTicks) {
        // A 4-tick stride gives 0.5. A 16-tick stride would give 2.0 and clamps to 1.6; a 2-tick
        // stride clamps up to 0.4.
        return Mth.clamp(strideTicks / (float) STRIDE, 0.4f, 1.6f);
    }

    private static float grown(int stage) {
        return GROWN[Mth.clamp(stage, 0, GROWN.length - 1)];
    }

    static float runBudget(FaunaWeightClass cls, int g, double s, int strideTicks) {
        // RUN and WALK are indexed by ordinal, so each needs one entry per FaunaWeightClass
        // constant, in declaration order.
        return RUN[cls.ordinal()] * grown(g) * strength(s) * cadence(strideTicks);
    }

    static float walkBudget(FaunaWeightClass cls, int g, double s, int strideTicks) {
        if (s < MOVING) return 0f;
        // The walk budget ignores foot speed once above MOVING, so it stays flat at any speed.
        return WALK[cls.ordinal()] * grown(g) * cadence(strideTicks);
    }

    /** An expected count -> how many particles this step throws: the whole part is certain, the fraction rolls. */
    static int whole(float expected, float roll) {
        int n = (int) expected;
        // Example: expected 2.3 always gives 2, and gives 3 when roll < 0.3. The roll is taken to
        // lie in [0, 1).
        return roll < expected - n ? n + 1 : n;
    }

    public static void footfall(FaunaBase body, double x, double groundY, double z, double vx, double vz,
            int strideTicks) {
        Level level = body.level();
        if (!level.isClientSide() || !body.animRig().vfx().runDust() || body.isInWater()) return;
        double speed = Math.hypot(vx, vz);
        FaunaWeightClass weight = body.getWeightClass();
        int stage = body.getGrowthStage();
        float run = runBudget(weight, stage, speed, strideTicks);
        float walk = walkBudget(weight, stage, speed, strideTicks);
        // Both budgets are 0 below MOVING, so past this point speed is at least 0.02 and the
        // divisions below are safe.
        if (run <= 0f && walk <= 0f) return;
        // Probing 0.1 under groundY lands inside the block the foot stands on, not the air above
        // it.
        BlockPos under = BlockPos.containing(x, groundY - 0.1, z);
        // Only on solid ground with no fluid above it
        if (level.getBlockState(under).isAir() || !level.getFluidState(under.above()).isEmpty()) return;
        WingWashGround ground = WingWashGround.of(level, under);
        RandomSource random = body.getRandom();
        double backX = -vx / speed;
        double backZ = -vz / speed;

        // Dust scales with the run budget only, so walk-only steps throw debris but no dust.
        int dust = whole(run * ground.dustShare, random.nextFloat());
        for (int i = 0; i < dust; i++) {
            double out = 0.03 + random.nextDouble() * 0.05;
            level.addParticle(FaunaParticles.WING_DUST.get(), x + (random.nextDouble() - 0.5) * 0.3,
                    groundY + 0.4, z + (random.nextDouble() - 0.5) * 0.3,
                    backX * out + (random.nextDouble() - 0.5) * 0.04, 0.0,
                    backZ * out + (random.nextDouble() - 0.5) * 0.04);
        }

        int debris = whole(Math.max(run, walk) * ground.debrisShare, random.nextFloat());
        // When the run budget is at least the walk budget, shards get the longer run kick.
        double kick = run >= walk ? KICK : KICK_WALK;
        for (int i = 0; i < debris; i++) {
            // Spread each shard up to 45 degrees either side of straight back
            double turn = (random.nextDouble() - 0.5) * Math.PI * 0.5;
            double cos = Math.cos(turn);
            double sin = Math.sin(turn);
            // This is a 2D rotation of the unit back vector by turn, so its length stays 1.
            double dirX = backX * cos - backZ * sin;
            double dirZ = backX * sin + backZ * cos;
            double out = (ground.outMin + random.nextDouble() * ground.outSpan) * kick;
            level.addParticle(FaunaParticles.WING_DEBRIS.get(), x + (random.nextDouble() - 0.5) * 0.3,
                    groundY + 0.15, z + (random.nextDouble() - 0.5) * 0.3, dirX * out,
                    ground.upMin + random.nextDouble() * ground.upSpan, dirZ * out);
        }
    }
}

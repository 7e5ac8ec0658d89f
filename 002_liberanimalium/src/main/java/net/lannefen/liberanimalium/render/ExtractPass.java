package net.lannefen.liberanimalium.render;

import mod.azure.azurelib.common.model.AzBakedModel;
import mod.azure.azurelib.common.model.AzBone;

import net.lannefen.liberanimalium.anim.rig.RigFrame;
import net.lannefen.liberanimalium.anim.rig.RigPass;
import net.lannefen.liberanimalium.body.anim.data.BoneAccessCache;
import net.lannefen.liberanimalium.body.anim.extraction.PerEntityWingBoneExtractor;
import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.render.vfx.FaunaFlightParticleHelper;
import net.lannefen.liberanimalium.sound.FaunaSoundHelper;

/** FRAME-DATA EXTRACTION: the wing bones' live data into the per-entity caches, plus flap sounds and wash particles. Non-visual. */
final class ExtractPass implements RigPass {

    /** Shortest gap between two flap sounds (ticks). */
    private static final int FLAP_SOUND_GAP_TICKS = 4;

    @Override public String name() { return "extract"; }

    @Override public void solve(RigFrame frame) {
        extractFrameData(frame, frame.partialTick);
    }

    /** Stores the wing bone data and, when both wings are present, the world-space wing tips into their caches. */
    private static void extractFrameData(RigFrame frame, float partialTick) {
        FaunaBase body = (FaunaBase) frame.body;
        AzBakedModel model = frame.model;
        long currentTime = body.level().getGameTime();

        String left = FaunaProceduralAnimator.first(frame, "left_wing");
        String right = FaunaProceduralAnimator.first(frame, "right_wing");
        // A missing chain name skips the bone lookup, so that side stays null.
        AzBone leftBone = left == null ? null : model.getBoneOrNull(left);
        AzBone rightBone = right == null ? null : model.getBoneOrNull(right);

        // Wing bone rotations feed the flap detector below.
        if (leftBone != null || rightBone != null) {
            PerEntityWingBoneExtractor.extractAndStore(body.getId(), null, leftBone, rightBone, currentTime);
        }

        // Wing tips are only computed when BOTH wings are present.
        if (leftBone != null && rightBone != null) {
            PerEntityWingBoneExtractor.WingTipData tips =
                    PerEntityWingBoneExtractor.extractWorldTipPositions(body, model, partialTick);
            // With no tips, neither cache is written this frame.
            if (tips != null) {
                FaunaRendererAz.WingTipPositionCache.store(body.getId(), "left", tips.leftTip());
                FaunaRendererAz.WingTipPositionCache.store(body.getId(), "right", tips.rightTip());
            }
        }

        trackWingFlapSounds(body);
    }

    /** Watches the per-entity wing-bone rotation and plays the flap sound once per detected wing beat. Client side, while flying only. */
    private static void trackWingFlapSounds(FaunaBase body) {
        if (!body.level().isClientSide()) return;
        if (!body.isFlying()) return;

        long currentTime = body.level().getGameTime();
        PerEntityWingBoneExtractor.WingBoneData wingData = PerEntityWingBoneExtractor.getWingBoneData(body.getId(), currentTime);
        if (wingData == null) return;

        // Per-body cache holds the per-side wing-peak state and the flap-sound clock.
        BoneAccessCache cache = body.getBoneAccessCache();
        boolean leftFlap = processWingFlap(body, "left", wingData, cache);
        boolean rightFlap = processWingFlap(body, "right", wingData, cache);

        // One sound for either wing, gated on tick time.
        if ((leftFlap || rightFlap) && cache.admitFlapSound(body.tickCount, FLAP_SOUND_GAP_TICKS)) {
            FaunaSoundHelper.playFlapSound(body);
        }
    }

    /** ~3 deg back-swing a turn must reach before it counts. Smaller back-swings are treated as jitter. */
    private static final float WING_TURN = (float) Math.toRadians(3.0);
    /** Smallest swept angle for a stroke to count as a beat. */
    private static final float WING_STROKE = (float) Math.toRadians(20.0);
    /** Smallest average sweep rate (rad/tick) for a stroke to count as a beat. */
    private static final float WING_STROKE_RATE = (float) Math.toRadians(1.75);
    /** Shortest gap between two wash particle bursts on one wing (ticks). */
    private static final int WASH_GAP_TICKS = 5;

    /** Reports one beat on the given side and spawns its wash particles, throttled per wing. */
    private static boolean processWingFlap(FaunaBase body, String side,
                                           PerEntityWingBoneExtractor.WingBoneData wingData,
                                           BoneAccessCache boneCache) {
        long time = body.level().getGameTime();
        BoneAccessCache.WingPeakState state = boneCache.getWingPeakState(side);
        // During the first ten ticks the tracker re-seeds on every call, so beat() returns false
        // and neither sound nor wash fires.
        if (body.tickCount < 10) {
            // Re-seed during the first ticks after spawn.
            state.seeded = false;
        }
        float rotY = wingData.getWingData(side).rotationY;
        boolean stroke = beat(state, rotY, time, "left".equals(side));
        // Every beat is reported, but the particles are throttled per wing.
        if (stroke && time - state.washTick >= WASH_GAP_TICKS) {
            FaunaFlightParticleHelper.spawnWingWashParticles(body, side);
            state.washTick = time;
        }
        return stroke;
    }

    /** Peak tracker on the wing's Y rotation: true when a turn closes a large and fast enough stroke in the side's beat direction. */
    static boolean beat(BoneAccessCache.WingPeakState state, float rotY, long time, boolean leftWing) {
        if (!state.seeded) {
            state.seeded = true;
            state.peakRotation = rotY;
            state.strokeFrom = rotY;
            state.strokeTick = time;
            return false;
        }
        // Retreat is how far rotY has come back from the peak against the current direction;
        // movingUp means rotY was rising. For example, a peak of 0.50 rad and a rotY of 0.44 while
        // moving up give a retreat of 0.06 rad, just above WING_TURN (about 0.052 rad), so the
        // turn counts.
        float retreat = state.movingUp ? state.peakRotation - rotY : rotY - state.peakRotation;
        if (retreat < 0f) {
            state.peakRotation = rotY; // still travelling: follow the new extreme
            return false;
        }
        // A back-swing up to WING_TURN leaves both the peak and the direction unchanged. A later,
        // larger retreat is still measured from the same peak.
        if (retreat <= WING_TURN) return false;
        float excursion = Math.abs(state.peakRotation - state.strokeFrom);
        // Clamped to one tick so a turn on the stroke's start tick never divides by zero. For
        // example, 0.70 rad over 10 ticks is 0.07 rad/tick, which passes WING_STROKE_RATE (about
        // 0.0305 rad/tick).
        long elapsed = Math.max(1L, time - state.strokeTick);
        // The turn is recorded whether or not it counts as a beat.
        boolean hit = excursion >= WING_STROKE
                && excursion / elapsed >= WING_STROKE_RATE
                && (leftWing ? !state.movingUp : state.movingUp);
        state.strokeFrom = state.peakRotation;
        state.strokeTick = time;
        state.peakRotation = rotY;
        state.movingUp = !state.movingUp;
        return hit;
    }
}

package net.lannefen.liberanimalium.render;

import net.lannefen.liberanimalium.anim.core.rig.Bone;
import net.lannefen.liberanimalium.anim.core.rig.Skeleton;
import net.lannefen.liberanimalium.anim.rig.RigFrame;
import net.lannefen.liberanimalium.anim.rig.RigPass;
import net.lannefen.liberanimalium.body.anim.data.BoneAccessCache;
import net.lannefen.liberanimalium.body.anim.extraction.PerEntityWingBoneExtractor;
import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.render.vfx.FaunaFlightParticleHelper;
import net.lannefen.liberanimalium.sound.FaunaSoundHelper;

/**
 * Rig pass that stores the frame's wing bone data and world-space wing tips,
 * and detects wing beats for flap sounds and wash particles.
 */
final class ExtractPass implements RigPass {

    /**
     * Minimum ticks between flap sounds for one body.
     */
    private static final int FLAP_SOUND_GAP_TICKS = 4;

    @Override
    public String name() {
        return "extract";
    }

    @Override
    public void solve(RigFrame frame) {
        extractFrameData(frame, frame.partialTick);
    }

    private static void extractFrameData(RigFrame frame, float partialTick) {
        FaunaBase body = (FaunaBase) frame.body;
        Skeleton model = frame.skeleton;

        long currentTime = body.level().getGameTime();

        // Resolve wing bones
        String left = FaunaProceduralAnimator.first(frame, "left_wing");
        String right = FaunaProceduralAnimator.first(frame, "right_wing");
        // Wing bones come from this frame's skeleton.
        Bone leftBone = left == null ? null : model.getBoneOrNull(left);
        Bone rightBone = right == null ? null : model.getBoneOrNull(right);

        if (leftBone != null || rightBone != null) {
            PerEntityWingBoneExtractor.extractAndStore(body.getId(), null, leftBone, rightBone, currentTime);
        }

        // World tips need both wings; the bone data above is stored with either.
        if (leftBone != null && rightBone != null) {
            PerEntityWingBoneExtractor.WingTipData tipData = PerEntityWingBoneExtractor.extractWorldTipPositions(body, model, partialTick);
            if (tipData != null) {
                // Cache the world-space wing tips per body.
                FaunaRenderer.WingTipPositionCache.store(body.getId(), "left", tipData.leftTip());
                FaunaRenderer.WingTipPositionCache.store(body.getId(), "right", tipData.rightTip());
            }
        }

        // Wing-beat detection runs on the extracted wing Y rotations.
        trackWingFlapSounds(body);
    }

    /**
     * Tracks wing beats on the client while flying, spawning wash particles
     * and playing a rate-limited flap sound.
     */
    private static void trackWingFlapSounds(FaunaBase entity) {
        // Only client-side levels reach the detector.
        if (!entity.level().isClientSide()) return;

        if (!entity.isFlying()) {
            // Peak state is left untouched while not flying.
            return;
        }

        long now = entity.level().getGameTime();
        PerEntityWingBoneExtractor.WingBoneData wingData = PerEntityWingBoneExtractor.getWingBoneData(entity.getId(), now);
        if (wingData == null) return;

        BoneAccessCache cache = entity.getBoneAccessCache();
        boolean leftFlap = processWingFlap(entity, "left", wingData, cache);
        boolean rightFlap = processWingFlap(entity, "right", wingData, cache);
        // Both wings can beat on the same tick; the cache admits at most one
        // flap sound per gap for this body.
        if ((leftFlap || rightFlap) && cache.admitFlapSound(entity.tickCount, FLAP_SOUND_GAP_TICKS)) {
            FaunaSoundHelper.playFlapSound(entity);
        }
    }

    // Peak-to-peak beat detector: a beat fires when a wing reverses direction
    // after a stroke that was both large and fast enough.

    /** How far (radians) a wing must swing back from its peak to confirm a reversal. */
    private static final float WING_TURN = (float) Math.toRadians(3.0);
    /**
     * Minimum angle (radians) a completed stroke must sweep to count as a beat.
     */
    private static final float WING_STROKE = (float) Math.toRadians(20.0);
    /** Minimum stroke rate (radians per tick) to count as a beat. */
    private static final float WING_STROKE_RATE = (float) Math.toRadians(1.75);
    /**
     * Minimum ticks between wing-wash particle bursts for one wing.
     */
    private static final int WASH_GAP_TICKS = 5;

    private static boolean processWingFlap(FaunaBase entity, String side,
                                          PerEntityWingBoneExtractor.WingBoneData wingData,
                                          BoneAccessCache cache) {
        long now = entity.level().getGameTime();
        BoneAccessCache.WingPeakState state = cache.getWingPeakState(side);

        // Reseed while the body is freshly spawned.
        if (entity.tickCount < 10) {
            state.seeded = false;
        }

        // Feed this side's wing Y rotation to the detector.
        boolean beat = beat(state, wingData.getWingData(side).rotationY, now,
            side.equals("left"));
        // Each side keeps its own washTick, so the two wings are gated separately.
        if (beat && now - state.washTick >= WASH_GAP_TICKS) {
            FaunaFlightParticleHelper.spawnWingWashParticles(entity, side);
            state.washTick = now;
        }
        return beat;
    }

    /**
     * Feed the detector one rotationY sample; true when a reversal ends a
     * large and fast enough stroke in the beat direction for this side
     * ({@code left} beats when the stroke was not moving up, the right side
     * when it was). Depends only on {@code state} and the arguments.
     */
    static boolean beat(BoneAccessCache.WingPeakState state, float rotY, long now, boolean left) {
        // The first sample only seeds; movingUp keeps whatever value it had.
        if (!state.seeded) {
            state.seeded = true;
            state.peakRotation = rotY;
            state.strokeFrom = rotY;
            state.strokeTick = now;
            return false;
        }
        // back is how far rotY has moved against the current direction; a negative value means it
        // is still moving outward.
        float back = state.movingUp ? state.peakRotation - rotY : rotY - state.peakRotation;
        if (back < 0f) {
            // Still moving out toward the next peak; the extreme is the new reference.
            state.peakRotation = rotY;
            return false;
        }
        // A swing back of up to 3° is treated as jitter and does not end the stroke.
        if (back <= WING_TURN) {
            return false;
        }

        // Reversal confirmed at the peak. Swing size and rate are judged over the
        // whole stroke just completed.
        float swing = Math.abs(state.peakRotation - state.strokeFrom);
        // At least one tick, so the rate never divides by zero.
        long took = Math.max(1L, now - state.strokeTick);
        // A 30° stroke over 10 ticks runs 3° per tick and counts; the same stroke over 20 ticks,
        // at 1.5° per tick, does not.
        boolean beat = swing >= WING_STROKE && swing / took >= WING_STROKE_RATE
            && (left ? !state.movingUp : state.movingUp);

        // The next stroke is measured from this peak and timed from the tick the reversal was
        // confirmed.
        state.strokeFrom = state.peakRotation;
        state.strokeTick = now;
        state.peakRotation = rotY;
        // Direction flips at every confirmed reversal, beat or not, so each side fires on every
        // other stroke.
        state.movingUp = !state.movingUp;
        return beat;
    }

}

package net.lannefen.liberanimalium.chassis;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.body.state.AttackMotion;
import net.lannefen.liberanimalium.render.BonePalettes;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Secondary-head gaze for fauna with more than one head — the extra heads turn on their
 * own rather than mirroring the lead head exactly.
 *
 * <p>The first prefix names the lead head, driven elsewhere; every other head runs its own
 * randomised gaze. Each extra head rolls a new gaze now and then, biased by what the
 * creature is doing:</p>
 * <ul>
 *   <li><b>Idle</b> &mdash; sometimes follows the lead's aim, often looks about nothing in
 *       particular, and may find another creature to watch.</li>
 *   <li><b>Attack layer active / locked on a target</b> &mdash; the lead's aim dominates.</li>
 *   <li><b>Sleeping / incapacitated</b> &mdash; every head eases to the lead's smoothed
 *       angles.</li>
 * </ul>
 */
public final class HeadGazes {

    // How far along the lead head's look direction a LEAD gaze aims, in blocks.
    private static final double LEAD_REACH = 8.0;

    // Radius searched for a creature another head may watch, in blocks.
    private static final double CREATURE_REACH = 12.0;

    // How far from the head an ABOUT gaze's point sits, in blocks.
    private static final double ABOUT_REACH = 6.0;

    // Ticks each target is held for — randomised so the heads do not move in lockstep, and
    // refreshed early once the target stops being valid.
    private static final int[] PICK_TICKS = { 40, 120 };

    private final FaunaBase body;

    private final FaunaHeadTrackingSystem lead;

    private final RandomSource random;

    // Head bone prefixes, lead first; the gazes are rebuilt when they change.
    private List<String> heads = List.of();

    // Bone name appended to each prefix to find that head's pivot.
    private String head = "";

    // One gaze per follower head, rebuilt when the roster changes shape.
    private final List<Gaze> gazes = new ArrayList<>();

    HeadGazes(FaunaBase body, FaunaHeadTrackingSystem lead) {
        this.body = body;
        this.lead = lead;
        // Seeded from the entity id, so each creature's extra heads roll their own sequence, and
        // the same id always rolls the same one.
        this.random = RandomSource.create((long) body.getId() * 31L + 7L);
    }

    /**
     * Sync the gazes to the live skeleton. {@code prefixes.get(0)} is the lead. A plain
     * compare while nothing changed; otherwise the gazes are rebuilt.
     */
    public void heads(List<String> prefixes, String head) {
        // Only a real change rebuilds the gazes, because rebuilding resets every head's ease and
        // velocity.
        if (prefixes.equals(this.heads) && head.equals(this.head)) return;
        // Copied, so a later change to the caller's list still shows up in the equality check
        // above.
        this.heads = List.copyOf(prefixes);
        this.head = head;
        this.gazes.clear();
        // There is one gaze per follower head and none for the lead, so three prefixes give two
        // gazes.
        for (int i = 1; i < this.heads.size(); i++) this.gazes.add(new Gaze());
    }

    /** Per-frame {yaw, pitch} for a prefix's head, or {@code null} for the lead or an unknown prefix. */
    @Nullable
    public float[] angles(String prefix, float partial) {
        int index = this.heads.indexOf(prefix);
        // indexOf gives -1 for an unknown prefix and 0 for the lead, and both answer null.
        if (index <= 0) return null;
        // The gaze list is shifted by one because the lead, at index 0, has no gaze.
        Gaze gaze = this.gazes.get(index - 1);
        return new float[] { gaze.yaw(partial), gaze.pitch(partial) };
    }

    /** Advance every extra head's gaze by one tick. */
    void tick() {
        // With fewer than two heads there is no follower to move, and this only runs on the
        // client.
        if (this.heads.size() < 2 || !this.body.level().isClientSide()) return;

        // A creature steered by a player only counts as aiming while it attacks.
        boolean ridden = this.body.getControllingPassenger() instanceof Player;
        boolean attacking = AttackMotion.fromOrdinal(this.body.getLayerAttackOrdinal()) != AttackMotion.NONE;
        FaunaHeadTrackingSystem.LookPriority rung = this.body.getNetworkLookRung();
        // An attack always counts as aiming. Otherwise the look rung must be at ATTACK_TARGET or
        // above, and a player must not be steering.
        boolean aims = attacking || (!ridden && rung.level >= FaunaHeadTrackingSystem.LookPriority.ATTACK_TARGET.level);
        boolean still = this.body.asleep() || this.body.getSyncedIsIncapacitated();
        int now = this.body.tickCount;

        // World position of the lead head's pivot.
        Vec3 leadHead = this.point(this.heads.get(0) + this.head);

        for (int i = 0; i < this.gazes.size(); i++) {
            Gaze gaze = this.gazes.get(i);
            String prefix = this.heads.get(i + 1);
            if (still) {
                // Rest on the lead's smoothed yaw and pitch.
                gaze.follow(this.lead.getSmoothedHeadYaw(), this.lead.getSmoothedHeadPitch(), 5.0F);
                // Reset so the first aim after waking does not fold in the whole body turn made
                // while the creature was still.
                gaze.lastFrame = Float.NaN;
                continue;
            }
            // A new target is picked when the hold runs out, or early when a watched creature dies
            // or moves out of range.
            if (now >= gaze.until || !gaze.valid()) gaze.pick(now, aims, prefix, leadHead);
            gaze.aim(this.point(prefix + this.head), gaze.at(leadHead));
        }
    }

    /**
     * Where the rig puts a bone this frame. Falls back to the body's eyes when the rig has
     * no position for it.
     */
    private Vec3 point(String bone) {
        Vec3 at = BonePalettes.worldPosition(this.body.getId(), bone, this.body.position());
        return at != null ? at : this.body.getEyePosition();
    }

    /** What one head is currently looking for. */
    private enum Want { LEAD, CREATURE, ABOUT }

    /**
     * One spare head's state: what it looks at, the ease it is following, and the velocity
     * the ease carries between calls.
     */
    private final class Gaze {
        Want want = Want.LEAD;
        int until;
        @Nullable Entity creature;

        // The aim point for an ABOUT gaze, fixed while it holds.
        @Nullable Vec3 about;
        float yaw;
        float pitch;
        float yawO;
        float pitchO;
        float yawVelocity;
        float pitchVelocity;

        // The lead body's heading at the previous aim, so the turn since then can be folded
        // into the yaw offset. NaN until the first aim.
        float lastFrame = Float.NaN;

        /** Interpolated yaw for rendering. */
        float yaw(float partial) {
            return Mth.lerp(partial, this.yawO, this.yaw);
        }

        /** Interpolated pitch for rendering. */
        float pitch(float partial) {
            return Mth.lerp(partial, this.pitchO, this.pitch);
        }

        boolean valid() {
            // 144 is CREATURE_REACH squared (12 × 12).
            return this.want != Want.CREATURE
                    || (this.creature != null && this.creature.isAlive()
                            && this.creature.distanceToSqr(HeadGazes.this.body) <= CREATURE_REACH * CREATURE_REACH);
        }

        /** Pick what the next gaze looks at, by the creature's current posture. */
        void pick(int now, boolean aims, String prefix, Vec3 leadHead) {
            LivingEntity seen = this.creature(prefix);

            // Weights: watching the lead's aim dominates a focused posture; wandering the
            // head off to about-nothing dominates an idle one.
            float toLead = aims ? 0.85F : 0.15F;
            // With no creature in view its weight is zero, so CREATURE can never be rolled.
            float toCreature = seen == null ? 0.0F : (aims ? 0.1F : 0.4F);
            float toAbout = aims ? 0.05F : 0.3F;

            // The roll spans the weight total. Idle with a creature in view, the total is 0.15 +
            // 0.4 + 0.3 = 0.85: below 0.15 picks LEAD, below 0.55 picks CREATURE, and anything
            // else picks ABOUT.
            float roll = HeadGazes.this.random.nextFloat() * (toLead + toCreature + toAbout);
            // Cleared first, so only a CREATURE gaze keeps a creature.
            this.creature = null;
            if ((roll -= toLead) < 0.0F) {
                this.want = Want.LEAD;
            } else if ((roll -= toCreature) < 0.0F) {
                this.want = Want.CREATURE;
                this.creature = seen;
            } else {
                this.want = Want.ABOUT;
                // A random ray off to one side of the body's heading — a look at nothing.
                float reach = HeadGazes.this.lead.getMaxHeadYaw() * 0.8F;
                float yaw = HeadGazes.this.lead.bodyFrameYaw()
                        + (HeadGazes.this.random.nextFloat() * 2.0F - 1.0F) * reach;
                // Pitch runs from -10 to 20 degrees, and positive looks down, so these looks lean
                // slightly downward.
                float pitch = -10.0F + HeadGazes.this.random.nextFloat() * 30.0F;
                this.about = HeadGazes.this.point(prefix + HeadGazes.this.head)
                        .add(Vec3.directionFromRotation(pitch, yaw).scale(ABOUT_REACH));
            }
            // Holds for 40 to 120 ticks inclusive; nextInt(81) gives 0 to 80.
            this.until = now + PICK_TICKS[0] + HeadGazes.this.random.nextInt(PICK_TICKS[1] - PICK_TICKS[0] + 1);
        }

        /**
         * A random in-range creature within the head's yaw limit, players weighted double,
         * or {@code null}.
         */
        @Nullable
        LivingEntity creature(String prefix) {
            Vec3 from = HeadGazes.this.point(prefix + HeadGazes.this.head);
            float maxYaw = HeadGazes.this.lead.getMaxHeadYaw();
            List<LivingEntity> seen = HeadGazes.this.body.level().getEntitiesOfClass(LivingEntity.class,
                    HeadGazes.this.body.getBoundingBox().inflate(CREATURE_REACH),
                    e -> e != HeadGazes.this.body && e != HeadGazes.this.body.getVehicle() && e.isAlive());
            float total = 0.0F;
            List<Float> weights = new ArrayList<>();
            for (LivingEntity e : seen) {
                float[] yp = HeadLookSolver.solve(from, HeadGazes.this.lead.bodyFrameYaw(), e.getEyePosition());
                // Only creatures within the head's yaw limit can be picked, and players get twice
                // the weight.
                float weight = Math.abs(yp[HeadLookSolver.YAW]) <= maxYaw
                        ? (e instanceof Player ? 2.0F : 1.0F) : 0.0F;
                weights.add(weight);
                total += weight;
            }
            // Covers both an empty search and a search where every creature lies outside the yaw
            // limit.
            if (total <= 0.0F) return null;
            float roll = HeadGazes.this.random.nextFloat() * total;
            for (int i = 0; i < seen.size(); i++) {
                if ((roll -= weights.get(i)) < 0.0F) return seen.get(i);
            }
            // Only reached when float rounding leaves the roll non-negative after the last weight.
            return null;
        }

        /** The world point this head currently looks at. */
        Vec3 at(Vec3 leadHead) {
            return switch (this.want) {
                case LEAD -> leadHead.add(HeadGazes.this.lead.headLookDirection().scale(LEAD_REACH));
                // A missing target falls back to the lead head's pivot.
                case CREATURE -> this.creature != null ? this.creature.getEyePosition() : leadHead;
                case ABOUT -> this.about != null ? this.about : leadHead;
            };
        }

        /**
         * Solve the gaze toward a world point from the head's own pivot, clamp it to the
         * lead's limits, then ease toward it — slower for the about-nothing gaze.
         */
        void aim(Vec3 from, Vec3 at) {
            float frame = HeadGazes.this.lead.bodyFrameYaw();
            float[] yp = HeadLookSolver.solve(from, frame, at);
            float maxYaw = HeadGazes.this.lead.getMaxHeadYaw();
            float yawTarget = Mth.clamp(yp[HeadLookSolver.YAW], -maxYaw, maxYaw);
            float pitchTarget = Mth.clamp(yp[HeadLookSolver.PITCH],
                    -HeadGazes.this.lead.maxPitchUp(), HeadGazes.this.lead.maxPitchDown());
            // Fold the body turn since the last aim into this offset.
            if (!Float.isNaN(this.lastFrame)) {
                // The wrap keeps a turn across the ±180 seam small: a heading going from 170 to
                // -175 gives 15.
                yaw = FaunaHeadTrackingSystem.stabilise(yaw, Mth.wrapDegrees(frame - this.lastFrame), maxYaw);
            }
            this.lastFrame = frame;
            // An ABOUT look eases over 9 ticks instead of 5, so wandering looks turn more lazily.
            this.follow(yawTarget, pitchTarget, this.want == Want.ABOUT ? 9.0F : 5.0F);
        }

        /** Ease the aim to a target, keeping the previous angles for interpolation. */
        void follow(float yawTarget, float pitchTarget, float easeTicks) {
            // The previous angles are saved before easing, so yaw(partial) and pitch(partial)
            // blend the last two ticks.
            this.yawO = this.yaw;
            this.pitchO = this.pitch;
            float[] y = FaunaHeadTrackingSystem.ease(this.yaw, yawTarget, this.yawVelocity, easeTicks);
            float[] p = FaunaHeadTrackingSystem.ease(this.pitch, pitchTarget, this.pitchVelocity, easeTicks);
            this.yaw = y[0];
            this.yawVelocity = y[1];
            this.pitch = p[0];
            this.pitchVelocity = p[1];
        }
    }
}

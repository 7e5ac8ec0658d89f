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
 * Where the heads other than the lead head look.
 * <p>
 * On a multi-headed body the lead head follows the head tracking system; each other
 * branch picks a target of its own — along the lead's look, a nearby creature, or a
 * spot somewhere around it — holds it for a while, then picks again. While attacking,
 * the branches mostly keep to the lead's target. When ridden, asleep or incapacitated,
 * they simply follow the lead's angles.
 */
public final class HeadGazes {

    /** How far along the lead head's look a branch aims when it follows the lead. */
    private static final double LEAD_REACH = 8;
    /** How far out a branch looks for creatures. */
    private static final double CREATURE_REACH = 12;
    /** How far out a branch picks somewhere to look by itself. */
    private static final double ABOUT_REACH = 6;
    /** Range of ticks a branch keeps one target. */
    private static final int[] PICK_TICKS = {40, 120};

    private final FaunaBase body;
    private final FaunaHeadTrackingSystem lead;
    private final RandomSource random;
    private List<String> heads = List.of();
    private String head = "";
    private final List<Gaze> gazes = new ArrayList<>();

    HeadGazes(FaunaBase body, FaunaHeadTrackingSystem lead) {
        this.body = body;
        this.lead = lead;
        // Seeded from the entity id, so each body gets its own sequence and the same id always
        // repeats it.
        this.random = RandomSource.create(body.getId() * 31L + 7);
    }

    /**
     * Set the bone prefixes of the heads, the first being the lead, and the head bone name.
     * Returns quietly while both are unchanged.
     */
    public void heads(List<String> prefixes, String head) {
        // The early return keeps unchanged input from wiping every branch's angles and targets on
        // each call.
        if (prefixes.equals(heads) && head.equals(this.head)) return;
        this.heads = List.copyOf(prefixes);
        this.head = head;
        gazes.clear();
        // One Gaze per non-lead head. gazes[i] belongs to heads[i + 1].
        for (int i = 1; i < heads.size(); i++) gazes.add(new Gaze());
    }

    /**
     * The yaw and pitch to turn one branch by, or {@code null} for the lead head and for
     * prefixes that are not heads.
     *
     * @param prefix the head's bone prefix
     * @param partial the frame's interpolation between ticks
     */
    public @Nullable float[] angles(String prefix, float partial) {
        // Index zero is the lead head, which is not aimed from here.
        int index = heads.indexOf(prefix);
        // Both -1 (not a head) and 0 (the lead) return null.
        if (index <= 0) return null;
        Gaze gaze = gazes.get(index - 1);
        return new float[]{gaze.yaw(partial), gaze.pitch(partial)};
    }

    /** Settle what each branch wants, and ease every branch toward its target. Client side only. */
    void tick() {
        // With fewer than two heads there are no branches. On the server side nothing eases.
        if (heads.size() < 2 || !body.level().isClientSide()) return;
        boolean ridden = body.ridingPlayer() != null;
        boolean attacking = AttackMotion.fromOrdinal(body.getLayerAttackOrdinal())
                != AttackMotion.NONE;
        FaunaHeadTrackingSystem.LookPriority rung = body.getNetworkLookRung();
        // A network look rung at or above ATTACK_TARGET also counts as aiming, even with no attack
        // motion.
        boolean aims = attacking || rung.level >= FaunaHeadTrackingSystem.LookPriority.ATTACK_TARGET.level;
        boolean follows = ridden || body.asleep() || body.getSyncedIsIncapacitated();

        int now = body.tickCount;
        // Computed once per tick and shared by every branch.
        Vec3 leadHead = point(heads.get(0) + head);
        for (int i = 0; i < gazes.size(); i++) {
            Gaze gaze = gazes.get(i);
            String prefix = heads.get(i + 1);

            if (follows) {
                // Ride the lead's smoothed angles, and forget the last body
                // yaw so no stabilisation is applied when this stops.
                gaze.follow(lead.getSmoothedHeadYaw(), lead.getSmoothedHeadPitch(), 5F);
                gaze.lastFrame = Float.NaN;
                continue;
            }
            // Picks again when the hold time is up, or when the creature died or left
            // CREATURE_REACH.
            if (now >= gaze.until || !gaze.valid()) gaze.pick(now, aims, prefix, leadHead);
            gaze.aim(point(prefix + head), gaze.at(leadHead));
        }
    }

    /** Where a bone is in the world, or the body's eye position when it is unknown. */
    private Vec3 point(String bone) {
        Vec3 at = BonePalettes.worldPosition(body.getId(), bone, body.position());
        return at != null ? at : body.getEyePosition();
    }

    /** What one branch is looking at, and how far it has turned. */
    private final class Gaze {
        Want want = Want.LEAD;
        int until;
        @Nullable Entity creature;
        @Nullable Vec3 about;
        float yaw, pitch, yawO, pitchO, yawVelocity, pitchVelocity;
        /** The body yaw the branch was last aimed under; NaN means it has no memory. */
        float lastFrame = Float.NaN;

        float yaw(float partial) { return Mth.lerp(partial, yawO, yaw); }
        float pitch(float partial) { return Mth.lerp(partial, pitchO, pitch); }

        /** Whether the current target can still be looked at. */
        boolean valid() {
            return want != Want.CREATURE
                    || (creature != null && creature.isAlive()
                    && creature.distanceToSqr(body) <= CREATURE_REACH * CREATURE_REACH);
        }

        /** Pick a new target at random, weighted toward the lead's look. */
        void pick(int now, boolean aims, String prefix, Vec3 leadHead) {
            LivingEntity seen = creature(prefix);
            // Attacking keeps the heads mostly on the lead's target; idle heads
            // wander more.
            float toLead = aims ? 0.85F : 0.15F;
            float toCreature = seen == null ? 0 : aims ? 0.1F : 0.4F;
            float toAbout = aims ? 0.05F : 0.3F;
            // When idle and a creature is in view, the weights total 0.85. A roll below 0.15 keeps
            // the lead, below 0.55 picks the creature, and the rest picks a spot. With no creature
            // its weight is 0, so that branch is never taken.
            float roll = random.nextFloat() * (toLead + toCreature + toAbout);

            // Cleared on every pick. about is left as it was and is only read under ABOUT.
            creature = null;
            if ((roll -= toLead) < 0) {
                want = Want.LEAD;
            } else if ((roll -= toCreature) < 0) {
                want = Want.CREATURE;
                creature = seen;
            } else {
                want = Want.ABOUT;
                // A glance within most of the lead's yaw limit.
                float reach = lead.getMaxHeadYaw() * 0.8F;
                float yaw = lead.bodyFrameYaw() + (random.nextFloat() * 2F - 1F) * reach;
                // Pitch falls between -10 and 20 degrees.
                float pitch = -10F + random.nextFloat() * 30F;
                about = point(prefix + head).add(
                        Vec3.directionFromRotation(pitch, yaw).scale(ABOUT_REACH));
            }
            // For example, at tick 1000 the target holds until tick 1040 to 1120.
            until = now + PICK_TICKS[0] + random.nextInt(PICK_TICKS[1] - PICK_TICKS[0] + 1);
        }

        /**
         * A random living creature within reach that this branch can turn to, players weighted
         * double; {@code null} when there is none.
         */
        @Nullable LivingEntity creature(String prefix) {
            Vec3 from = point(prefix + head);
            float maxYaw = lead.getMaxHeadYaw();
            List<LivingEntity> seen = body.level().getEntitiesOfClass(LivingEntity.class,
                    body.getBoundingBox().inflate(CREATURE_REACH),
                    e -> e != body && e != body.getVehicle() && e.isAlive());
            float total = 0;
            List<Float> weights = new ArrayList<>();
            for (LivingEntity e : seen) {
                // Only creatures within the head's yaw range count.
                float[] yp = HeadLookSolver.solve(from, lead.bodyFrameYaw(), e.getEyePosition());
                // Players weigh 2, others 1, and anything outside the yaw limit 0. Zero weights
                // stay in the list so indexes keep matching seen.
                float weight = Math.abs(yp[0]) <= maxYaw ? e instanceof Player ? 2 : 1 : 0;
                weights.add(weight);
                total += weight;
            }
            // Null when nothing is near, or when every creature is outside the yaw range.
            if (total <= 0) return null;
            float roll = random.nextFloat() * total;
            for (int i = 0; i < seen.size(); i++) {
                if ((roll -= weights.get(i)) < 0) return seen.get(i);
            }
            // Reached only if float rounding leaves the roll at or above the summed weights.
            return null;
        }

        /** The point this branch is looking at. */
        Vec3 at(Vec3 leadHead) {
            return switch (want) {
                case LEAD -> leadHead.add(lead.headLookDirection().scale(LEAD_REACH));
                // A missing target falls back to the lead head's own position.
                case CREATURE -> creature != null ? creature.getEyePosition() : leadHead;
                case ABOUT -> about != null ? about : leadHead;
            };
        }

        /** Turn toward a point from where this branch is. */
        void aim(Vec3 from, Vec3 at) {
            float frame = lead.bodyFrameYaw();
            float[] yp = HeadLookSolver.solve(from, frame, at);
            float maxYaw = lead.getMaxHeadYaw();
            float yawTarget = Mth.clamp(yp[0], -maxYaw, maxYaw);
            // Pitch limits are asymmetric: up is bounded by maxPitchUp and down by maxPitchDown.
            float pitchTarget = Mth.clamp(yp[1], -lead.maxPitchUp(), lead.maxPitchDown());

            if (!Float.isNaN(lastFrame)) {
                float swing = Mth.wrapDegrees(frame - lastFrame);
                // Stabilise the branch's yaw against the body's turn since
                // the last aim.
                yaw = FaunaHeadTrackingSystem.stabilise(yaw, swing, maxYaw);
            }
            lastFrame = frame;

            // An ABOUT glance eases more slowly than the other targets.
            follow(yawTarget, pitchTarget, want == Want.ABOUT ? 9F : 5F);
        }

        /** Step toward an angle, keeping the old values for interpolation. */
        void follow(float yawTarget, float pitchTarget, float easeTicks) {
            // Kept before easing so yaw(partial) and pitch(partial) interpolate from the previous
            // tick to this one.
            yawO = yaw;
            pitchO = pitch;
            // ease returns the new angle and the new velocity, in that order.
            float[] y = FaunaHeadTrackingSystem.ease(yaw, yawTarget, yawVelocity, easeTicks);
            float[] p = FaunaHeadTrackingSystem.ease(pitch, pitchTarget, pitchVelocity, easeTicks);
            yaw = y[0];
            yawVelocity = y[1];
            pitch = p[0];
            pitchVelocity = p[1];
        }
    }

    /** What one branch is looking at. */
    private enum Want { LEAD, CREATURE, ABOUT }
}

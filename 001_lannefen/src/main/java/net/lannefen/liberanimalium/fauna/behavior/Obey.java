package net.lannefen.liberanimalium.fauna.behavior;

import java.util.UUID;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.fauna.api.AnimalHandle;
import net.lannefen.liberanimalium.fauna.api.MoveMode;
import net.lannefen.liberanimalium.fauna.api.Order;
import net.lannefen.liberanimalium.fauna.api.PoseFlag;
import net.lannefen.liberanimalium.fauna.drive.ComfortTuning;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/**
 * Carrying out an owner's order. Under {@link Order#STAY} the body returns to its
 * post and holds it, dozing there once it has settled if it is drowsy and not
 * airborne. Under {@link Order#FOLLOW} it keeps near the owner, catching up when
 * too far or out of sight, sprinting when far behind and creeping while the owner
 * crouches. {@link Order#FREE} does nothing.
 */
public final class Obey implements Behavior {

    /** The standing order. */
    private Order order = Order.FREE;
    /** The owner, and where they were last read. */
    @Nullable
    private UUID ownerId;
    @Nullable
    private Vec3 ownerEstimate;
    /** Where the body was put; taken from its position when none is given. */
    @Nullable
    private Vec3 post;
    /** Whether the owner is currently mounted. */
    private boolean ownerRiding;
    /** Whether the body has been sent back to its post. */
    private boolean askedForPost;
    /** Whether the body is catching up with the owner. */
    private boolean catchingUp;
    /** Whether the catch-up is a sprint. */
    private boolean sprinting;
    /** Where the owner was when the body gave up on reaching them past a wall. */
    @Nullable
    private Vec3 walledOffAt;
    /** Since when the owner has been out of sight. */
    private long hiddenSince = Long.MIN_VALUE;
    /** Whether the owner is crouching. */
    private boolean ownerCrouching;
    /** Whether the body may doze at its post. */
    private boolean drowsy;

    /** Set the order: the owner, where the owner was last read, the post to hold,
     *  and whether the owner is mounted. */
    public void ordered(Order order, @Nullable UUID ownerId, @Nullable Vec3 ownerEstimate,
                        @Nullable Vec3 post, boolean ownerRiding) {
        this.order = order;
        this.ownerId = ownerId;
        this.ownerEstimate = ownerEstimate;
        this.post = post;
        this.ownerRiding = ownerRiding;
    }

    /**
     * Whether the owner is crouching; a follower creeps while they do.
     */
    public void ownerCrouching(boolean sneaking) {
        this.ownerCrouching = sneaking;
    }

    /** Since when this body has stood at its post. */
    private long atPostSince = Long.MIN_VALUE;

    /**
     * How far off the post still counts as being at it, at least the body's own
     * clearance.
     */
    private double postTolerance;

    /** Whether the body may doze at its post. */
    public void drowsy(boolean rest) {
        this.drowsy = rest;
    }

    /** Is the body creeping — following an owner who crouches and is not mounted? */
    public boolean creeping() {
        return order == Order.FOLLOW && ownerCrouching && ownerId != null && !ownerRiding;
    }

    @Override
    public void start(AnimalHandle handle, MoveVerbs move, long now) {
        askedForPost = false;
        catchingUp = false;
        sprinting = false;
        walledOffAt = null;
        hiddenSince = Long.MIN_VALUE;
        // Only run state is cleared here. The order, owner, post, tolerance and drowsiness stay as
        // the setters left them.
        dozing = false;
        atPostSince = Long.MIN_VALUE;
    }

    @Override
    public void tick(AnimalHandle handle, MoveVerbs move, long now) {
        // Any order but STAY wakes a dozing body.
        if (order != Order.STAY) {
            // doze returns early when the body is already awake, so calling it every tick does not
            // keep restarting the settling clock.
            doze(handle, false, now);
        }
        switch (order) {
            case STAY -> stay(handle, move, now);
            case FOLLOW -> follow(handle, move, now);
            case FREE -> {
                // Nothing to hold or follow.
            }
        }
    }

    /**
     * Set how far off the post still counts as being at it.
     */
    public void holdPostWithin(double breadths) {
        this.postTolerance = breadths;
    }

    /**
     * Hold the post under {@link Order#STAY}: walk back when off it, stand when on
     * it, and doze once settled if drowsy and not airborne.
     */
    private void stay(AnimalHandle handle, MoveVerbs move, long now) {
        if (post == null) {
            // No post given: hold where the body stands.
            post = handle.bodyPosition();
        }
        // With no tolerance set (0), the body's own clearance alone decides.
        double reach = Math.max(handle.clearanceTo(0), postTolerance);
        if (handle.bodyPosition().distanceTo(post) > reach) {
            // Off post: wake and walk back.
            doze(handle, false, now);
            atPostSince = Long.MIN_VALUE;
            move.goTo(BlockPos.containing(post.x, post.y, post.z), 1f);
            askedForPost = true;
            return;
        }
        // At the post: stop, unless a walk back is still under way.
        if (!askedForPost || move.idle()) {
            move.stop();
        }
        if (atPostSince == Long.MIN_VALUE) {
            atPostSince = now;
        }
        // The body must stand at its post for STAY_DROWSE_TICKS before it first dozes.
        boolean settled = now - atPostSince >= ComfortTuning.STAY_DROWSE_TICKS.l();
        // An airborne body never dozes.
        doze(handle, drowsy && handle.currentMode() != MoveMode.AIR && (dozing || settled), now);
    }

    /** Whether the body is dozing at its post. */
    private boolean dozing;

    /**
     * Change the dozing state, setting the sleeping pose; waking restarts the
     * settling clock.
     */
    private void doze(AnimalHandle handle, boolean down, long now) {
        // An unchanged state has no effect: the pose is not sent again and the settling clock is
        // not restarted.
        if (down == dozing) {
            return;
        }
        dozing = down;
        handle.setPose(PoseFlag.SLEEPING, down);
        if (!down) {
            atPostSince = now;
        }
    }

    /**
     * Follow the owner under {@link Order#FOLLOW}: catch up when the owner is too
     * far or out of sight, sprinting when far behind, and otherwise stand by.
     * Nothing happens without an owner estimate or while the owner rides.
     */
    private void follow(AnimalHandle handle, MoveVerbs move, long now) {
        if (ownerId == null || ownerEstimate == null || ownerRiding) {
            return;
        }
        // Catch-up closes within the close gap and opens past twice it.
        double close = handle.bounds().getXsize() + 3.0;
        double flush = close * BehaviorTuning.COMPANION_RING_MULTIPLE;
        double distance = handle.bodyPosition().distanceTo(ownerEstimate);
        boolean overflow = distance > flush;
        // Sight is tested only within the flush distance, toward a point one block above the
        // owner's estimate.
        boolean occluded = !overflow && !handle.lineOfSight(handle.eyePosition(), ownerEstimate.add(0, BehaviorTuning.FOLLOW_SIGHT_LIFT, 0));
        if (!occluded) {
            hiddenSince = Long.MIN_VALUE;
        }
        // A conceded wall lapses once the owner is seen again or has moved on.
        if (walledOffAt != null && (!occluded || walledOffAt.distanceTo(ownerEstimate) > close)) {
            walledOffAt = null;
            hiddenSince = Long.MIN_VALUE;
        }
        // After 200 ticks out of sight, concede the wall and stop catching up.
        if (occluded && walledOffAt == null) {
            if (hiddenSince == Long.MIN_VALUE) {
                hiddenSince = now;
            } else if (now - hiddenSince > BehaviorTuning.FOLLOW_HIDDEN_PATIENCE_TICKS) {
                walledOffAt = ownerEstimate;
                catchingUp = false;
            }
        }
        // Between the two thresholds catchingUp keeps its last value. A door ahead also keeps the
        // catch-up going.
        if (overflow || occluded && walledOffAt == null) {
            catchingUp = true;
        } else if (distance <= close && !occluded && !move.doorAhead()) {
            catchingUp = false;
        }
        double boost = BehaviorTuning.followSprintLine(flush);
        // Sprint from the sprint line on, and keep sprinting down to three quarters of it.
        if (!catchingUp || distance <= boost * BehaviorTuning.FOLLOW_SPRINT_EXIT_SHARE) {
            sprinting = false;
        } else if (distance >= boost) {
            sprinting = true;
        }
        // A creeping follower never sprints.
        boolean creep = creeping();
        if (creep) {
            sprinting = false;
        }
        if (catchingUp) {
            BlockPos goal = BlockPos.containing(ownerEstimate.x, ownerEstimate.y, ownerEstimate.z);
            if (sprinting) {
                move.bolt(goal, BehaviorTuning.OBEY_URGENCY);
            } else {
                // Pace ramps from 0.3 at the close gap to full at the sprint line;
                // a creep stays at 0.3.
                double span = boost - close;
                double need = span > 0 ? Math.max(0, Math.min(1, (distance - close) / span)) : 1;
                float rate = BehaviorTuning.FOLLOW_WALK_FLOOR + (1f - BehaviorTuning.FOLLOW_WALK_FLOOR) * (float) need;
                if (creep) {
                    rate = Math.min(rate, BehaviorTuning.FOLLOW_CREEP_SHARE);
                }
                move.goTo(goal, rate * BehaviorTuning.OBEY_URGENCY);
            }
        } else {
            // Standing by uses the flush distance, twice the close gap.
            move.standBy(ownerId, flush);
        }
    }

    @Override
    public void stop(AnimalHandle handle, MoveVerbs move, long now) {
        // The sleeping pose is cleared only if this procedure set it.
        if (dozing) {
            handle.setPose(PoseFlag.SLEEPING, false);
        }
        dozing = false;
        atPostSince = Long.MIN_VALUE;
        askedForPost = false;
        catchingUp = false;
        sprinting = false;
        walledOffAt = null;
        hiddenSince = Long.MIN_VALUE;
    }
}

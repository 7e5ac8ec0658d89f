package net.lannefen.liberanimalium.fauna.behavior;

import java.util.UUID;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.fauna.api.AnimalHandle;
import net.lannefen.liberanimalium.fauna.api.Order;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/**
 * Obey the owner's orders: STAY holds a post, FOLLOW keeps near the owner —
 * catching up (at a sprint when far behind, slowly when the owner crouches)
 * and standing by once close.
 */
public final class Obey implements Behavior {
    private Order order = Order.FREE;
    @Nullable private UUID ownerId;
    @Nullable private Vec3 ownerEstimate;
    @Nullable private Vec3 post;
    private boolean ownerRiding;

    /** A walk to the post has been asked for: once at the post, the mover is
     *  only stopped after it goes idle. Reset on start and stop. */
    private boolean askedForPost;
    /** Heading for the owner rather than standing by. */
    private boolean catchingUp;
    private boolean sprinting;
    /** Where the owner was when they stayed hidden too long at close range. */
    @Nullable private Vec3 walledOffAt;
    /** When the owner was first lost from sight, or {@code Long.MIN_VALUE}. */
    private long hiddenSince = Long.MIN_VALUE;
    private boolean ownerCrouching;
    private double postTolerance;

    /** Adopt the current orders. */
    public void ordered(Order order, @Nullable UUID ownerId, @Nullable Vec3 ownerEstimate,
            @Nullable Vec3 post, boolean ownerRiding) {
        this.order = order;
        this.ownerId = ownerId;
        this.ownerEstimate = ownerEstimate;
        this.post = post;
        this.ownerRiding = ownerRiding;
    }

    public void ownerCrouching(boolean crouching) { ownerCrouching = crouching; }

    /** Following a crouching owner on foot. */
    public boolean creeping() {
        return order == Order.FOLLOW && ownerCrouching && ownerId != null && !ownerRiding;
    }

    @Override
    public void start(AnimalHandle h, MoveVerbs move, long now) {
        askedForPost = false;
        catchingUp = false;
        sprinting = false;
        walledOffAt = null;
        hiddenSince = Long.MIN_VALUE;
    }

    @Override
    public void tick(AnimalHandle h, MoveVerbs move, long now) {
        switch (order) {
            case STAY -> stay(h, move);
            case FOLLOW -> follow(h, move, now);
            case FREE -> {}
        }
    }

    public void holdPostWithin(double tolerance) { postTolerance = tolerance; }

    private void stay(AnimalHandle h, MoveVerbs move) {
        if (post == null) {
            // With no post given, the current spot becomes the post and is kept until ordered()
            // replaces it.
            post = h.bodyPosition();
        }
        // Arrival slack: the larger of the clearance reading and the post tolerance.
        double reach = Math.max(h.clearanceTo(0), postTolerance);
        if (h.bodyPosition().distanceTo(post) > reach) {
            move.goTo(BlockPos.containing(post.x, post.y, post.z), 1.0f);
            askedForPost = true;
        } else if (!askedForPost || move.idle()) {
            move.stop(); // anchored
        }
    }

    private void follow(AnimalHandle h, MoveVerbs move, long now) {
        // While the owner rides, or is unknown, nothing is issued and the mover keeps its last
        // order.
        if (ownerId == null || ownerEstimate == null || ownerRiding) return;
        double reach = h.bounds().getXsize() + 3.0;
        // A 0.6-wide body gives reach 3.6 and ring 7.2.
        double ring = reach * BehaviorTuning.COMPANION_RING_MULTIPLE;
        double gap = h.bodyPosition().distanceTo(ownerEstimate);
        boolean far = gap > ring;
        // Sight is only tested within the ring, to a point one block above the owner estimate.
        boolean hidden = !far && !h.lineOfSight(h.eyePosition(), ownerEstimate.add(0, BehaviorTuning.FOLLOW_SIGHT_LIFT, 0));
        if (!hidden) hiddenSince = Long.MIN_VALUE;
        // Owner back in sight or moved on: forget the wall.
        if (walledOffAt != null && (!hidden || walledOffAt.distanceTo(ownerEstimate) > reach)) {
            walledOffAt = null;
            hiddenSince = Long.MIN_VALUE;
        }
        // Hidden for over 200 ticks at close range: take it as a wall and stop catching up.
        if (hidden && walledOffAt == null) {
            if (hiddenSince == Long.MIN_VALUE) {
                hiddenSince = now;
            } else if (now - hiddenSince > BehaviorTuning.FOLLOW_HIDDEN_PATIENCE_TICKS) {
                walledOffAt = ownerEstimate;
                catchingUp = false;
            }
        }
        // Hysteresis: catching up starts beyond the ring or while hidden without a wall, and ends
        // only within reach, in sight, with no door ahead.
        if (far || (hidden && walledOffAt == null)) {
            catchingUp = true;
        } else if (gap <= reach && !hidden && !move.doorAhead()) {
            catchingUp = false;
        }
        // Sprint from the sprint line, and keep sprinting until within three quarters of it.
        double sprintLine = BehaviorTuning.followSprintLine(ring);
        // Sprint hysteresis: with a sprint line of 10, sprinting starts at 10 and ends at 7.5.
        if (!catchingUp || gap <= sprintLine * BehaviorTuning.FOLLOW_SPRINT_EXIT_SHARE) {
            sprinting = false;
        } else if (gap >= sprintLine) {
            sprinting = true;
        }
        boolean creep = creeping();
        if (creep) sprinting = false;
        if (!catchingUp) {
            move.standBy(ownerId, ring);
            return;
        }
        BlockPos beside = BlockPos.containing(ownerEstimate.x, ownerEstimate.y, ownerEstimate.z);
        if (sprinting) {
            move.bolt(beside, BehaviorTuning.OBEY_URGENCY);
            return;
        }
        // Pace ramps from 0.3 at reach up to full at the sprint line; creeping caps it at 0.3.
        double span = sprintLine - reach;
        // A non-positive span means full pace; with reach 3.6, sprint line 10 and gap 6.8, ramp is
        // 0.5 and share 0.65.
        double ramp = span > 0.0 ? Math.max(0.0, Math.min(1.0, (gap - reach) / span)) : 1.0;
        float share = BehaviorTuning.FOLLOW_WALK_FLOOR + (1f - BehaviorTuning.FOLLOW_WALK_FLOOR) * (float) ramp;
        if (creep) share = Math.min(share, BehaviorTuning.FOLLOW_CREEP_SHARE);
        move.goTo(beside, share);
    }

    @Override
    public void stop(AnimalHandle h, MoveVerbs move, long now) {
        askedForPost = false;
        catchingUp = false;
        sprinting = false;
        walledOffAt = null;
        hiddenSince = Long.MIN_VALUE;
    }
}

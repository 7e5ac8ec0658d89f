package net.lannefen.liberanimalium.fauna.core;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.fauna.api.AnimalHandle;
import net.lannefen.liberanimalium.fauna.api.MoveMode;
import net.lannefen.liberanimalium.fauna.api.Wings;
import net.lannefen.liberanimalium.fauna.behavior.MoveVerbs;
import net.lannefen.liberanimalium.fauna.maneuver.Medium;
import net.lannefen.liberanimalium.fauna.maneuver.Situation;
import net.lannefen.liberanimalium.fauna.move.MoveTuning;
import net.lannefen.liberanimalium.fauna.move.RouteFollower;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * {@link MoveVerbs} realised by the {@link RouteFollower}. Route commands go
 * through {@link #order} so the forced destination and the medium bias apply
 * uniformly.
 */
final class Verbs implements MoveVerbs {
    /**
     * The mind supplies the forced destination, the approach to reset, the age passed to route
     * requests and the beats requested by the social verbs.
     */
    private final AnimalHandle handle;
    private final RouteFollower route;
    private final FaunaMind mind;

    Verbs(final FaunaMind mind, final AnimalHandle handle, final RouteFollower route) {
        this.mind = mind;
        this.handle = handle;
        this.route = route;
    }

    /** Pace of the body; 1 is full, 0 is a standstill (see {@link #pace}). */
    private float urgency = 1f;

    /** The body's pace, on 0..1. */
    float urgency() {
        return this.urgency;
    }

    /** Plan and walk to a place at a pace. */
    @Override
    public void goTo(final BlockPos where, final float urgency) {
        this.fleeLeg = FleeLeg.NONE; //An ordinary goal ends any flee leg.
        this.running = false; //A walk, not a run.
        this.order(where, urgency);
    }

    /** Plan and run to a place at a pace. */
    @Override
    public void bolt(final BlockPos where, final float urgency) {
        this.fleeLeg = FleeLeg.NONE; //An ordinary goal ends any flee leg.
        this.running = true;
        this.order(where, urgency);
    }

    /**
     * Plan and follow a route to {@code destination} at an urgency. Returns
     * whether the route follower accepted the request.
     */
    boolean order(final BlockPos destination, final float urgency) {
        return this.order(destination, urgency, true);
    }

    /** As {@link MoveVerbs#cruise}: travel to a place without holding the route. */
    @Override
    public void cruise(final BlockPos where, final float urgency) {
        this.fleeLeg = FleeLeg.NONE; //An ordinary goal ends any flee leg.
        this.order(where, urgency, false);
    }

    /** As {@link #order}; {@code snap} is passed on to the route request. */
    boolean order(final BlockPos destination, final float urgency, final boolean snap) {
        //A forced destination from the mind overrides whatever was asked for.
        final BlockPos forced = this.mind.forcedDestination();
        final BlockPos goal = forced != null ? forced : destination;
        // The comparison uses the goal after any forced override, so repeated requests for the
        // same forced spot keep the current approach.
        if(!goal.equals(this.route.debugGoal())) {
            this.mind.approach().reset(); //A new spot: restart the approach.
        }
        // Urgency is stored before the route request, so a refused request still changes the pace.
        // A NaN urgency passes both clamps unchanged.
        this.urgency = Math.max(0f, Math.min(1f, urgency));
        // The mode is chosen for the goal's centre, not the body's current position.
        final MoveMode mode = this.handle.modeAt(Vec3.atCenterOf(goal));
        return this.route.requestRoute(this.handle, goal, mode, this.mediumBias, this.mind.age(), snap);
    }

    @Override
    public void flee(final List<Vec3> from, final float urgency) {
        // With nothing to flee from, the gait and flee leg stay as they were.
        if(from.isEmpty()) {
            return;
        }
        final Vec3 pos = this.handle.bodyPosition();
        Vec3 centroid = Vec3.ZERO;
        for(final Vec3 v : from) {
            centroid = centroid.add(v);
        }
        // The centroid is the plain average. For example, threats at (0,64,0) and (4,64,0) give
        // (2,64,0).
        centroid = centroid.scale(1d / from.size());
        final Vec3 away = pos.subtract(centroid);
        // A body sitting on the centroid has no away direction. The cutoff is 0.001 blocks of
        // distance.
        if(away.lengthSqr() < 1.0e-6) {
            return;
        }
        final boolean flying = this.handle.currentMode() == MoveMode.AIR;
        // A body that has elected the air counts as aloft before it is flying.
        final boolean aloft = flying || this.mind.electedAir();
        //Aim further away when taking to the air than on the ground.
        final double across = aloft ? 48d : 24d;
        // Away keeps its vertical part, so the aim can rise or fall. For example, away (-3,0,-4)
        // on the ground gives a point 24 blocks out, at (-14.4,0,-19.2) from the body.
        final Vec3 far = pos.add(away.normalize().scale(across));
        final BlockPos there;
        if(aloft) {
            there = Wings.of(this.handle).landingSiteNear(BlockPos.containing(far), (int) this.handle.navRange());
        }
        else {
            there = this.handle.findStandableNear(BlockPos.containing(far));
        }
        // With no site found, no route is requested and nothing changes.
        if(there == null) {
            return;
        }
        //A body that chose the air but is not flying yet first climbs into its band.
        final BlockPos landed = aloft && !flying ? this.mind.liftIntoBand(there) : null;
        // The climb leg is requested without snap, so the run flag is set here rather than through
        // bolt.
        if(landed != null) {
            this.running = true;
            this.order(landed, urgency, false);
        }
        else {
            this.bolt(there, urgency);
        }
        // This must come after bolt, because bolt resets the flee leg. It is recorded even if the
        // route request was refused.
        this.fleeLeg = aloft ? FleeLeg.AIR : FleeLeg.GROUND;
    }

    /** Who the flight is from, and how afraid the body is. */
    @Override
    public void fleeing(final UUID from, final float fear) {
        this.mind.stateFlight(from, fear);
    }

    /** Which medium the pending flee leg was planned for. */
    private enum FleeLeg {
        NONE, GROUND, AIR
    }

    private FleeLeg fleeLeg = FleeLeg.NONE;

    /**
     * When the medium turns to air while a ground flee leg is still being
     * followed, drop that route: it was planned for the ground.
     */
    void mediumChanged(final Medium.Verdict now) {
        // A route is dropped only for a ground leg, a verdict of air and a route still being
        // followed.
        if(this.fleeLeg != FleeLeg.GROUND || now != Medium.Verdict.AIR || this.route.idle()) {
            return;
        }
        this.route.clear();
        this.fleeLeg = FleeLeg.NONE;
    }

    /** Request a fight beat with another body. */
    @Override
    public void engage(final UUID id, final double reach, final double ring, final float urgency) {
        this.act(id, Situation.FIGHT, reach, ring, urgency);
    }

    /** Request a courting beat with another body. */
    @Override
    public void chase(final UUID id, final double reach, final double ring, final float urgency) {
        this.act(id, Situation.COURT, reach, ring, urgency);
    }

    /** Request a hunting beat with another body. */
    @Override
    public void stalk(final UUID id, final double reach, final double ring, final float urgency) {
        this.act(id, Situation.HUNT, reach, ring, urgency);
    }

    /** Request a posturing beat with another body. */
    @Override
    public void display(final UUID id, final double reach, final double ring, final float urgency) {
        this.act(id, Situation.POSTURE, reach, ring, urgency);
    }

    /** Request a beat that gives another body space. */
    @Override
    public void back(final UUID id, final double reach, final double ring, final float urgency) {
        this.act(id, Situation.SPACE, reach, ring, urgency);
    }

    /** Request a social beat alongside another body. */
    @Override
    public void escort(final UUID id, final double reach, final double ring, final float urgency) {
        this.act(id, Situation.SOCIAL, reach, ring, urgency);
    }

    private void act(final UUID id, final Situation requested, final double reach, final double ring,
            final float urgency) {
        // Only urgency is clamped; reach and ring pass through as given.
        this.mind.requestBeat(id, requested, reach, ring, Math.max(0f, Math.min(1f, urgency)));
    }

    /** Swap the medium-bias table passed to route requests. */
    void bias(final Map<MoveMode, Float> bias) {
        // Only route requests made after this call receive the new table.
        this.mediumBias = bias;
    }

    private Map<MoveMode, Float> mediumBias = Map.of();

    /** Follow a multi-vertex ribbon. */
    boolean followRibbon(final List<Vec3> vertices) {
        return this.route.followRibbon(this.handle, vertices);
    }

    /** Circle a centre at a radius; {@code handedness} picks the direction. */
    void orbit(final Vec3 centre, final double radius, final int handedness) {
        this.route.orbit(centre, radius, handedness);
    }

    /** Set the pace, clamped to 0..1. */
    void pace(final float ceiling) {
        // This changes the pace without requesting a new route.
        this.urgency = Math.max(0f, Math.min(1f, ceiling));
    }

    private boolean running;

    /** Set whether the body runs rather than walks. */
    void gait(final boolean running) {
        this.running = running;
    }

    /** Whether the current commanded pace is a run. */
    boolean running() {
        return this.running;
    }

    @Override
    public void alight(final float urgency) {
        // A body in any mode other than GROUND continues, but only AIR counts as flying below. A
        // swimming body can only look for a landing site.
        if(this.handle.currentMode() == MoveMode.GROUND) {
            return;
        }
        /*
         * A flying body too high above the surface first descends toward its
         * cruise band; otherwise it heads for a landing site, and failing that
         * keeps flying along its band.
         */
        final boolean flying = this.handle.currentMode() == MoveMode.AIR;
        if(flying) {
            final BlockPos descent = this.descentLeg();
            if(descent != null) {
                // The descent is a cruise, so the route is not held.
                this.cruise(descent, urgency);
                return;
            }
        }
        final BlockPos there = this.landingHere();
        if(there != null) {
            this.goTo(there, urgency);
        }
        else if(flying) {
            // If there is no landing site, the body flies on at half a nav range ahead, still
            // inside its band.
            final BlockPos on = this.bandAhead(this.handle.navRange() * 0.5);
            if(on != null) {
                this.cruise(on, urgency);
            }
        }
    }

    /**
     * A point ahead inside the cruise band when the body is above the cruise
     * ceiling, or {@code null} when it is not.
     */
    @Nullable
    private BlockPos descentLeg() {
        final double width = this.handle.bounds().getXsize();
        final Vec3 at = this.handle.bodyPosition();
        // Height above the surface directly under the body.
        final double over = at.y - this.surfaceUnder(at.x, at.z);
        final int ceiling = MoveTuning.cruiseCeiling(width);
        if(over <= ceiling) {
            return null;
        }
        //The height to lose to reach the middle of the band.
        final int floorBand = MoveTuning.skyClearance(width);
        // The target is the middle of the band. For example, a clearance of 8, a ceiling of 24 and
        // a height of 40 give a drop of 24.
        final double drop = over - (floorBand + ceiling) / 2d;
        // A horizontal reach of at least 1.25 times the drop keeps the descent no steeper than 4
        // down per 5 across.
        return this.bandAhead(Math.max(this.handle.navRange() * 0.5, drop * 1.25));
    }

    /**
     * A point about {@code reach} blocks along the body's travel, at the
     * middle of the band between sky clearance and cruise ceiling above the
     * surface there, or {@code null} when that point is blocked.
     */
    @Nullable
    private BlockPos bandAhead(final double reach) {
        final double width = this.handle.bounds().getXsize();
        final Vec3 far = this.handle.bodyPosition().add(this.travelHeading().scale(reach));
        final int floorBand = MoveTuning.skyClearance(width);
        final int ceiling = MoveTuning.cruiseCeiling(width);
        // Integer division floors the band middle, so 8 and 25 give 16. The height is taken from
        // the surface under the far point.
        final BlockPos aloft = new BlockPos(Mth.floor(far.x), this.surfaceUnder(far.x, far.z) + (floorBand + ceiling) / 2, Mth.floor(far.z));
        return this.handle.isBlockedAt(Vec3.atCenterOf(aloft)) ? null : aloft;
    }

    private int surfaceUnder(final double x, final double z) {
        // The land height is sampled at the body's own y, using the given x and z.
        return Mth.floor(Wings.of(this.handle).landHeightUnder(new Vec3(x, this.handle.bodyPosition().y, z)));
    }

    /** A grounded landing site near the body or ahead of it, or {@code null}. */
    @Nullable
    BlockPos landingHere() {
        //After a failed search, skip searching again for 10 ticks.
        final long now = this.handle.gameTime();
        // The sentinel check is needed because now minus Long.MIN_VALUE overflows to a negative
        // number. Without the check, the first search would always be skipped.
        if(this.landingMissTick != Long.MIN_VALUE && now - this.landingMissTick < FaunaTuning.LANDING_RETRY_TICKS) {
            return null;
        }
        BlockPos site = Wings.of(this.handle).landingSiteNear(BlockPos.containing(this.handle.bodyPosition()), (int) this.handle.navRange());
        if(site != null) {
            return site;
        }
        //Nothing around the body: look one nav range along its travel.
        final Vec3 ahead = this.handle.bodyPosition().add(this.travelHeading().scale(this.handle.navRange()));
        site = Wings.of(this.handle).landingSiteNear(BlockPos.containing(ahead), (int) this.handle.navRange());
        if(site == null) {
            // A miss is recorded only when both the nearby search and the search ahead fail.
            this.landingMissTick = now;
        }
        return site;
    }

    /** Game tick of the last failed {@link #landingHere} search. */
    private long landingMissTick = Long.MIN_VALUE;

    /**
     * A grounded landing site near {@code at}, falling back to
     * {@link #landingHere}, or {@code null}.
     */
    @Nullable
    BlockPos landingNear(final Vec3 at) {
        //After a failed search near the point, skip it for 10 ticks.
        final long now = this.handle.gameTime();
        // This cooldown is separate from landingHere's. While it runs, the fallback still searches
        // under its own timer.
        if(this.landingNearMissTick == Long.MIN_VALUE || now - this.landingNearMissTick >= FaunaTuning.LANDING_RETRY_TICKS) {
            final BlockPos site = Wings.of(this.handle).landingSiteNear(BlockPos.containing(at), (int) this.handle.navRange());
            if(site != null) {
                return site;
            }
            this.landingNearMissTick = now;
        }
        return this.landingHere();
    }

    private long landingNearMissTick = Long.MIN_VALUE;

    /**
     * The horizontal travel direction: from the velocity, else from the
     * facing, else +Z.
     */
    private net.minecraft.world.phys.Vec3 travelHeading() {
        final net.minecraft.world.phys.Vec3 v = this.handle.velocity();
        final double h = Math.sqrt(v.x * v.x + v.z * v.z);
        // Below 0.001 blocks per tick of horizontal speed, the velocity gives no usable direction.
        if(h > 1.0e-3) {
            return new Vec3(v.x / h, 0, v.z / h);
        }
        final net.minecraft.world.phys.Vec3 look = this.handle.lookDirection();
        final double hl = Math.sqrt(look.x * look.x + look.z * look.z);
        return hl > 1.0e-3 ? new net.minecraft.world.phys.Vec3(look.x / hl, 0, look.z / hl) : new net.minecraft.world.phys.Vec3(0, 0, 1);
    }

    @Override
    public void standBy(final UUID id, final double radius) {
        // A body on the ground or in water simply stops.
        if(this.handle.currentMode() != MoveMode.AIR) {
            this.stop();
            return;
        }
        // If the subject's position is unknown, the body lands at full urgency.
        final Vec3 at = this.mind.beliefAbout(id);
        if(at == null) {
            this.alight(1f);
            return;
        }
        //Close to the ground under the subject: land instead of hovering.
        if(Wings.of(this.handle).airGapBelow(at) <= 4d) {
            this.alight(1f);
            return;
        }
        // The body hovers where it is, not over the subject.
        this.route.hover(this.handle.bodyPosition());
    }

    @Override
    public void unstick() {
        this.route.clear();
    }

    @Override
    public void changeMode() {
        this.handle.requestMoveMode(this.alternateMode());
    }

    /** The opposite locomotion category from the current mode. */
    private MoveMode alternateMode() {
        return switch (this.handle.currentMode()) {
            // AIR and every other mode fall to GROUND.
            case GROUND, WATER -> MoveMode.AIR;
            default -> MoveMode.GROUND;
        };
    }

    @Override
    public void stop() {
        this.mind.approach().reset(); //Stopping ends whatever approach the body was holding.
        //Keep a landing in progress; otherwise drop the route.
        if(!this.route.landing(this.handle)) {
            this.route.clear();
        }
        // After a stop, the body walks at full pace on the next order.
        this.running = false;
        this.urgency = 1f;
        this.fleeLeg = FleeLeg.NONE;
    }

    @Override
    public boolean idle() {
        return this.route.idle();
    }

    @Override
    public boolean failed() {
        final RouteFollower.Failure kind = this.route.takeFailure();
        // This is overwritten on every call, and set to false when no failure is returned.
        this.lastFailureCertified = kind == RouteFollower.Failure.CERTIFIED;
        return kind != null;
    }

    /** Whether the last failure taken by {@link #failed} was of the CERTIFIED kind. */
    boolean lastFailureCertified() {
        return this.lastFailureCertified;
    }

    private boolean lastFailureCertified;

    @Override
    public double remaining() {
        final Vec3 pos = this.handle.bodyPosition();
        final double d = this.route.distanceToEnd(pos);
        // NaN means there is no route. Callers should test it with isNaN, since every comparison
        // with NaN is false.
        return this.route.hasRoute() ? d : Double.NaN;
    }

    @Override
    public boolean doorAhead() {
        //Besides the route's own door check, look for a door in any tile the body's footprint covers.
        if(this.route.doorAhead()) {
            return true;
        }
        final AABB b = this.handle.bounds();
        // The 0.001 nudges keep a face lying exactly on a block boundary from adding a tile. For
        // example, a body from x 1.2 to 3.0 covers tiles 1 and 2. Only the bottom layer is
        // checked.
        final int yLow = Mth.floor(b.minY + 1.0e-3);
        final int xMax = Mth.floor(b.maxX - 1.0e-3);
        final int zMax = Mth.floor(b.maxZ - 1.0e-3);
        for(int x = Mth.floor(b.minX); x <= xMax; x++) {
            for(int z = Mth.floor(b.minZ); z <= zMax; z++) {
                if(this.handle.passDoor(new net.minecraft.core.BlockPos(x, yLow, z)) != null) {
                    return true;
                }
            }
        }
        return false;
    }
}

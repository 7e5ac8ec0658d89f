package net.lannefen.liberanimalium.fauna.core;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.fauna.api.AnimalHandle;
import net.lannefen.liberanimalium.fauna.api.MoveMode;
import net.lannefen.liberanimalium.fauna.api.Wings;
import net.lannefen.liberanimalium.fauna.behavior.MoveVerbs;
import net.lannefen.liberanimalium.fauna.drive.SurvivalTuning;
import net.lannefen.liberanimalium.fauna.move.MoveTuning;
import net.lannefen.liberanimalium.fauna.move.RouteFollower;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** The drivers' movement vocabulary: every verb through which a mind acts on the
 *  body goes through this one class.
 *  <p>
 *  A verb only does work and reports; it never decides. */
final class Verbs implements MoveVerbs {

   private final AnimalHandle handle;
   private final RouteFollower route;
   private final FaunaMind mind;

   Verbs(FaunaMind mind, AnimalHandle handle, RouteFollower route) {
      this.mind = mind;
      this.handle = handle;
      this.route = route;
   }

   /** How much of the body's ability is being called on for the current leg,
    *  clamped to {@code [0, 1]}. */
   private float urgency = 1.0F;

   /** How hard this body's ability is being called on, in {@code [0, 1]}. */
   float urgency() {
      return this.urgency;
   }

   /** Walk to {@code destination}. */
   @Override
   public void goTo(BlockPos destination, float urgency) {
      // Every explicit move clears the flee leg. flee() sets it again afterwards for its own legs.
      this.fleeLeg = FleeLeg.NONE;
      this.running = false;
      this.order(destination, urgency);
   }

   /** Run to {@code destination}. */
   @Override
   public void bolt(BlockPos destination, float urgency) {
      this.fleeLeg = FleeLeg.NONE;
      this.running = true;
      this.order(destination, urgency);
   }

   /** Request a route toward {@code destination} with the given urgency, holding
    *  at the point.
    *  @return whether a route is being pursued */
   boolean order(BlockPos destination, float urgency) {
      return this.order(destination, urgency, true);
   }

   /** Drop the current route and keep station at {@code point}. */
   @Override
   public void hoverAt(net.minecraft.world.phys.Vec3 point) {
      this.fleeLeg = FleeLeg.NONE;
      this.route.clear();
      this.route.hover(point);
   }

   /** Follow a curve through waypoints the asker already chose, at the given pace. */
   @Override
   public boolean through(List<Vec3> line, float urgency) {
      this.fleeLeg = FleeLeg.NONE;
      this.pace(urgency);
      return this.followRibbon(line);
   }

   /** Enter an airspace rather than a spot of ground: the route is ordered without
    *  holding at the point. */
   @Override
   public void cruise(BlockPos destination, float urgency) {
      this.fleeLeg = FleeLeg.NONE;
      this.order(destination, urgency, false);
   }

   /** @param hold whether the route should hold at the point; passed through to the
    *              route request. */
   boolean order(BlockPos destination, float urgency, boolean hold) {
      // A forced destination reins any move. Every move runs through order(), so the
      // clamp has to live here to hold for all of them.
      BlockPos pinned = this.mind.forcedDestination();
      if (pinned != null) destination = pinned;
      // A new destination restarts the approach: being close to a point is not being
      // close to the next one.
      if (!destination.equals(this.route.debugGoal()))
         this.mind.approach().reset();
      // The stored urgency is clamped even though the route request itself does not take it.
      this.urgency = Math.max(0.0F, Math.min(1.0F, urgency));
      return this.route.requestRoute(this.handle, destination, this.handle.modeAt(Vec3.atCenterOf(destination)), this.mediumBias, this.mind.age(), hold);
   }

   /** Flee away from the mean of {@code from}: by air when the body is flying, or
    *  when the mind has elected air and the last flee leg does not refuse it;
    *  otherwise on the ground. */
   @Override
   public void flee(List<Vec3> from, float urgency) {
      if (from.isEmpty()) return;
      Vec3 at = this.handle.bodyPosition();
      Vec3 mean = Vec3.ZERO;
      for (Vec3 point : from) mean = mean.add(point);
      mean = mean.scale(1.0 / from.size());
      Vec3 away = at.subtract(mean);
      // The threat mean coincides with the body, so there is no direction to flee.
      if (away.lengthSqr() < 1.0e-6) return;
      boolean flying = this.handle.currentMode() == MoveMode.AIR;
      // A body on the ground refuses air in two cases: an air leg was ordered but its route has
      // since gone idle without the body flying, or a ground leg is still being followed. With no
      // prior leg, nothing is refused.
      boolean refused = !flying
            && (this.fleeLeg == FleeLeg.AIR ? this.route.idle() : this.fleeLeg == FleeLeg.GROUND && !this.route.idle());
      boolean aloft = flying || this.mind.electedAir() && !refused;
      double reach = aloft ? 48.0 : 24.0;
      Vec3 flat = new Vec3(away.x, 0.0, away.z);
      if (flat.lengthSqr() < 1.0e-4) {
         // The threat is straight above or below: pick a bearing seeded by identity and age.
         double bearing = Math.floorMod(Seeds.mix(this.handle.faunaId(), this.mind.age()), 360) * 0.017453292F;
         flat = new Vec3(Math.sin(bearing), 0.0, Math.cos(bearing));
      }
      flat = flat.normalize();
      // Trapped in a pocket: run for its far side instead.
      BlockPos across = this.mind.pocket().trapped() ? this.mind.pocket().farthest(mean, at) : null;
      if (across != null) {
         this.bolt(across, urgency);
         // Set after bolt(), because bolt() resets the leg to NONE. Setting it first would be
         // lost.
         this.fleeLeg = FleeLeg.GROUND;
         return;
      }
      BlockPos destination = null;
      for (float turn : SurvivalTuning.FLEE_BEARINGS) {
         // Bearings are tried in SurvivalTuning order, and the first one with a usable site wins.
         // The reach is 48 aloft and 24 on the ground.
         BlockPos target = BlockPos.containing(at.add(flat.yRot(turn).scale(reach)));
         destination = aloft ? Wings.of(this.handle).landingSiteNear(target, (int) this.handle.navRange())
               : this.handle.findStandableNear(target);
         if (destination != null) break;
      }
      // No bearing produced a site, so the current route and flee leg are left as they were.
      if (destination == null) return;
      // Taking off: climb into the cruise band toward the destination first.
      BlockPos band = aloft && !flying ? this.mind.liftIntoBand(destination) : null;
      if (band != null) {
         // order() is called directly, not bolt(), so gait must be set here. hold = false lets the
         // climb flow on into the band rather than stopping at its point.
         this.running = true;
         this.order(band, urgency, false);
      } else {
         this.bolt(destination, urgency);
      }
      // This must come after order()/bolt() for the same reason: both paths clear the flee leg on
      // entry.
      this.fleeLeg = aloft ? FleeLeg.AIR : FleeLeg.GROUND;
   }

   @Override
   public void fleeing(UUID from, float fear) {
      this.mind.stateFlight(from, fear);
   }

   /** Which kind of flee leg is currently running, if any. */
   private enum FleeLeg { NONE, GROUND, AIR }
   private FleeLeg fleeLeg = FleeLeg.NONE;

   /** The medium under the body changed: a ground flee leg still being followed
    *  once the verdict turns to air is dropped. */
   void mediumChanged(net.lannefen.liberanimalium.fauna.maneuver.Medium.Verdict now) {
      // Only a ground leg with a live route is dropped. An air leg, or an idle route, is left
      // untouched.
      if (this.fleeLeg == FleeLeg.GROUND && now == net.lannefen.liberanimalium.fauna.maneuver.Medium.Verdict.AIR && !this.route.idle()) {
         this.route.clear();
         this.fleeLeg = FleeLeg.NONE;
      }
   }

   /** Commit to a manoeuvre: state the situation to the mind and let it play the
    *  beat out. */
   @Override
   public void engage(UUID id, double reach, double ring, float urgency) {
      this.act(id, net.lannefen.liberanimalium.fauna.maneuver.Situation.FIGHT, reach, ring, urgency);
   }

   @Override
   public void chase(UUID id, double reach, double ring, float urgency) {
      this.act(id, net.lannefen.liberanimalium.fauna.maneuver.Situation.COURT, reach, ring, urgency);
   }

   @Override
   public void stalk(UUID id, double reach, double ring, float urgency) {
      this.act(id, net.lannefen.liberanimalium.fauna.maneuver.Situation.HUNT, reach, ring, urgency);
   }

   @Override
   public void display(UUID id, double reach, double ring, float urgency) {
      this.act(id, net.lannefen.liberanimalium.fauna.maneuver.Situation.POSTURE, reach, ring, urgency);
   }

   @Override
   public void back(UUID id, double reach, double ring, float urgency) {
      this.act(id, net.lannefen.liberanimalium.fauna.maneuver.Situation.SPACE, reach, ring, urgency);
   }

   @Override
   public void escort(UUID id, double reach, double ring, float urgency) {
      this.act(id, net.lannefen.liberanimalium.fauna.maneuver.Situation.SOCIAL, reach, ring, urgency);
   }

   private void act(UUID id, net.lannefen.liberanimalium.fauna.maneuver.Situation situation, double reach,
         double ring, float urgency) {
      // The same [0, 1] clamp as order(), applied to every manoeuvre.
      this.mind.requestBeat(id, situation, reach, ring, Math.max(0.0F, Math.min(1.0F, urgency)));
   }

   /** The medium's bias over move modes, passed along with every route request. */
   void bias(Map<MoveMode, Float> bias) {
      this.mediumBias = bias;
   }

   /**
    * This is empty until bias() is first called, so early route requests carry no medium
    * preference.
    */
   private Map<MoveMode, Float> mediumBias = Map.of();

   /** Follow the route laid through {@code vertices}. */
   boolean followRibbon(List<Vec3> vertices) {
      return this.route.followRibbon(this.handle, vertices);
   }

   /** Orbit {@code centre} at {@code radius}, turning by {@code hand}. */
   void orbit(Vec3 centre, double radius, int hand) {
      this.route.orbit(centre, radius, hand);
   }

   /** Set how hard this body's ability is being called on, clamped to {@code [0, 1]}. */
   void pace(float urgency) {
      this.urgency = Math.max(0.0F, Math.min(1.0F, urgency));
   }

   /** Run instead of walking. Cleared again by {@link #goTo} and {@link #stop}. */
   void gait(boolean running) {
      this.running = running;
   }

   boolean running() {
      return this.running;
   }

   private boolean running;

   /** Set down: land at a site near the body if there is one, otherwise, when
    *  flying, drop toward the cruise band or cruise to the band ahead. */
   @Override
   public void alight(float urgency) {
      // Afoot already: there is nothing to set down.
      if (this.handle.currentMode() == MoveMode.GROUND) return;
      // GROUND has already returned, so this separates AIR from any other mode. A non-air body
      // only tries a landing site.
      boolean aloft = this.handle.currentMode() == MoveMode.AIR;
      // A landing site under or ahead of the body first.
      BlockPos site = this.landingHere();
      if (site != null) { this.goTo(site, urgency); return; }
      // Above the cruise ceiling: descend toward the band.
      if (aloft) {
         BlockPos descent = this.descentLeg();
         if (descent != null) { this.cruise(descent, urgency); return; }
      }
      // Otherwise cruise to the band a short way ahead.
      if (aloft) {
         BlockPos on = this.bandAhead(this.handle.navRange() * 0.5);
         if (on != null) this.cruise(on, urgency);
      }
   }

   /** A point in the cruise band ahead, far enough to cover the drop, when the body
    *  is above the cruise ceiling; {@code null} otherwise. */
   private @Nullable BlockPos descentLeg() {
      double width = this.handle.bounds().getXsize();
      Vec3 at = this.handle.bodyPosition();
      double over = at.y - this.surfaceUnder(at.x, at.z);
      int ceiling = MoveTuning.cruiseCeiling(width);
      if (over <= ceiling) return null;
      // This is the height to lose to reach mid-band. For example, over = 40, clearance 8 and
      // ceiling 24 give a mid-band of 16 and a drop of 24, so the look-ahead is max(navRange/2,
      // 30).
      double drop = over - (MoveTuning.skyClearance(width) + ceiling) / 2.0;
      return this.bandAhead(Math.max(this.handle.navRange() * 0.5, drop * 1.25));
   }

   /** A cruising altitude {@code reach} along the travel heading, or {@code null}
    *  when that point is blocked. */
   private @Nullable BlockPos bandAhead(double reach) {
      double width = this.handle.bounds().getXsize();
      Vec3 aim = this.handle.bodyPosition().add(this.travelHeading().scale(reach));
      // Mid-band over the ground ahead, not over wherever the body happens to stand.
      int floor = MoveTuning.skyClearance(width);
      int ceiling = MoveTuning.cruiseCeiling(width);
      BlockPos aloft = new BlockPos(Mth.floor(aim.x),
            this.surfaceUnder(aim.x, aim.z) + (floor + ceiling) / 2, Mth.floor(aim.z));
      return this.handle.isBlockedAt(Vec3.atCenterOf(aloft)) ? null : aloft;
   }

   private int surfaceUnder(double x, double z) {
      return net.minecraft.util.Mth.floor(
            net.lannefen.liberanimalium.fauna.api.Wings.of(this.handle)
                  .landHeightUnder(new Vec3(x, this.handle.bodyPosition().y, z)));
   }

   /** Tick of the last {@link #landingHere} scan that found no site, or
    *  {@code Long.MIN_VALUE}. Only misses are remembered, never a site. */
   private long landingMissTick = Long.MIN_VALUE;

   /** Where this body can set down: a site ahead of it, at a distance that grows
    *  with its height over the ground, or else one a full nav range ahead.
    *  {@code null} when neither exists; a miss is not rescanned for 10 ticks. */
   @Nullable BlockPos landingHere() {
      long now = this.handle.gameTime();
      // The sentinel is tested first, so now - Long.MIN_VALUE, which would overflow, is never
      // computed. A miss at tick 100 returns null through tick 109 and rescans at tick 110.
      if (this.landingMissTick != Long.MIN_VALUE && now - this.landingMissTick < FaunaTuning.LANDING_RETRY_TICKS) {
         return null;
      }
      // The reach scales with height: a higher body looks further ahead.
      Vec3 at = this.handle.bodyPosition();
      // Clamped at 0 so that a body below the surface under it does not scale the heading
      // negatively and scan behind itself.
      double over = Math.max(0.0, at.y - this.surfaceUnder(at.x, at.z));
      BlockPos site = Wings.of(this.handle).landingSiteNear(
            BlockPos.containing(at.add(this.travelHeading().scale(over * 1.25))), (int) this.handle.navRange());
      if (site != null) return site;
      Vec3 ahead = this.handle.bodyPosition().add(this.travelHeading().scale(this.handle.navRange()));
      site = Wings.of(this.handle).landingSiteNear(BlockPos.containing(ahead), (int) this.handle.navRange());
      if (site == null) this.landingMissTick = now;
      return site;
   }

   /** Tick of the last scan near a requested point that found no site, or
    *  {@code Long.MIN_VALUE}. Kept apart from {@link #landingMissTick}. */
   private long landingNearMissTick = Long.MIN_VALUE;

   /** Whether the last failure taken from the route was {@link RouteFollower.Failure#CERTIFIED}. */
   private boolean lastFailureCertified;

   /** Where this body can set down near {@code point}, falling back to
    *  {@link #landingHere}. A miss near the point is not rescanned for 10 ticks;
    *  the fallback still runs. */
   @Nullable BlockPos landingNear(Vec3 point) {
      long now = this.handle.gameTime();
      // The near-point miss has its own hold. The landingHere() fallback below applies its own
      // 10-tick hold regardless.
      boolean missHeld = this.landingNearMissTick != Long.MIN_VALUE && now - this.landingNearMissTick < FaunaTuning.LANDING_RETRY_TICKS;
      if (!missHeld) {
         BlockPos site = net.lannefen.liberanimalium.fauna.api.Wings.of(this.handle)
               .landingSiteNear(BlockPos.containing(point), (int) this.handle.navRange());
         if (site != null) return site;
         this.landingNearMissTick = now;
      }
      return this.landingHere();
   }

   /** Direction of travel, falling back to facing, falling back to +Z — so the
    *  look reaches where the body is going, not merely facing. */
   private Vec3 travelHeading() {
      Vec3 velocity = this.handle.velocity();
      double flat = Math.sqrt(velocity.x * velocity.x + velocity.z * velocity.z);
      // Near-zero horizontal speed is not normalized, because its direction would be noise.
      if (flat > 1.0e-3) return new Vec3(velocity.x / flat, 0.0, velocity.z / flat);
      Vec3 look = this.handle.lookDirection();
      double facing = Math.sqrt(look.x * look.x + look.z * look.z);
      return facing > 1.0e-3 ? new Vec3(look.x / facing, 0.0, look.z / facing) : new Vec3(0.0, 0.0, 1.0);
   }

   /** Stand by a target in the air: a body not flying stops; one with no belief
    *  about the target, or too little air below it, alights; otherwise it hovers
    *  where it is. */
   @Override
   public void standBy(UUID id, double radius) {
      if (this.handle.currentMode() != MoveMode.AIR) {
         this.stop();
         return;
      }
      Vec3 centre = this.mind.beliefAbout(id);
      if (centre == null) { this.alight(1.0F); return; }
      // With 4 blocks or less of air beneath the target, the body sets down rather than hovering.
      if (Wings.of(this.handle).airGapBelow(centre) <= 4.0) {
         this.alight(1.0F);
         return;
      }
      // Hold the body's own air.
      this.route.hover(this.handle.bodyPosition());
   }

   /** Drop the current route. */
   @Override
   public void unstick() {
      this.route.clear();
   }

   /** Ask the body to switch to its alternate move mode. */
   @Override
   public void changeMode() {
      this.handle.requestMoveMode(this.alternateMode());
   }

   /** Air for a body on the ground or in water, ground otherwise. */
   private MoveMode alternateMode() {
      return switch (this.handle.currentMode()) {
         // WATER maps to AIR, not GROUND, so a swimming body asks to take off.
         case GROUND, WATER -> MoveMode.AIR;
         default -> MoveMode.GROUND;
      };
   }

   /** Halt: end the approach, cancel the route unless it is landing, and reset
    *  gait, urgency and flee leg. */
   @Override
   public void stop() {
      this.mind.approach().reset();
      // A landing in progress is left running, so stop() never aborts a touchdown.
      if (!this.route.landing(this.handle)) this.route.clear();
      this.running = false;
      this.urgency = 1.0F;
      this.fleeLeg = FleeLeg.NONE;
   }

   @Override
   public boolean idle() {
      return this.route.idle();
   }

   /** One-shot: takes the route's failure, if any, and records whether it was
    *  certified. */
   @Override
   public boolean failed() {
      RouteFollower.Failure failure = this.route.takeFailure();
      // This is overwritten on every call, so a call that finds no failure resets it to false.
      this.lastFailureCertified = failure == RouteFollower.Failure.CERTIFIED;
      return failure != null;
   }

   /** {@code true} when the last failure read by {@link #failed()} was certified. */
   boolean lastFailureCertified() {
      return this.lastFailureCertified;
   }

   @Override
   public double remaining() {
      Vec3 at = this.handle.bodyPosition();
      double distance = this.route.distanceToEnd(at);
      // Only a live route answers.
      return this.route.hasRoute() ? distance : Double.NaN;
   }

   /** Whether a door is ahead on the route or in a cell under the body's footprint. */
   @Override
   public boolean doorAhead() {
      if (this.route.doorAhead()) return true;
      // Every cell the bottom of the body's box touches.
      AABB box = this.handle.bounds();
      // The epsilons keep a box edge lying exactly on a block boundary from pulling in the next
      // cell. For example, minX 0.0 and maxX 1.0 scan only x = 0, and feet resting at y = 64.0
      // scan cell 64.
      int y = Mth.floor(box.minY + 1.0e-3);
      int x1 = Mth.floor(box.maxX - 1.0e-3);
      int z1 = Mth.floor(box.maxZ - 1.0e-3);
      for (int x = Mth.floor(box.minX); x <= x1; x++) {
         for (int z = Mth.floor(box.minZ); z <= z1; z++) {
            if (this.handle.passDoor(new BlockPos(x, y, z)) != null) return true;
         }
      }
      return false;
   }
}

package net.lannefen.liberanimalium.chassis.component;

import com.mojang.logging.LogUtils;

import java.util.ArrayDeque;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.body.BodyPlans;
import net.lannefen.liberanimalium.body.grip.DrawnHips;
import net.lannefen.liberanimalium.body.grip.Grip;
import net.lannefen.liberanimalium.body.grip.GripGeometry;
import net.lannefen.liberanimalium.body.grip.GripHang;
import net.lannefen.liberanimalium.body.grip.GripReach;
import net.lannefen.liberanimalium.body.grip.GripRules;
import net.lannefen.liberanimalium.body.grip.GripSpec;
import net.lannefen.liberanimalium.body.grip.GripState;
import net.lannefen.liberanimalium.body.grip.Held;
import net.lannefen.liberanimalium.body.locomotion.WaterEngine;
import net.lannefen.liberanimalium.body.part.FaunaPartEntity;
import net.lannefen.liberanimalium.body.physics.PhysicsSheet;
import net.lannefen.liberanimalium.body.stats.FaunaStatSheet;
import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.config.WorldRules;
import net.lannefen.liberanimalium.interop.SubLevelGrip;
import net.lannefen.liberanimalium.interop.SubLevels;
import net.lannefen.liberanimalium.network.FaunaNetwork;
import net.lannefen.liberanimalium.network.GripDeckPayload;
import net.lannefen.liberanimalium.network.GripStancePayload;
import net.lannefen.liberanimalium.network.SyncQtePacket;
import net.lannefen.liberanimalium.qte.QteInput;
import net.lannefen.liberanimalium.qte.QteOutcome;
import net.lannefen.liberanimalium.qte.games.ArrowSequenceQte;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Quaterniond;
import org.joml.Quaternionf;
import org.joml.Quaternionfc;
import org.joml.Vector3f;
import org.slf4j.Logger;

/**
 * The grip: reaching for, holding, carrying and letting go of an entity or a sub-level structure.
 *
 * <p>The server decides what is reached for and held, and syncs the state, the held entity's id,
 * the pull and the load through tracked entity data; a held structure part is announced with a
 * {@link GripDeckPayload}. The client draws the held thing on the same hang, and an outline of
 * what a reach would take.
 *
 * <p>A held player plays an arrow-sequence escape game; winning sets it free.
 */
public class GripComponent implements IFaunaComponent {
    public static final String KEY_HELD = "FaunaGrip";
    public static final String KEY_PULL = "FaunaGripPull";

    private static final Logger LOGGER = LogUtils.getLogger();

    private FaunaBase body;

    /** The held entity. */
    @Nullable
    private Entity held;
    /** The held entity by UUID: kept across an unload, so the hold resumes when it returns. */
    @Nullable
    private UUID claim;
    /** Offset from the hold point to where the thing was gripped, body local; eased to zero
     *  while holding. */
    private Vec3 pull = Vec3.ZERO;
    /** The hanging spring the held thing swings on. */
    private final GripHang hang = new GripHang();
    /** The rider's grip key is down. */
    private boolean keyDown;
    /** Set by a command: the next reach runs without a rider steering; cleared once something
     *  is taken or the hold ends. */
    private boolean forced;
    /** The current hold came from a forced reach, so it lasts without a rider steering. */
    private boolean heldByForce;
    /** Taken by a command where the medium forbids gripping; kept until the medium allows it. */
    private boolean benchHold;
    /** The hip points of the last tick, for the reach sweep; null before the first. */
    @Nullable
    private Vec3[] lastHips;

    /** Smoothed share of the top speed, for how far the hold sweeps back. */
    private double speed;
    /** The body's attitude this tick and last, for interpolating the drawn hold. */
    private final Quaternionf tickTurn = new Quaternionf();
    private final Quaternionf tickTurnO = new Quaternionf();

    /** The hip stance as the client renderer drew it. */
    private final DrawnHips drawnHips = new DrawnHips();
    /** The stance offset last sent to the server, and the tick it was sent. */
    @Nullable
    private Vec3 sentStood;
    private int sentStoodTick = Integer.MIN_VALUE;
    /** The stance offset last reported by the client. */
    private Vec3 reportedStood = Vec3.ZERO;
    /** The game time of the last report, or never. */
    private long reportedStoodAt = Long.MIN_VALUE;

    /** The running escape game while a player is held; server only. */
    @Nullable
    private ArrowSequenceQte escape;
    /** The held player's queued escape inputs, oldest first; server only. */
    private final ArrayDeque<QteInput.Dir> struggle = new ArrayDeque<>();
    /** The player who last escaped, and the tick until which this body cannot take them again. */
    @Nullable
    private UUID escaped;
    private int escapedUntil;

    /** Client only: the entity a reach would take, for the outline. */
    @Nullable
    private Entity reachTarget;
    /** How strongly the outline shows, this tick and last. */
    private float weight;
    private float weightO;
    /** The last drawn box, relative to the body, so the outline can fade out after the hold
     *  ends. */
    @Nullable
    private Vec3 lastBoxCentre;
    @Nullable
    private Quaternionf lastBoxTurn;
    private double lastBoxHalfWidth;
    private double lastBoxHeight;
    /** The band height of the last drawn box; NaN before any. */
    private double lastBandMid = Double.NaN;

    /** The held sub-level structure, typed as Object so this class needs nothing of its
     *  provider. */
    @Nullable
    private Object deck;
    /** The gripped part of the structure, in its local space. */
    @Nullable
    private AABB deckPart;
    /** The joint tying the structure to the body; server only, while a structure is held. */
    @Nullable
    private SubLevelGrip.Joint joint;
    /** The structure's turn relative to the body's heading when it was taken. */
    private final Quaterniond deckTurn = new Quaterniond();
    /** The joint anchor last tick, to lead the target by the body's motion. */
    @Nullable
    private Vec3 lastAnchor;
    /** The held point's world position last tick, for its speed. */
    @Nullable
    private Vec3 lastMiddle;
    /** Smoothed force on the joint, from which the load is read. */
    private double deckForce;

    /** Client only: the structure and part a reach would take, for the outline. */
    @Nullable
    private Object reachDeck;
    @Nullable
    private AABB reachPart;

    @Override
    public void onAttach(FaunaBase host) {
        body = host;
    }

    public GripSpec spec() {
        return BodyPlans.grip(body.animSpeciesId());
    }

    public GripState state() {
        return GripState.of(body.getEntityData().get(FaunaBase.DATA_GRIP_STATE));
    }

    public static GripState stateOf(FaunaBase body) {
        return GripState.of(body.getEntityData().get(FaunaBase.DATA_GRIP_STATE));
    }

    @Nullable
    public Entity held() {
        return held;
    }

    public boolean holding() {
        return held != null || deck != null;
    }

    /** The structure the body is currently moving through, per thread; null outside
     *  {@link #moveThrough}. */
    private static final ThreadLocal<Object> PASSING = new ThreadLocal<>();

    /** Runs a move of the body while it holds a structure: the body is untracked from a held
     *  structure it stands on, and the structure is marked as passed through for the move. */
    public static void moveThrough(FaunaBase body, Runnable step) {
        GripComponent grip = body.grip();
        Object deck = grip == null ? null : grip.deck;
        if (deck == null) {
            step.run();
            return;
        }
        // The body is untracked only from the structure it holds. Standing on any other structure
        // is left alone.
        if (SubLevels.under(body) == deck) {
            SubLevels.untrack(body);
        }
        // The finally clears the marker even if the move throws, so a later move on this thread
        // never sees a stale structure.
        PASSING.set(deck);
        try {
            step.run();
        } finally {
            PASSING.remove();
        }
    }

    @Nullable
    public static Object passingThrough() {
        return PASSING.get();
    }

    /** Whether a held structure keeps the body aloft; always false. */
    public static boolean keepsAloft(FaunaBase body) {
        return false;
    }

    /**
     * The grip load, read from the synced channel so both sides see the same value: zero when
     * nothing is held, up to one at capacity.
     */
    public float load() {
        return body.getEntityData().get(FaunaBase.DATA_GRIP_LOAD);
    }

    /**
     * The rider's grip key: a press reaches with empty hands or lets go of what is held; letting
     * the key up while reaching stops the reach.
     */
    public void riderKey(boolean down) {
        if (!spec().grips()) return;
        if (down && !keyDown) {
            // On the ground the thing is set down; in the air it is dropped with the hang's
            // momentum.
            if (held != null || deck != null) release(body.onGround() ? Release.SET_DOWN : Release.DROP);
            else if (allowed(spec())) setState(GripState.REACHING);
        } else if (!down && keyDown && state() == GripState.REACHING) {
            setState(GripState.NONE);
        }
        keyDown = down;
    }

    /** End of tick, after the body has moved. */
    public void afterMove() {
        GripSpec spec = spec();
        if (!spec.grips()) return;

        if (body.level().isClientSide()) clientTick(spec);
        else serverTick(spec);
    }

    //#region Server

    private void serverTick(GripSpec spec) {
        double size = GripRules.size(body);
        Quaternionf attitude = tickAttitude();
        Vec3[] hips = GripReach.hips(spec, body.position(), body.getBbHeight() * 0.5, attitude, size);

        // A structure that is gone, or whose joint is: let go.
        if ((deck != null && (SubLevelGrip.removed(deck) || joint == null || !joint.valid()))) {
            release(Release.LET_GO);
        }

        // A held entity that is no longer held: the claim is kept only when it was unloaded
        // (not destroyed, not a player), so the hold resumes once it is back.
        if (held != null && !stillHeld(held)) {
            // Only a removal that does not destroy counts as an unload, and never for a player. A
            // killed or discarded entity, or a player who left, drops the claim, so the hold
            // cannot resume on it.
            boolean unloaded = held.isRemoved() && held.getRemovalReason() != null
                && !held.getRemovalReason().shouldDestroy() && !(held instanceof Player);
            // release() clears the claim, so it is read here and put back after the release.
            // Swapping these lines would lose the claim on every unload.
            UUID kept = unloaded ? claim : null;
            release(Release.LET_GO);
            claim = kept;
        }

        // A claimed entity loaded again: taken back if alive and in reach, the claim dropped
        // otherwise.
        if (held == null && claim != null && body.level() instanceof ServerLevel level) {
            Entity found = level.getEntity(claim);
            if (found != null) {
                double reach = spec.longestReach() * size + found.getBbHeight();
                // For example, a reach of 2 at size 1 on a found entity 1.8 tall, with a body 3
                // tall, allows a distance of 6.8.
                if (found.isAlive() && found.distanceTo(body) <= body.getBbHeight() + reach) {
                    link(found, false);
                } else {
                    claim = null;
                }
            }
        }

        GripState state = state();
        if (held == null && deck == null) {
            // Empty-handed: reach while the rider steers or a command forced it.
            if (state == GripState.REACHING) {
                if (allowed(spec) && (forced || body.steeredByRider())) {
                    // Sweep from last tick's hips to this tick's.
                    Vec3[] from = lastHips != null && lastHips.length == hips.length ? lastHips : hips;
                    // On the first tick, or when the hip count changed since last tick, the sweep
                    // starts from this tick's hips. It then covers only where the hips are now,
                    // not the path between two different hip sets.
                    AABB search = GripReach.sweep(spec, from, hips, size);
                    java.util.List<Entity> candidates = body.level().getEntities(body, search,
                        e -> fitsShape(e, spec, size));
                    Entity best = GripReach.choose(spec, candidates, from, hips, size, this::fitsWeight);
                    // The nearer reach wins, entity or structure.
                    double bestScore = best == null ? Double.MAX_VALUE
                        : GripReach.reach(spec, best.getBoundingBox(), from, hips, size);
                    DeckReach structure = reachDeck(spec, attitude, search, from, hips, size);
                    // Strictly less: on a tie the entity wins over the structure. The client
                    // outline uses the same rule, so it shows the same pick.
                    if (structure != null && structure.score() < bestScore) {
                        takeDeck(structure, spec, attitude, size);
                    } else if (best != null) take(best, spec, attitude, size);
                } else {
                    setState(GripState.NONE);
                }
            } else if (state == GripState.HOLDING) {
                setState(GripState.NONE);
            }
        } else {
            // Holding: let go when the medium forbids it (unless held by command) or nobody
            // steers; otherwise ease the pull in and carry what is held.
            if (allowed(spec)) benchHold = false;
            boolean steered = body.steeredByRider() || benchHold || heldByForce;
            // A bench hold ignores the medium until the medium allows gripping once. From then on,
            // the ordinary medium and steering rules apply.
            if ((!benchHold && !allowed(spec)) || !steered) {
                release(body.onGround() ? Release.SET_DOWN : Release.DROP);
            } else {
                double step = physics().pull() * size;
                double left = pull.length();
                // Each tick the pull shrinks by one step along its own direction. For example,
                // with a step of 0.1 and a pull of length 0.5 it is scaled by 0.4 / 0.5 to length
                // 0.4. Once within a step it snaps to zero, so the division never runs on a
                // remainder smaller than the step.
                Vec3 next = left <= step ? Vec3.ZERO : pull.scale((left - step) / left);
                // The synced pull is written only while it still moves. Once it reaches zero,
                // nothing more is set.
                if (!next.equals(pull)) {
                    pull = next;
                    body.getEntityData().set(FaunaBase.DATA_GRIP_PULL,
                        new Vector3f((float) pull.x, (float) pull.y, (float) pull.z));
                }
                if (held != null) {
                    place(spec, attitude, size);
                    if (held instanceof Player player) holdPlayer(player, spec, size);
                } else if (body.level() instanceof ServerLevel level) {
                    holdDeck(level, spec, attitude, size);
                }
            }
        }
        lastHips = hips;
    }

    private boolean stillHeld(Entity entity) {
        return !entity.isRemoved() && entity.isAlive() && entity.level() == body.level()
            && Grip.holderOf(entity) == body;
    }

    /** The shape check every pick uses, server and client alike, so the outline never shows
     *  something the body would not take. */
    private boolean fitsShape(Entity entity, GripSpec spec, double size) {
        if (entity == body || !entity.isAlive() || entity.isRemoved() || entity.isSpectator()) return false;
        if (!entity.isPickable() || entity instanceof FaunaPartEntity) return false;
        if (entity.getVehicle() == body || body.hasPassenger(entity) || entity.isVehicle()) return false;
        // Already held by something.
        if (Grip.held(entity)) return false;
        // A body that is holding something is not taken.
        if (entity instanceof FaunaBase other && other.grip() != null && other.grip().holding()) return false;
        if (entity instanceof Player player && (player.isCreative() || player.isSpectator())) return false;
        // Recently escaped from this body.
        if (entity.getUUID().equals(escaped) && body.tickCount < escapedUntil) return false;
        return entity.getBbWidth() <= spec.span() * size;
    }

    /** The weight check: within capacity and grabbable. The server also refuses invulnerable
     *  entities, and players without PvP. */
    private boolean fitsWeight(Entity entity) {
        if (GripRules.ungrabbable(entity)) return false;
        // Players only where the world rules allow it.
        if (entity instanceof Player && !WorldRules.mayGrabPlayers()) return false;
        // The client skips these two checks, so its outline can show an entity the server then
        // refuses.
        if (!body.level().isClientSide()) {
            if (entity.isInvulnerable()) return false;
            if (entity instanceof Player && (body.getServer() == null || !body.getServer().isPvpAllowed()))
                return false;
        }
        double capacity = GripRules.capacity(body);
        // A capacity of zero refuses everything, even massless entities.
        return capacity > 0 && GripRules.mass(entity) <= capacity;
    }

    private void take(Entity entity, GripSpec spec, Quaternionfc attitude, double size) {
        // A perched pet leaves its perch first.
        if (entity instanceof FaunaBase pet && pet.perched()) pet.leavePerch();
        // A passenger is dismounted.
        if (entity.isPassenger()) entity.stopRiding();

        // The pull starts where the thing is, clamped to the longest reach.
        Vec3 hold = GripGeometry.worldPoint(
            body.position(), body.getBbHeight() * 0.5, attitude, spec.hold().scale(size));
        Vec3 offset = GripGeometry.toBody(attitude, gripPoint(entity, spec).subtract(hold));
        double most = spec.longestReach() * size;
        // The pull is clamped to the longest reach. For example, a reach of 2 at size 1.5 gives 3,
        // so an offset of length 5 is scaled by 0.6.
        if (offset.length() > most) offset = offset.scale(most / offset.length());
        pull = offset;
        body.getEntityData().set(FaunaBase.DATA_GRIP_PULL, new Vector3f((float) pull.x, (float) pull.y, (float) pull.z));
        link(entity, true);
    }

    /** Ties the entity to this body: marks it held, syncs it and the load, and starts the
     *  escape game for a player. */
    private void link(Entity entity, boolean fresh) {
        held = entity;
        claim = entity.getUUID();
        // A forced reach is spent by the take. The hold remembers it in heldByForce, so it lasts
        // without a rider even after forced is cleared.
        heldByForce = forced;
        forced = false;
        mark(entity);
        GripSpec spec = spec();
        Quaternionf attitude = tickAttitude();
        // The hang starts from where the entity is now. Without this, the first place() would
        // swing it from a stale grip point.
        startHang(gripPoint(entity, spec), hips(spec, attitude, GripRules.size(body)), attitude);
        body.getEntityData().set(FaunaBase.DATA_GRIP_HELD, entity.getId());
        double capacity = GripRules.capacity(body);
        // For example, mass 30 against capacity 60 gives a load of 0.5, and mass 90 is clamped to
        // 1. A capacity of zero or less gives a load of 0.
        setLoad(capacity > 0 ? (float) Math.min(1.0, GripRules.mass(entity) / capacity) : 0.0F);
        setState(GripState.HOLDING);
        if (entity instanceof ServerPlayer player) beginEscape(player);
    }

    /**
     * The length of the arrow row a held player must clear: longer for heavier weight classes
     * and bigger bodies, never under three.
     */
    public int escapeRow() {
        int heavier = GripRules.weightClass(body).ordinal();
        double row = (3 + 2 * heavier) * GripRules.size(body);
        // For example, weight class ordinal 2 at size 1.5 gives (3 + 4) × 1.5 = 10.5, which rounds
        // to 11. Ordinal 0 at size 0.3 gives 0.9, which rounds to 1 and is raised to 3.
        return Math.max(3, (int) Math.round(row));
    }

    /** Starts the escape game and sends it to the held player. */
    private void beginEscape(ServerPlayer player) {
        escape = new ArrowSequenceQte(escapeRow());
        escape.start(body.getRandom());
        struggle.clear();
        FaunaNetwork.sendToPlayer(new SyncQtePacket(body.getId(), true, escape.renderState()), player);
    }

    private void endEscape(@Nullable Entity entity) {
        if (escape == null) return;
        escape = null;
        struggle.clear();
        if (entity instanceof ServerPlayer player)
            FaunaNetwork.sendToPlayer(new SyncQtePacket(body.getId(), false, null), player);
    }

    /**
     * An escape input from the held player: queued, at most eight deep, and spent on the next
     * tick. Ignored from anyone else or without a running game.
     */
    public void struggle(Player player, QteInput.Dir dir) {
        // The compare is by reference, so only the very entity held can struggle. At most eight
        // inputs are queued between ticks; more are dropped.
        if (held != player || escape == null || struggle.size() >= 8) return;
        struggle.add(dir);
    }

    /** Lets go of a player pulled too far from its pin, and runs the escape game. */
    private void holdPlayer(Player player, GripSpec spec, double size) {
        Held.Pin pin = ((Held) player).liberanimalium$pin();
        // The slack grows with the grippers' speed. For example, reach 2 at size 1.5, plus 2, plus
        // a carrier speed of 0.5 × 6 gives 8 blocks. A pin not yet placed is never checked.
        double slack = spec.longestReach() * size + 2.0 + hang.carrier().length() * 6.0;
        if (pin.placed && player.position().distanceTo(new Vec3(pin.x, pin.y, pin.z)) > slack) {
            release(Release.LET_GO);
            return;
        }
        if (escape == null || !(player instanceof ServerPlayer served)) return;
        boolean changed = !struggle.isEmpty();
        // Spend the queued presses while the game runs; with none, tick it once without input.
        QteOutcome outcome = QteOutcome.RUNNING;
        // Presses are spent oldest first until the game stops running. Any left in the queue after
        // a win are cleared by the release.
        while (!struggle.isEmpty() && outcome == QteOutcome.RUNNING)
            outcome = escape.tick(ArrowSequenceQte.press(struggle.poll()));
        // Whenever the game still runs after the presses, including when none were queued, it is
        // ticked once more without input.
        if (outcome == QteOutcome.RUNNING) outcome = escape.tick(QteInput.NONE);
        if (outcome == QteOutcome.WON) {
            escaped = player.getUUID();
            // The taken player cannot be taken again by this body for 60 ticks of its own tick
            // count, three seconds at 20 ticks per second.
            escapedUntil = body.tickCount + 60;
            release(body.onGround() ? Release.SET_DOWN : Release.DROP);
        } else if (changed || escape.renderState().get(2) < 20) {
            FaunaNetwork.sendToPlayer(new SyncQtePacket(body.getId(), true, escape.renderState()), served);
        }
    }

    /** Steps the hang and pins the held entity to where it hangs. */
    private void place(GripSpec spec, Quaternionfc attitude, double size) {
        Entity entity = held;
        if (entity == null) return;
        Rest r = rest(spec, attitude, size);
        PhysicsSheet.Grip physics = physics();
        Quaternionf swept = r.swept();
        Vec3 hips = r.hips();
        Vec3 carry = r.carry();
        Vec3 rest = r.point();

        // Down for the hang: along the carry offset, or straight down without one.
        Vector3f down = attitude.transform(carry.lengthSqr() > 1.0e-8
            ? new Vector3f((float) carry.x, (float) carry.y, (float) -carry.z).normalize()
            : new Vector3f(0f, -1f, 0f));
        // The carry offset is normalised only above a squared length of 1e-8. A zero offset cannot
        // be normalised to a direction, so the hang falls back to straight down.
        hang.step(hips, rest, swept, down,
            attitude.transform(new Vector3f(1f, 0f, 0f)), physics, spec);
        // The old attitude must be copied before the new one is set. drawn() slerps from tickTurnO
        // to tickTurn.
        tickTurnO.set(tickTurn);
        tickTurn.set(attitude);

        // The drawn stance's answer shifts the grip point.
        Vec3 grip = hang.pivot(1f);
        if (drawnHips.seen()) grip = grip.add(
            GripGeometry.worldDirection(attitude, drawnHips.answered()));
        GripGeometry.Placement p = outOfTheGround(entity, grip, hang.turn(1f), spec);
        Held.Pin pin = ((Held) entity).liberanimalium$pin();
        Vec3 at = p.boxOrigin();
        // Keep the previous pin for interpolation; a fresh pin starts where it is placed.
        if (pin.placed) {
            pin.xO = pin.x;
            pin.yO = pin.y;
            pin.zO = pin.z;
            pin.yawO = pin.yaw;
        } else {
            pin.xO = at.x;
            pin.yO = at.y;
            pin.zO = at.z;
            pin.yawO = body.yBodyRot;
        }
        pin.x = at.x;
        pin.y = at.y;
        pin.z = at.z;
        pin.yaw = body.yBodyRot;
        // The hang's velocity goes onto the pin.
        Vec3 velocity = hang.velocity();
        pin.vx = velocity.x;
        pin.vy = velocity.y;
        pin.vz = velocity.z;
        pin.placed = true;
        Grip.pin(entity);
    }

    //#endregion

    //#region Client

    private void clientTick(GripSpec spec) {
        // The held entity comes from the synced id.
        int id = body.getEntityData().get(FaunaBase.DATA_GRIP_HELD);
        // A held entity whose synced id changed, or that was removed, is let go before any new one
        // is looked up.
        if (held != null && (held.getId() != id || held.isRemoved())) {
            // Changed or removed: let go, keeping its momentum.
            unmark(held);
            Grip.thrown(held, PhysicsSheet.of(body).grip().thrownDrag());
            held = null;
        }
        if (held == null && id >= 0) {
            Entity found = body.level().getEntity(id);
            if (found != null) {
                held = found;
                mark(found);
                Quaternionf attitude = tickAttitude();
                startHang(gripPoint(found, spec), hips(spec, attitude, GripRules.size(body)), attitude);
                Vector3f synced = body.getEntityData().get(FaunaBase.DATA_GRIP_PULL);
                pull = new Vec3(synced.x, synced.y, synced.z);
            }
        }
        // The pull is read every tick.
        Vector3f synced = body.getEntityData().get(FaunaBase.DATA_GRIP_PULL);
        // The synced pull replaces the local one every tick. The client never eases it itself.
        pull = new Vec3(synced.x, synced.y, synced.z);

        double size = GripRules.size(body);
        Quaternionf attitude = tickAttitude();
        GripState state = state();
        reachTarget = null;
        reachDeck = null;
        reachPart = null;
        drawnHips.settle(body.tickCount);
        // The held structure is looked up from the part the server announced.
        if (state == GripState.NONE) deckPart = null;
        // The structure is looked up each tick at the announced part's centre. It is null once the
        // part is cleared or no structure is there.
        deck = deckPart == null ? null : SubLevels.at(body.level(), deckPart.getCenter());
        if (held != null) place(spec, attitude, size);
        else if (deck != null) {
            // The local rider's body is tethered to the structure here too.
            if (body.isControlledByLocalInstance()) tether(spec, rest(spec, attitude, size).point(), size);
        }
        else if (state == GripState.REACHING) {
            // What a reach would take, for the outline.
            Vec3[] hips = GripReach.hips(spec, body.position(), body.getBbHeight() * 0.5, attitude, size);
            // The client sweeps only this tick's hips, with no sweep from the last tick.
            AABB search = GripReach.sweep(spec, hips, hips, size);
            java.util.List<Entity> candidates = body.level().getEntities(body, search,
                e -> fitsShape(e, spec, size));
            reachTarget = GripReach.choose(spec, candidates, hips, hips, size, this::fitsWeight);
            double bestScore = reachTarget == null ? Double.MAX_VALUE
                : GripReach.reach(spec, reachTarget.getBoundingBox(), hips, hips, size);
            DeckReach structure = reachDeck(spec, attitude, search, hips, hips, size);
            if (structure != null && structure.score() < bestScore) {
                reachTarget = null;
                reachDeck = structure.sub();
                reachPart = structure.part();
            }
        }

        // Fade the outline in or out.
        weightO = weight;
        boolean wanted = held != null || reachTarget != null || deck != null || reachDeck != null;
        // The outline weight moves at most 0.2 per tick, so a full fade in or out takes five
        // ticks.
        weight += Mth.clamp((wanted ? 1.0F : 0.0F) - weight, -0.2F, 0.2F);
    }

    //#endregion

    //#region Structures

    /** A structure part a reach could take, and how near it is. */
    private record DeckReach(Object sub, double score, AABB part) {
    }

    /** Where the hold rests this tick: the hips, the swept-back turn, the carry offset and the
     *  rest point. */
    private record Rest(Vec3 hips, Quaternionf swept, Vec3 carry, Vec3 point) {
    }

    /** Where the hold rests this tick, swept back by speed and tucked by tilt. */
    private Rest rest(GripSpec spec, Quaternionfc attitude, double size) {
        // Speed is eased a quarter of the way per tick. From 0 toward a share of 1 it reads 0.25,
        // then 0.4375, then 0.578.
        speed += (speedShare() - speed) * 0.25;
        PhysicsSheet.Grip physics = physics();
        Quaternionf swept = GripGeometry.sweptBack(attitude, GripGeometry.back(attitude, speed, physics, spec.back()),
            new Quaternionf());
        Vec3 hips = hips(spec, attitude, size);
        Vec3 carry = spec.hold().subtract(spec.middle()).scale(size).add(pull);
        // The carry is shortened by tilt. For example, a tuck of 0.4 at full tilt carries the hold
        // at 0.6 of its length; upright it is unchanged.
        Vec3 point = hips.add(GripGeometry.worldDirection(swept, carry).scale(1.0 - physics.tuck() * tilted(attitude)));
        return new Rest(hips, swept, carry, point);
    }

    /** The structure a reach would take; none. */
    @Nullable
    private DeckReach reachDeck(GripSpec spec, Quaternionfc attitude, AABB search, Vec3[] from, Vec3[] to, double size) {
        return null;
    }

    /** The gripped point of a part, in the structure's local space, at the band's height. */
    private Vec3 heldPoint(AABB part) {
        // For example, a part spanning y 2 to 4 with a band height of 0.25 is gripped at y 2.5,
        // centred in x and z.
        return new Vec3((part.minX + part.maxX) * 0.5,
            part.minY + part.getYsize() * spec().bandMid(),
            (part.minZ + part.maxZ) * 0.5);
    }

    /** Takes a structure: sets the pull, joins the structure to the body at the rest point and
     *  announces the held part. */
    private void takeDeck(DeckReach found, GripSpec spec, Quaternionf attitude, double size) {
        if (!(body.level() instanceof ServerLevel level)) return;
        Vec3 middle = SubLevelGrip.toWorld(found.sub(), heldPoint(found.part()), 1f);
        if (middle == null) return;

        Vec3 hold = GripGeometry.worldPoint(
            body.position(), body.getBbHeight() * 0.5, attitude, spec.hold().scale(size));
        Vec3 offset = GripGeometry.toBody(attitude, middle.subtract(hold));
        double most = spec.longestReach() * size;
        if (offset.length() > most) offset = offset.scale(most / offset.length());
        pull = offset;

        Quaterniond heading = heading();
        Quaterniond turn = SubLevelGrip.turn(found.sub(), 1f);
        // The stored turn is heading⁻¹ × turn, so that heading × deckTurn gives the structure's
        // turn back. holdDeck applies it to the current heading, keeping the structure turned with
        // the body.
        deckTurn.set(heading).conjugate().mul(turn);
        Vec3 anchor = rest(spec, attitude, size).point();
        SubLevelGrip.Joint made = SubLevelGrip.join(level, found.sub(), anchor, turn,
            heldPoint(found.part()), new Quaterniond());
        if (made == null) return;
        // Spring drives for position and turn, their force limited by the lift.
        double lift = liftForce(level);
        // These stiffness and damping values, 400 and 28, also drive the load estimate in
        // holdDeck. Changing one set without the other makes the load wrong.
        made.drive(400.0, 28.0, lift * 1.5, 100.0, 14.0, lift * 1.0);
        body.getEntityData().set(FaunaBase.DATA_GRIP_PULL, new Vector3f((float) pull.x, (float) pull.y, (float) pull.z));
        joint = made;
        deck = found.sub();
        deckPart = found.part();
        // These are cleared so the first held tick leads by nothing and reads no speed from the
        // previous hold.
        lastAnchor = null;
        lastMiddle = null;
        deckForce = 0;
        heldByForce = forced;
        forced = false;
        setState(GripState.HOLDING);
        tellDeck(deckPart);
        LOGGER.debug("[Grip] {} takes a structure of mass {} at {}", body.getName().getString(),
            SubLevelGrip.mass(deck), middle);
    }

    /** Moves the joint's target to the rest point, led by the body's motion, and reads the
     *  load from the force the spring needs to hold the structure there. */
    private void holdDeck(ServerLevel level, GripSpec spec, Quaternionf attitude, double size) {
        if (joint == null || deck == null || deckPart == null) return;
        Vec3 anchor = rest(spec, attitude, size).point();
        // Lead the target by the anchor's motion since last tick.
        Vec3 moved = lastAnchor == null ? Vec3.ZERO : anchor.subtract(lastAnchor);
        lastAnchor = anchor;
        // The target runs ahead of the anchor by 1.4 times its last-tick motion. For example, an
        // anchor moving 0.5 per tick puts the target 0.7 ahead.
        Vec3 lead = moved.scale(1.4);
        Vec3 target = anchor.add(lead);
        // The body's heading, then the structure's turn relative to it.
        joint.frame(target, heading().mul(deckTurn));
        SubLevelGrip.wake(level, deck);
        double lift = liftForce(level);
        // The force the spring needs at the held point, capped and smoothed.
        Vec3 middle = SubLevelGrip.toWorld(deck, heldPoint(deckPart), 1f);
        if (middle != null) {
            // A per-tick change becomes per second at 20 ticks per second.
            Vec3 speed = lastMiddle == null ? Vec3.ZERO : middle.subtract(lastMiddle).scale(20.0);
            // This is the spring force per unit mass with the same 400 and 28 as the position
            // drive, pulling toward the target and damped by the point's speed.
            Vec3 pulled = target.subtract(middle).scale(400.0).subtract(speed.scale(28.0));
            // The force is capped at the drive's own limit, 1.5 times the lift. Because the load
            // is clamped to 1, it saturates once the force reaches the lift.
            double force = Math.min(lift * 1.5, SubLevelGrip.mass(deck) * pulled.length());
            deckForce += (force - deckForce) * 0.2;
        }
        lastMiddle = middle;
        // With no lift at all, any held structure counts as full load.
        double load = lift > 0 ? Math.min(1d, deckForce / lift) : 1d;
        // The load is rounded to steps of 0.05; for example, 0.37 becomes 0.35. setLoad
        // recalculates stats only on a change, so small jitter does not trigger a recalculation
        // every tick.
        setLoad(Math.round(load / 0.05f) * 0.05f);
        // The part is announced again now and then, for clients that started tracking later.
        if (body.tickCount % 20 == 0) tellDeck(deckPart);

        if (body.isControlledByLocalInstance()) tether(spec, anchor, size);
    }

    /** Pulls the body back toward a held structure that has drifted past the reach; lets go
     *  when it is far past. */
    private void tether(GripSpec spec, Vec3 anchor, double size) {
        Vec3 middle = deck != null && deckPart != null
            ? SubLevelGrip.toWorld(deck, heldPoint(deckPart), 1f) : null;
        if (middle == null) return;
        Vec3 gap = middle.subtract(anchor);
        double apart = gap.length();
        // For example, reach 2 at size 1 gives a slack of 3. At 5 blocks apart the body is moved 2
        // toward the held point. Beyond 9, the server lets go.
        double slack = spec.longestReach() * size + 1.0;
        if (apart <= slack) return;
        // Far past the slack: the server lets go.
        if (apart > slack + 6.0) {
            if (!body.level().isClientSide()) release(Release.LET_GO);
            return;
        }
        // apart is above slack, which is at least 1 at any size of zero or more, so this division
        // is not by zero.
        Vec3 toward = gap.scale(1.0 / apart);
        body.setPos(body.position().add(toward.scale(apart - slack)));
        // Cancel the velocity away from the structure.
        Vec3 velocity = body.getDeltaMovement();
        double away = velocity.dot(toward);
        // toward points at the structure, so a negative dot is motion away from it. Only that part
        // is removed; motion toward it is kept.
        if (away < 0.0) body.setDeltaMovement(velocity.subtract(toward.scale(away)));
    }

    /** The force the body can lift with: its capacity over a unit structure's mass, times
     *  gravity. */
    private double liftForce(ServerLevel level) {
        return GripRules.capacity(body) / GripRules.structureMass(1.0) * SubLevelGrip.gravity(level);
    }

    /** The body's yaw as a turn. */
    private Quaterniond heading() {
        return new Quaterniond(GripGeometry.yawOnly(body.yBodyRot, new Quaternionf()));
    }

    /** Tells tracking clients which part is held, or null for none. */
    private void tellDeck(@Nullable AABB part) {
        FaunaNetwork.sendToClientsTracking(new GripDeckPayload(body.getId(), part), body);
    }

    /** Client: the part the server announced, or null when nothing is held any more. */
    public void acceptDeck(@Nullable AABB part) {
        deckPart = part;
        if (part == null) deck = null;
    }

    /** A structure part as a drawing box, its turn the quarter turn of the structure that best
     *  faces the body's right; null while the structure is gone. */
    @Nullable
    private GripGeometry.Box deckBox(Object sub, AABB part, float partial) {
        Vec3 centre = SubLevelGrip.toWorld(sub, part.getCenter(), partial);
        if (centre == null) return null;
        Quaterniond turn = SubLevelGrip.turn(sub, partial);
        float yaw = Mth.rotLerp(partial, body.yBodyRotO, body.yBodyRot);
        Vector3f right = GripGeometry.yawOnly(yaw, new Quaternionf()).transform(new Vector3f(1f, 0f, 0f));
        Quaternionf best = null;
        int bestQuarter = 0;
        float bestDot = -2f;
        for (int quarter = 0; quarter < 4; quarter++) {
            // The structure's turn is tried at each quarter turn about y. The one whose x axis
            // lies closest to the body's right is kept, so the box never shows flipped.
            Quaternionf q = new Quaternionf(turn).rotateY(quarter * (float) (Math.PI / 2));
            float dot = q.transform(new Vector3f(1f, 0f, 0f)).dot(right);
            if (dot > bestDot) {
                bestDot = dot;
                best = q;
                bestQuarter = quarter;
            }
        }
        double scale = SubLevelGrip.scale(sub);
        // An odd quarter turn swaps the part's x and z, so the width across comes from z.
        double across = bestQuarter % 2 == 0 ? part.getXsize() : part.getZsize();
        return new GripGeometry.Box(centre, best, across * 0.5 * scale, part.getYsize() * scale);
    }

    //#endregion

    /** Where the thing is gripped: its box centre, moved to the band's height. */
    private static Vec3 gripPoint(Entity entity, GripSpec spec) {
        // A band height of 0.5 grips the box centre. For example, 0.8 on an entity 2 tall grips
        // 0.6 above the centre.
        return entity.getBoundingBox().getCenter().add(0, (spec.bandMid(entity) - 0.5) * entity.getBbHeight(), 0);
    }

    /** Starts the hang from the grip and hip points. */
    private void startHang(Vec3 grip, Vec3 hips, Quaternionfc attitude) {
        hang.start(grip, hips);
        tickTurn.set(attitude);
        tickTurnO.set(attitude);
    }

    /** The hips in world space, shifted by the drawn stance, or else by the reported one. */
    private Vec3 hips(GripSpec spec, Quaternionfc attitude, double size) {
        Vec3 stood = drawnHips.seen() ? drawnHips.stood(1f) : reportedStood();
        return GripGeometry.worldPoint(
            body.position(), body.getBbHeight() * 0.5, attitude, spec.middle().scale(size).add(stood));
    }

    /**
     * The placement, lifted out of the blocks below the box when they bury less than half of
     * its height.
     */
    private static GripGeometry.Placement outOfTheGround(Entity entity, Vec3 pivot, Quaternionf turn, GripSpec spec) {
        GripGeometry.Placement p = GripGeometry.hang(pivot, turn, entity.getBbHeight(), spec.bandMid(entity));
        AABB box = entity.getDimensions(entity.getPose()).makeBoundingBox(p.boxOrigin());
        // The highest block top inside the box.
        double top = box.minY;
        for (VoxelShape shape : entity.level().getBlockCollisions(entity, box))
            if (!shape.isEmpty()) top = Math.max(top, shape.max(Direction.Axis.Y));
        double lift = top - box.minY;
        // A lift under 1e-4 is too small to move the placement. Blocks burying more than half the
        // height are left as they are rather than lifting the box out.
        if (lift <= 1.0e-4 || lift > box.getYsize() * 0.5) return p;
        return GripGeometry.hang(pivot.add(0, lift, 0), turn, entity.getBbHeight(), spec.bandMid(entity));
    }

    /** The reported stance while it is at most 40 ticks old, zero otherwise. */
    private Vec3 reportedStood() {
        // A report counts for 40 ticks of game time, two seconds. reportedStoodAt starts at
        // Long.MIN_VALUE, and that subtraction overflows to a negative value, so the
        // never-reported case also passes the check; reportedStood is still zero then.
        return body.level().getGameTime() - reportedStoodAt <= 40L ? reportedStood : Vec3.ZERO;
    }

    /** Client: sends the drawn stance to the server, if this client is the body's reporter, at
     *  most every 5 ticks and only when it moved. */
    public void reportStance(int localId) {
        if (body.partReporter() != localId || !drawnHips.seen()) return;
        // Reports are sent at most every five ticks, and only once the stance has moved more than
        // 0.05 since the last one sent.
        if ((long) body.tickCount - sentStoodTick < 5) return;
        Vec3 stood = drawnHips.stood(1f);
        if (sentStood != null && stood.distanceTo(sentStood) <= 0.05) return;
        sentStood = stood;
        sentStoodTick = body.tickCount;
        FaunaNetwork.sendToServer(new net.lannefen.liberanimalium.network.GripStancePayload(body.getId(), stood));
    }

    /** Server: a stance from the body's reporter; ignored from anyone else, or when not finite
     *  or beyond the longest reach. */
    public void acceptStance(int senderId, Vec3 offset) {
        if (senderId != body.partReporter()) return;
        if (!Double.isFinite(offset.x) || !Double.isFinite(offset.y) || !Double.isFinite(offset.z)) return;
        // The offset is bounded by the same reach the take clamps to, so a report cannot move the
        // hips further than a hold can reach.
        if (offset.length() > spec().longestReach() * GripRules.size(body)) return;
        reportedStood = offset;
        reportedStoodAt = body.level().getGameTime();
    }

    private PhysicsSheet.Grip physics() {
        return PhysicsSheet.of(body).grip().laden(load());
    }

    private boolean allowed(GripSpec spec) {
        GripSpec.Medium medium = body.isFlying() ? GripSpec.Medium.AIR
            : body.isAquatic() ? GripSpec.Medium.WATER : GripSpec.Medium.GROUND;
        return spec.media().contains(medium);
    }

    private double speedShare() {
        double top;
        if (body.isAquatic()) {
            FaunaStatSheet stats = body.getStatSheet();
            top = stats == null ? 0.0 : WaterEngine.topSpeed(body, stats);
        } else {
            var flying = body.getAttribute(Attributes.FLYING_SPEED);
            top = flying == null ? 0.0 : flying.getValue();
        }
        // The negated compare also turns a NaN top speed into a share of 0.
        if (!(top > 1.0e-3)) return 0.0;
        return body.position().subtract(body.xo, body.yo, body.zo).length() / top;
    }

    /** Per render frame: notes the drawn stance and the torso turn that brought it. */
    public void noteDrawnHips(double time, Vec3 offset, Vec3 at, Quaternionfc turn, Quaternionfc torso) {
        drawnHips.note(time, body.tickCount, offset, at, turn, torso);
    }

    /** The torso's turn as the drawn stance brought it, or null without a drawn stance. */
    @Nullable
    public Quaternionf stoodTorso(float partial) {
        return drawnHips.seen() ? drawnHips.stoodTorso(partial) : null;
    }

    /** How far the body's up axis is tilted: zero upright, one once its height has dropped to
     *  half. */
    private static double tilted(Quaternionfc attitude) {
        double up = attitude.transform(new Vector3f(0f, 1f, 0f)).y;
        // For example, an up axis whose y is 0.75 is tilted 0.5, and y 0.5 or lower is tilted 1.
        return Mth.clamp((1.0 - up) / 0.5, 0.0, 1.0);
    }

    /** The attitude the hold is carried by this tick: yaw, pitch and roll in a three-dimensional
     *  medium, the yaw alone otherwise. */
    private Quaternionf tickAttitude() {
        FaunaFlightRotationComponent rotation = body.componentRegistry.get(FaunaFlightRotationComponent.class);
        if (rotation == null || !body.inThreeDMedium()) return GripGeometry.yawOnly(body.yBodyRot, new Quaternionf());
        // The client uses the render orientation while rolling.
        if (body.level().isClientSide() && rotation.isRolling())
            return rotation.getRenderOrientation(1f);
        return GripGeometry.attitude(body.yBodyRot, body.getXRot(), rotation.getRoll(), new Quaternionf());
    }

    //#region Lifecycle

    /** How a hold ends. */
    public enum Release {
        /** Let go with the hang's momentum, flung. */
        DROP,
        /** Set down without momentum, not below the body. */
        SET_DOWN,
        /** Let go, nothing more. */
        LET_GO
    }

    public void release(Release how) {
        // Let go of a structure.
        if (deck != null || joint != null) {
            // The structure is let go first, and clients are told no part is held. This runs even
            // when no entity is held.
            if (joint != null) joint.remove();
            joint = null;
            deck = null;
            deckPart = null;
            lastAnchor = null;
            tellDeck(null);
        }
        Entity entity = held;
        // The escape must end while the entity is still known, so the held player is told the game
        // stopped.
        endEscape(entity);
        held = null;
        claim = null;
        forced = false;
        heldByForce = false;
        benchHold = false;
        pull = Vec3.ZERO;
        body.getEntityData().set(FaunaBase.DATA_GRIP_PULL, new Vector3f());
        body.getEntityData().set(FaunaBase.DATA_GRIP_HELD, -1);
        setLoad(0f);
        setState(GripState.NONE);
        if (entity == null) return;

        unmark(entity);
        // Fall distance is reset, so the fall after letting go is counted from here.
        entity.fallDistance = 0.0F;
        if (how == Release.DROP) {
            // Thrown with the hang's velocity, its swing relative to the grippers scaled by
            // the fling.
            Vec3 swing = hang.velocity().subtract(hang.carrier());
            // The hang's velocity plus its swing relative to the carrier, scaled by fling minus
            // one. A fling of 1 throws at the hang's velocity; a fling of 2 doubles the swing.
            Vec3 thrown = hang.velocity().add(swing.scale(PhysicsSheet.of(body).grip().fling() - 1.0));
            entity.setDeltaMovement(thrown);
            entity.hurtMarked = true;
            Grip.thrown(entity, PhysicsSheet.of(body).grip().thrownDrag());
            LOGGER.debug("[Grip] {} lets go of {}: thrown at {}, the grippers moving at {}",
                body.getName().getString(), entity.getName().getString(), thrown, hang.carrier());
        } else if (how == Release.SET_DOWN) {
            // Stopped, and raised to the body's height if below it.
            entity.setDeltaMovement(Vec3.ZERO);
            // The entity is raised only if it is below the body, and never lowered.
            entity.teleportTo(entity.getX(), Math.max(entity.getY(), body.getY()), entity.getZ());
            entity.hurtMarked = true;
        }
    }

    /**
     * The body left the world. The client just lets go; the server lets go of a structure,
     * drops a held entity when destroyed, and keeps the claim on an unload.
     */
    public void bodyRemoved(boolean destroyed) {
        if (body.level().isClientSide()) {
            if (held != null) unmark(held);
            held = null;
            deck = null;
            deckPart = null;
            return;
        }
        if (deck != null) release(Release.LET_GO);
        if (held == null) return;
        if (destroyed) {
            release(Release.DROP);
        } else {
            // The claim is kept across the unmark, so the hold resumes when the body loads again
            // and the UUID is saved.
            UUID kept = claim;
            endEscape(held);
            unmark(held);
            held = null;
            claim = kept;
        }
    }

    private void mark(Entity entity) {
        Held h = (Held) entity;
        h.liberanimalium$pin().placed = false;
        h.liberanimalium$setHolder(body);
        entity.noPhysics = true;
    }

    private void unmark(Entity entity) {
        Held h = (Held) entity;
        // The holder is cleared only if it is still this body, so a later holder keeps its mark.
        if (h.liberanimalium$holder() == body) h.liberanimalium$setHolder(null);
        h.liberanimalium$pin().placed = false;
        // A spectator keeps noPhysics on.
        if (!entity.isSpectator()) entity.noPhysics = false;
        entity.setOnGround(false);
    }

    private void setState(GripState state) {
        body.getEntityData().set(FaunaBase.DATA_GRIP_STATE, (byte) state.ordinal());
    }

    /** Sets the synced load and recalculates the stats, only when it changes. */
    private void setLoad(float load) {
        // This is an exact float compare. Loads that change by tiny amounts would recalculate
        // stats on every tick.
        if (load() == load) return;
        body.getEntityData().set(FaunaBase.DATA_GRIP_LOAD, load);
        body.recalculateStats();
    }

    /**
     * Command: without {@code anyway}, reach so that the next fitting thing in reach is taken;
     * with it, take the nearest fitting entity within 8 blocks now. Returns a message.
     */
    public String force(boolean anyway) {
        GripSpec spec = spec();
        if (!spec.grips()) return "has no grip block";
        if (held != null) return "already holds " + held.getName().getString();
        if (deck != null) return "already holds a structure";
        if (!anyway) {
            forced = true;
            setState(GripState.REACHING);
            return "reaches: the next creature in reach is taken";
        }
        double size = GripRules.size(body);
        Entity best = null;
        double nearest = Double.MAX_VALUE;
        // The search box is the body's box grown by 8 blocks on every side. The nearest entity is
        // measured between the positions of the two entities.
        for (Entity e : body.level().getEntities(body, body.getBoundingBox().inflate(8.0),
            e -> fitsShape(e, spec, size) && fitsWeight(e))) {
            double d = e.distanceToSqr(body);
            if (d < nearest) {
                nearest = d;
                best = e;
            }
        }
        if (best == null) {
            StringBuilder why = new StringBuilder(String.format(Locale.ROOT,
                "finds nothing it can lift within %d blocks (size %.2f, lifts %.0f)",
                8, size, GripRules.capacity(body)));
            // Every entity in range and the test that refused it.
            for (Entity e : body.level().getEntities(body, body.getBoundingBox().inflate(8.0), e -> true)) {
                // "?" means both checks pass.
                String refused = !fitsShape(e, spec, size) ? "shape"
                    : !fitsWeight(e) ? String.format(Locale.ROOT, "weight %.0f", GripRules.mass(e))
                    : "?";
                why.append("; ").append(e.getName().getString()).append(": ").append(refused);
            }
            return why.toString();
        }
        // The take happens first; the bench flag is then set from the medium, so a take where
        // gripping is allowed holds as usual.
        forced = true;
        take(best, spec, tickAttitude(), size);
        // Taken where the medium forbids gripping: held until the medium allows it.
        benchHold = !allowed(spec);
        return "takes " + best.getName().getString() + String.format(Locale.ROOT, " (load %.2f)", load());
    }

    //#endregion

    //#region Frame

    /** How strongly the outline shows, this frame. */
    public float shownWeight(float partial) {
        return Mth.lerp(partial, weightO, weight);
    }

    /** Whether the grip is closed on something. */
    public boolean closing() {
        return held != null || deck != null;
    }

    /**
     * The held entity's placement at this frame, from the interpolated hang. On the client with
     * a drawn stance, the hang is carried by the drawn hips and turned by the difference between
     * the drawn frame and the interpolated tick attitude.
     */
    @Nullable
    public GripGeometry.Placement drawn(float partial) {
        Entity entity = held;
        if (entity == null || !hang.started()) return null;
        GripSpec spec = spec();
        Vec3 pivot = hang.pivot(partial);
        Quaternionf turn = hang.turn(partial);
        if (body.level().isClientSide() && drawnHips.seen()) {
            // The tick count plus partial ticks, the clock the drawn stance is noted on.
            double time = body.tickCount + (double) partial;
            Quaternionf frame = drawnHips.turn();
            // The drawn frame relative to the interpolated tick attitude.
            Quaternionf lead = new Quaternionf(frame)
                .mul(new Quaternionf(tickTurnO).slerp(tickTurn, partial).conjugate());
            Vec3 stood = drawnHips.stood(partial);
            Vec3 stance = GripGeometry.worldPoint(drawnHips.at(time, body.getPosition(partial)),
                body.getBbHeight() * 0.5, frame,
                spec.middle().scale(GripRules.size(body)).add(stood));
            Vec3 hung = pivot.subtract(hang.hips(partial));
            Vector3f swung = lead.transform(new Vector3f((float) hung.x, (float) hung.y, (float) hung.z));
            // The stance's beat, answered by its own damped spring.
            PhysicsSheet.Grip physics = physics();
            Vec3 beat = GripGeometry.worldDirection(frame, drawnHips.answer(time,
                drawnHips.hips(time).subtract(stood), physics.beatRate(), physics.beatDamping()));
            pivot = stance.add(swung.x, swung.y, swung.z).add(beat);
            turn = lead.mul(turn);
        }
        return outOfTheGround(entity, pivot, turn, spec);
    }

    /** The band's height fraction for what is held or reached. */
    public double bandMid() {
        // Structures use the spec's own band height.
        if (deck != null || reachDeck != null) return spec().bandMid();
        if (held != null) return spec().bandMid(held);
        if (reachTarget != null) return spec().bandMid(reachTarget);
        // Otherwise the last drawn box's, so the band stays with the fading outline.
        return Double.isNaN(lastBandMid) ? spec().bandMid() : lastBandMid;
    }

    /**
     * The outline box: the held entity, the held structure part, the part or entity a reach
     * would take, or the last drawn box while it fades out.
     *
     * @param attitude the body's drawn attitude, which the remembered box is kept relative to
     */
    @Nullable
    public GripGeometry.Box box(float partial, Quaternionfc attitude) {
        Vec3 drawnAt = body.getPosition(partial);
        Entity entity = held;
        if (entity != null) {
            GripGeometry.Placement p = drawn(partial);
            if (p == null) return null;
            // Remember the box relative to the body, for the fade.
            Quaternionf rotation = new Quaternionf(p.rotation());
            // The box is kept in the body's frame, so the fading outline follows the body after
            // the hold ends.
            Quaternionf inverse = new Quaternionf(attitude).conjugate();
            Vector3f local = inverse.transform(new Vector3f(
                (float) (p.centre().x - drawnAt.x), (float) (p.centre().y - drawnAt.y), (float) (p.centre().z - drawnAt.z)));
            lastBoxCentre = new Vec3(local.x, local.y, local.z);
            lastBoxTurn = new Quaternionf(inverse).mul(rotation);
            lastBoxHalfWidth = entity.getBbWidth() * 0.5;
            lastBoxHeight = entity.getBbHeight();
            lastBandMid = spec().bandMid(entity);
            return new GripGeometry.Box(p.centre(), rotation, lastBoxHalfWidth, lastBoxHeight);
        }
        if (deck != null && deckPart != null) {
            GripGeometry.Box b = deckBox(deck, deckPart, partial);
            if (b == null) return null;
            Quaternionf inverse = new Quaternionf(attitude).conjugate();
            Vector3f local = inverse.transform(new Vector3f(
                (float) (b.centre().x - drawnAt.x), (float) (b.centre().y - drawnAt.y), (float) (b.centre().z - drawnAt.z)));
            lastBoxCentre = new Vec3(local.x, local.y, local.z);
            lastBoxTurn = new Quaternionf(inverse).mul(b.rotation());
            lastBoxHalfWidth = b.halfWidth();
            lastBoxHeight = b.height();
            lastBandMid = spec().bandMid();
            return b;
        }
        if (reachDeck != null && reachPart != null) return deckBox(reachDeck, reachPart, partial);
        Entity target = reachTarget;
        if (target != null) {
            // The reached entity's own box, turned with the body's yaw.
            Vec3 at = target.getPosition(partial);
            float yaw = Mth.rotLerp(partial, body.yBodyRotO, body.yBodyRot);
            return new GripGeometry.Box(
                at.add(0, target.getBbHeight() * 0.5, 0),
                GripGeometry.yawOnly(yaw, new Quaternionf()),
                target.getBbWidth() * 0.5, target.getBbHeight());
        }
        // The remembered box, while the outline fades out.
        if (lastBoxCentre != null && weight > 0f) {
            // The remembered box is shown only while the outline still has weight, and is put back
            // into world space with this frame's attitude.
            Vector3f world = new Quaternionf(attitude).transform(new Vector3f(
                (float) lastBoxCentre.x, (float) lastBoxCentre.y, (float) lastBoxCentre.z));
            return new GripGeometry.Box(drawnAt.add(world.x, world.y, world.z),
                new Quaternionf(attitude).mul(lastBoxTurn),
                lastBoxHalfWidth, lastBoxHeight);
        }
        return null;
    }

    //#endregion

    @Override
    public void save(CompoundTag tag) {
        // A claimed entity not loaded now is saved by its claim. With neither a held entity nor a
        // claim, nothing is written.
        UUID who = held != null ? held.getUUID() : claim;
        if (who == null) return;
        tag.putUUID(KEY_HELD, who);
        tag.putDouble(KEY_PULL + "X", pull.x);
        tag.putDouble(KEY_PULL + "Y", pull.y);
        tag.putDouble(KEY_PULL + "Z", pull.z);
    }

    @Override
    public void load(CompoundTag tag) {
        // The pull is restored only with a claim; otherwise it starts at zero.
        claim = tag.hasUUID(KEY_HELD) ? tag.getUUID(KEY_HELD) : null;
        pull = claim == null ? Vec3.ZERO
            : new Vec3(tag.getDouble(KEY_PULL + "X"), tag.getDouble(KEY_PULL + "Y"), tag.getDouble(KEY_PULL + "Z"));
    }

    /** The distance from a hip point to a structure's blocks. */
    private static double structureDistance(Object sub, List blocks, Vec3 hip) {
        return SubLevelGrip.distance(sub, blocks, hip);
    }
}

package net.lannefen.liberanimalium.chassis.component;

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
import net.lannefen.liberanimalium.body.grip.PinTrail;
import net.lannefen.liberanimalium.body.locomotion.WaterEngine;
import net.lannefen.liberanimalium.body.part.FaunaPartEntity;
import net.lannefen.liberanimalium.body.physics.PhysicsSheet;
import net.lannefen.liberanimalium.body.stats.FaunaStatSheet;
import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.config.WorldRules;
import net.lannefen.liberanimalium.fauna.debug.RescueLog;
import net.lannefen.liberanimalium.interop.SubLevelGrip;
import net.lannefen.liberanimalium.interop.SubLevels;
import net.lannefen.liberanimalium.network.FaunaNetwork;
import net.lannefen.liberanimalium.network.GripDeckPayload;
import net.lannefen.liberanimalium.network.GripStancePayload;
import net.lannefen.liberanimalium.network.SyncQtePacket;
import net.lannefen.liberanimalium.platform.Logs;
import net.lannefen.liberanimalium.qte.QteInput;
import net.lannefen.liberanimalium.qte.QteOutcome;
import net.lannefen.liberanimalium.qte.games.ArrowSequenceQte;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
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
 * The grip block: how a creature takes hold of one entity or one structure, carries it hanging from
 * its hips, and lets it go again. What differs between bodies comes from the species' {@link GripSpec}.
 *
 * <p>The server decides what is taken and where it hangs; the client follows the synced state, draws
 * the hang, and shows what the grip would take while reaching.</p>
 */
public class GripComponent implements IFaunaComponent {

    private static final Logger LOGGER = Logs.get();

    public static final String KEY_HELD = "FaunaGrip";
    /**
     * The pull is saved under this key with X, Y and Z appended.
     */
    public static final String KEY_PULL = "FaunaGripPull";

    private FaunaBase body;

    /** The held entity; null when nothing is held. */
    @Nullable
    private Entity held;
    /** Who the grip holds or should reclaim once it is loaded again. */
    @Nullable
    private UUID claim;
    /** Offset of the held thing from the hold point, in body space; eased back to zero while holding. */
    private Vec3 pull = Vec3.ZERO;

    private final GripHang hang = new GripHang();
    private boolean keyDown;
    /** Reach even without a steering rider (set by {@link #force} and {@link #reachFor}). */
    private boolean forced;
    /** The hold began forced, so it is kept without a steering rider. */
    private boolean heldByForce;
    /** Taken by {@link #force} outside an allowed medium; cleared once the medium allows gripping. */
    private boolean benchHold;

    /** The body's speed as a share of its top speed, smoothed, for the sweep-back. */
    private double speed;

    /** The attitude this tick and last, to interpolate the drawn hang between them. */
    private final Quaternionf tickTurn = new Quaternionf();
    private final Quaternionf tickTurnO = new Quaternionf();

    /** The hips as this client last drew them. */
    private final DrawnHips drawnHips = new DrawnHips();
    /** The stance last sent to the server, and the tick it was sent. */
    @Nullable
    private Vec3 sentStood;
    private int sentStoodTick = Integer.MIN_VALUE;
    /** The stance reported by the part reporter, and the game time it arrived. */
    private Vec3 reportedStood = Vec3.ZERO;
    private long reportedStoodAt = Long.MIN_VALUE;

    /** The escape prompt of a held player, run on the server. */
    @Nullable
    private ArrowSequenceQte escape;
    /** Directions the held player pressed, waiting to be fed to the prompt. */
    private final ArrayDeque<QteInput.Dir> struggle = new ArrayDeque<>();

    /** Who just broke out, and until which tick they are not taken again. */
    @Nullable
    private UUID escaped;
    private int escapedUntil;

    /** Client only: the entity the grip would take right now, for drawing. */
    @Nullable
    private Entity reachTarget;

    /** Eased 0 to 1 toward whether anything is held or aimed at. */
    private float weight;
    private float weightO;

    /** The last held box relative to the body, kept to draw the release while the weight eases out. */
    @Nullable
    private Vec3 lastBoxCentre;
    @Nullable
    private Quaternionf lastBoxTurn;
    private double lastBoxHalfWidth;
    private double lastBoxHeight;

    /** The band of the last held thing; NaN until something has been held. */
    private double lastBandMid = Double.NaN;

    /** A held structure (sub-level), the part of it that is held, and the server-side joint to it. */
    @Nullable
    private Object deck;
    @Nullable
    private AABB deckPart;
    @Nullable
    private SubLevelGrip.Joint joint;
    /** The structure's turn relative to the body's heading at the moment it was taken. */
    private final Quaterniond deckTurn = new Quaterniond();
    /** The joint target last tick, to lead the next one by the body's motion. */
    @Nullable
    private Vec3 lastAnchor;
    /** The held point of the structure last tick, to read its speed. */
    @Nullable
    private Vec3 lastMiddle;
    /** The smoothed force on the held structure, turned into the load. */
    private double deckForce;
    /** Client only: a structure the grip would take right now, and its part. */
    @Nullable
    private Object reachDeck;
    @Nullable
    private AABB reachPart;

    /** The structure the body is moving through inside {@link #moveThrough}. */
    private static final ThreadLocal<Object> PASSING = new ThreadLocal<>();

    /** Recent pin positions of a held player. */
    private final PinTrail trail = new PinTrail(100);
    /** How many ticks in a row the held player has been too far from its trail. */
    private int strayTicks;

    /** The entity {@link #reachFor} asked to catch. */
    @Nullable
    private UUID saved;

    /** Its box last tick, so a fast fall is swept rather than sampled. */
    @Nullable
    private AABB fellThrough;

    /** The saved player let go of sneak since the catch; sneaking again then lets go. */
    private boolean crouchLifted;

    @Override
    public void onAttach(FaunaBase host) {
        this.body = host;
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

    /** Whatever is in the grip: the thing it carries or a deck. */
    public boolean holding() {
        return held != null || deck != null;
    }

    /**
     * Runs a move of the body while it holds a structure: the body is untracked from the structure if
     * it stands on it, and {@link #passingThrough} names the structure for the duration of the move.
     */
    public static void moveThrough(FaunaBase body, Runnable move) {
        GripComponent grip = body.grip();
        Object deck = grip == null ? null : grip.deck;
        if (deck == null) {
            move.run();
            return;
        }
        // A body standing on the structure it holds is untracked from it before moving.
        if (SubLevels.under(body) == deck) {
            SubLevels.untrack(body);
        }
        PASSING.set(deck);
        try {
            move.run();
        } finally {
            PASSING.remove();
        }
    }

    /** The structure the current move passes through, or null outside {@link #moveThrough}. */
    @Nullable
    public static Object passingThrough() {
        return PASSING.get();
    }

    public static boolean keepsAloft(FaunaBase body) {
        return false;
    }

    /** How loaded the body is, 0 to 1. */
    public float load() {
        return body.getEntityData().get(FaunaBase.DATA_GRIP_LOAD);
    }

    // ── the tick ────────────────────────────────────────────────────────────────

    /** The rider's key: a press reaches when empty and lets go when holding; releasing it stops a reach. */
    public void riderKey(boolean down) {
        if (!spec().grips()) return;
        // Only the press edge acts; holding the key down does nothing more.
        if (down && !keyDown) {
            if (held == null && deck == null) {
                if (allowed(spec())) setState(GripState.REACHING);
            } else {
                release(body.onGround() ? Release.SET_DOWN : Release.DROP);
            }
        } else if (!down && keyDown && state() == GripState.REACHING) {
            setState(GripState.NONE);
        }
        this.keyDown = down;
    }

    /** Run once per tick, after the body has moved. */
    public void afterMove() {
        GripSpec s = spec();
        if (!s.grips()) return;

        if (body.level().isClientSide()) clientTick(s);
        else serverTick(s);
    }

    private void serverTick(GripSpec s) {
        double size = GripRules.size(body);
        Quaternionf attitude = tickAttitude();
        Vec3[] hips = GripReach.hips(s, body.position(), body.getBbHeight() * 0.5, attitude, size);

        // A removed structure or a joint that is gone or invalid ends the deck hold before
        // anything else runs this tick.
        if (deck != null && (SubLevelGrip.removed(deck) || joint == null || !joint.valid())) release(Release.LET_GO);

        if (held != null && !stillHeld(held)) {
            // A held entity that was only unloaded (not destroyed, not a player) keeps its claim, so
            // it is taken again once it is loaded.
            boolean unloaded = held.isRemoved()
                    && held.getRemovalReason() != null
                    && !held.getRemovalReason().shouldDestroy()
                    && !(held instanceof Player);
            UUID kept = unloaded ? claim : null;
            release(Release.LET_GO);
            // release() clears the claim, so the claim kept for an unloaded entity is put back
            // after the call, not before it.
            claim = kept;
        }

        // Reclaim a claimed entity once it is loaded and still near enough.
        if (held == null && claim != null && body.level() instanceof ServerLevel level) {
            Entity found = level.getEntity(claim);
            // An entity not yet loaded leaves the claim in place, to be tried again next tick.
            if (found != null) {
                // For longest reach 2 at size 1 and a found height of 1.8 the reach is 3.8, and
                // the body's height is added on top.
                double reach = s.longestReach() * size + found.getBbHeight();
                if (found.isAlive() && found.distanceTo(body) <= body.getBbHeight() + reach) {
                    link(found, false);
                } else {
                    // A dead or distant entity drops the claim for good.
                    claim = null;
                }
            }
        }

        GripState state = state();
        if (held == null && deck == null) {
            if (state == GripState.REACHING) {
                // The reach is dropped when the medium forbids it, or when it is neither forced
                // nor steered by a rider.
                if (!allowed(s) || !(forced || body.steeredByRider())) {
                    setState(GripState.NONE);
                } else {
                    // The reach sweeps from where the grip was last tick to where it is now.
                    Vec3[] from = lastHips != null && lastHips.length == hips.length ? lastHips : hips;
                    if (catchFalling(s, attitude, from, hips, size)) {
                        // hips are stored before the early return, so next tick's sweep starts
                        // from here.
                        lastHips = hips;
                        return;
                    }
                    AABB search = GripReach.sweep(s, from, hips, size);
                    List<Entity> candidates = body.level().getEntities(body, search, (Entity e) -> fitsShape(e, s, size));
                    Entity best = GripReach.choose(s, candidates, from, hips, size, this::fitsWeight);
                    // With no entity the score is MAX_VALUE, so any structure found scores better
                    // and wins.
                    double bestScore = best == null ? Double.MAX_VALUE : GripReach.reach(s, best.getBoundingBox(), from, hips, size);
                    // A structure is only taken when it scores better than the best entity, and never during a rescue.
                    DeckReach structure = saved != null ? null : reachDeck(s, attitude, search, from, hips, size);
                    if (structure != null && structure.score() < bestScore) takeDeck(structure, s, attitude, size);
                    else if (best != null) take(best, s, attitude, size);
                }
            } else if (state == GripState.HOLDING) {
                // HOLDING with nothing held falls back to NONE.
                setState(GripState.NONE);
            }
        } else {
            // A bench hold ends its exemption as soon as the medium allows gripping.
            if (allowed(s)) benchHold = false;
            boolean steered = body.steeredByRider() || benchHold || heldByForce;
            // This reads as (!benchHold && !allowed) || !steered: a bench hold survives a medium
            // that forbids gripping, but nothing survives losing both the rider and the forced
            // hold.
            if (!benchHold && !allowed(s) || !steered) {
                release(body.onGround() ? Release.SET_DOWN : Release.DROP);
            } else {
                // Ease the pull back toward the hold point by the sheet's pull rate.
                double step = physics().pull() * size;
                double left = pull.length();
                // The pull shrinks by a fixed step per tick along its own direction. A length of
                // 1.0 with a step of 0.3 becomes 0.7. When the length is at or under the step it
                // snaps to zero, which also avoids dividing by a zero length.
                Vec3 next = left <= step ? Vec3.ZERO : pull.scale((left - step) / left);
                // The synced pull is written only when it changed, so an eased-out pull does not
                // dirty the entity data every tick.
                if (!next.equals(pull)) {
                    pull = next;
                    body.getEntityData().set(FaunaBase.DATA_GRIP_PULL,
                            new Vector3f((float) pull.x, (float) pull.y, (float) pull.z));
                }

                if (held != null) {
                    place(s, attitude, size);
                    if (held instanceof Player player) holdPlayer(player, s, size);
                } else if (body.level() instanceof ServerLevel level) {
                    holdDeck(level, s, attitude, size);
                }
            }
        }
        lastHips = hips;
    }

    /** Where the grip stood last tick, for the sweep. */
    @Nullable
    private Vec3[] lastHips;

    /**
     * Catches the entity {@link #reachFor} named, sweeping its box from last tick to this one (grown
     * by 3.5 blocks) against the reach, so a fast fall is not missed between ticks.
     */
    private boolean catchFalling(GripSpec s, Quaternionf attitude, Vec3[] from, Vec3[] hips, double size) {
        if (saved == null || !(body.level() instanceof ServerLevel level)) return false;
        Entity entity = level.getEntity(saved);
        if (entity == null) return false;

        AABB box = entity.getBoundingBox();
        // The box from last tick and the box now are joined, so a fall of several blocks in one
        // tick still crosses the reach.
        AABB fell = fellThrough == null ? box : box.minmax(fellThrough);
        fellThrough = box;
        boolean shape = fitsShape(entity, s, size);
        boolean weight = fitsWeight(entity);
        // The reach returns Double.MAX_VALUE when the box is out of reach; that value is the miss
        // signal tested below.
        double reach = GripReach.reach(s, fell.inflate(3.5), from, hips, size);
        RescueLog.grip(body.getId(), shape, weight,
                reach != Double.MAX_VALUE, entity.position().distanceTo(body.position()));
        if (!shape || !weight || reach == Double.MAX_VALUE) return false;

        take(entity, s, attitude, size);
        return true;
    }

    private void clientTick(GripSpec s) {
        int id = body.getEntityData().get(FaunaBase.DATA_GRIP_HELD);
        // On the client the held entity is let go when the synced id changes or it is removed, and
        // it is given the sheet's thrown drag.
        if (held != null && (held.getId() != id || held.isRemoved())) {
            unmark(held);
            Grip.thrown(held, PhysicsSheet.of(body).grip().thrownDrag());
            held = null;
        }
        // An id of -1 (set by release) means nothing is held.
        if (held == null && id >= 0) {
            Entity found = body.level().getEntity(id);
            if (found != null) {
                held = found;
                mark(found);
                Quaternionf attitude = tickAttitude();
                startHang(gripPoint(found, s), hips(s, attitude, GripRules.size(body)), attitude);
                Vector3f synced = body.getEntityData().get(FaunaBase.DATA_GRIP_PULL);
                pull = new Vec3(synced.x, synced.y, synced.z);
            }
        }

        Vector3f synced = body.getEntityData().get(FaunaBase.DATA_GRIP_PULL);
        pull = new Vec3(synced.x, synced.y, synced.z);

        double size = GripRules.size(body);
        Quaternionf attitude = tickAttitude();
        GripState state = state();

        reachTarget = null;
        reachDeck = null;
        reachPart = null;

        drawnHips.settle(body.tickCount);
        if (state == GripState.NONE) deckPart = null;
        // On the client the deck is looked up from the synced part's centre each tick; a NONE
        // state clears the part first.
        deck = deckPart == null ? null : SubLevels.at(body.level(), deckPart.getCenter());

        if (held != null) {
            place(s, attitude, size);
        } else if (deck != null) {
            // Only the side that controls the body moves it with the tether.
            if (body.isControlledByLocalInstance())
                tether(s, rest(s, attitude, size).point(), size);
        } else if (state == GripState.REACHING) {
            Vec3[] hips = GripReach.hips(s, body.position(), body.getBbHeight() * 0.5, attitude, size);
            // The client sweeps only the current hips, to show what would be taken now.
            AABB search = GripReach.sweep(s, hips, hips, size);
            List<Entity> candidates = body.level().getEntities(body, search, (Entity e) -> fitsShape(e, s, size));
            reachTarget = GripReach.choose(s, candidates, hips, hips, size, this::fitsWeight);
            double bestScore = reachTarget == null ? Double.MAX_VALUE : GripReach.reach(s, reachTarget.getBoundingBox(), hips, hips, size);
            DeckReach structure = reachDeck(s, attitude, search, hips, hips, size);
            if (structure != null && structure.score() < bestScore) {
                reachTarget = null;
                reachDeck = structure.sub();
                reachPart = structure.part();
            }
        }

        weightO = weight;
        // Eased toward whether anything is held or aimed at, at most 0.2 a tick.
        float target = held != null || reachTarget != null || deck != null || reachDeck != null ? 1f : 0f;
        // At 0.2 a tick the weight goes from 0 to 1 in 5 ticks.
        weight += Mth.clamp(target - weight, -0.2f, 0.2f);
    }

    // ── the two holds ───────────────────────────────────────────────────────────

    private boolean stillHeld(Entity entity) {
        return !entity.isRemoved() && entity.isAlive() && entity.level() == body.level()
                && Grip.holderOf(entity) == body
                && !(entity instanceof FaunaBase other && other.getSyncedIsIncapacitated());
    }

    private boolean fitsShape(Entity entity, GripSpec s, double size) {
        if (entity == body || !entity.isAlive() || entity.isRemoved() || entity.isSpectator()) return false;
        if (!entity.isPickable() || entity instanceof FaunaPartEntity) return false;
        // Not its own rider or vehicle, nor anything carrying a rider.
        if (entity.getVehicle() == body || body.hasPassenger(entity) || entity.isVehicle()) return false;
        // Not something another grip already holds.
        if (Grip.held(entity)) return false;
        // Not a fauna that is itself holding something.
        if (entity instanceof FaunaBase other && other.grip() != null && other.grip().holding()) return false;
        if (entity instanceof FaunaBase other && other.getSyncedIsIncapacitated()) return false;
        // No spectators, and no creative players unless it is the one being saved.
        if (entity instanceof Player player
                && (player.isSpectator() || (player.isCreative() && !player.getUUID().equals(saved)))) return false;
        // A player who just broke free is not taken again right away.
        if (entity.getUUID().equals(escaped) && body.tickCount < escapedUntil) return false;
        // Width must fit the span scaled by size: a span of 2 at size 0.5 takes widths up to 1.0.
        return entity.getBbWidth() <= s.span() * size;
    }

    private boolean fitsWeight(Entity entity) {
        // During a rescue only the saved entity fits, by weight alone.
        if (saved != null) return entity.getUUID().equals(saved) && GripRules.mass(entity) <= GripRules.capacity(body);
        if (GripRules.ungrabbable(entity)) return false;
        if (entity instanceof Player && !WorldRules.mayGrabPlayers()) return false;
        // Server side only: no invulnerable entities, and no players while PVP is off.
        if (!body.level().isClientSide()) {
            if (entity.isInvulnerable()) return false;
            if (entity instanceof Player
                    && (body.getServer() == null || !body.getServer().isPvpAllowed())) return false;
        }
        double capacity = GripRules.capacity(body);
        // A capacity of zero or less lifts nothing, not even a massless entity.
        return capacity > 0 && GripRules.mass(entity) <= capacity;
    }

    /** Takes an entity: it leaves any perch or vehicle and is held where it already is, within reach. */
    private void take(Entity entity, GripSpec s, Quaternionfc attitude, double size) {
        if (entity instanceof FaunaBase pet && pet.perched()) pet.leavePerch();
        if (entity.isPassenger()) entity.stopRiding();

        // The pull starts at the entity's offset from the hold point, capped at the longest reach.
        Vec3 hold = GripGeometry.worldPoint(body.position(), body.getBbHeight() * 0.5, attitude, s.hold().scale(size));
        Vec3 offset = GripGeometry.toBody(attitude, gripPoint(entity, s).subtract(hold));
        double most = s.longestReach() * size;
        // An offset of length 5 with a longest reach of 3 is scaled by 0.6 to length 3, keeping
        // its direction.
        if (offset.length() > most) offset = offset.scale(most / offset.length());
        pull = offset;
        body.getEntityData().set(FaunaBase.DATA_GRIP_PULL, new Vector3f((float) pull.x, (float) pull.y, (float) pull.z));
        link(entity, true);
    }

    /** Starts holding an entity, whether freshly taken or reclaimed. */
    private void link(Entity entity, boolean fresh) {
        held = entity;
        claim = entity.getUUID();
        // Whether the hold was forced is captured here, then the one-shot forced flag is cleared
        // for the next reach.
        heldByForce = forced;
        forced = false;
        mark(entity);

        GripSpec s = spec();
        Quaternionf attitude = tickAttitude();
        startHang(gripPoint(entity, s), hips(s, attitude, GripRules.size(body)), attitude);

        body.getEntityData().set(FaunaBase.DATA_GRIP_HELD, entity.getId());
        double capacity = GripRules.capacity(body);
        // The load is mass over capacity, capped at 1: a mass of 30 with capacity 60 gives 0.5.
        // Zero capacity gives no load.
        setLoad(capacity > 0 ? (float) Math.min(1, GripRules.mass(entity) / capacity) : 0f);
        setState(GripState.HOLDING);
        // A rescued player gets no escape prompt.
        if (entity instanceof ServerPlayer player && saved == null) beginEscape(player);
    }

    /** Length of the escape row: grows with the body's weight class and size, at least 3. */
    public int escapeRow() {
        int heavier = GripRules.weightClass(body).ordinal();
        // For weight class ordinal 2 at size 1.0 the row is 7. For ordinal 0 at size 0.4 it is
        // 1.2, which rounds to 1 and is raised to the minimum of 3.
        double row = (3 + 2 * heavier) * GripRules.size(body);
        return Math.max(3, (int) Math.round(row));
    }

    /** Starts the escape prompt for a held player and sends it to them. */
    private void beginEscape(ServerPlayer player) {
        trail.clear();
        strayTicks = 0;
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

    /** A direction pressed by the held player; at most 8 are buffered. */
    public void struggle(Player player, QteInput.Dir dir) {
        if (held != player || escape == null || struggle.size() >= 8) return;
        struggle.add(dir);
    }

    private void holdPlayer(Player player, GripSpec s, double size) {
        // A saved player is set down on landing, or let go when they sneak again after releasing sneak.
        if (saved != null) {
            boolean crouching = player.isShiftKeyDown();
            // crouchLifted latches once the player stops sneaking, so the sneak held since the
            // catch does not let go at once.
            if (!crouching) crouchLifted = true;
            if (body.onGround() || (crouchLifted && crouching)) {
                release(body.onGround() ? Release.SET_DOWN : Release.DROP);
                return;
            }
        }
        Held.Pin pin = ((Held) player).liberanimalium$pin();

        // Let go when the player has been far from the pinned trail for more than 20 ticks.
        double slack = s.longestReach() * size + 2 + hang.carrier().length() * 6;
        if (pin.placed) {
            trail.add(pin.x, pin.y, pin.z);
            // The count resets whenever the player comes back within slack, so only 21 ticks in a
            // row astray let go.
            strayTicks = trail.nearest(player.getX(), player.getY(), player.getZ()) > slack ? strayTicks + 1 : 0;
            if (strayTicks > 20) {
                release(Release.LET_GO);
                return;
            }
        }

        if (escape == null || !(player instanceof ServerPlayer served)) return;

        // Feed buffered presses until the prompt is decided; with none, tick it idle.
        boolean changed = !struggle.isEmpty();
        QteOutcome outcome = QteOutcome.RUNNING;
        // Presses are fed until the prompt is decided. Any left over are cleared when release ends
        // the prompt.
        while (!struggle.isEmpty() && outcome == QteOutcome.RUNNING)
            outcome = escape.tick(ArrowSequenceQte.press(struggle.poll()));
        // When no press decided the prompt, it still ticks once with no input this tick.
        if (outcome == QteOutcome.RUNNING) outcome = escape.tick(QteInput.NONE);

        if (outcome == QteOutcome.WON) {
            escaped = player.getUUID();
            // The player who broke free cannot be taken again for 60 ticks.
            escapedUntil = body.tickCount + 60;
            release(body.onGround() ? Release.SET_DOWN : Release.DROP);
            return;
        }
        if (changed || escape.renderState().get(2) < 20f)
            FaunaNetwork.sendToPlayer(new SyncQtePacket(body.getId(), true, escape.renderState()), served);
    }

    /**
     * Steps the hang and pins the held entity where it hangs: position, previous position, yaw and
     * velocity are all set here.
     */
    private void place(GripSpec s, Quaternionfc attitude, double size) {
        Entity e = held;
        if (e == null) return;

        Rest r = rest(s, attitude, size);
        PhysicsSheet.Grip physics = physics();
        Quaternionf swept = r.swept();
        Vec3 hips = r.hips();
        Vec3 carry = r.carry();
        Vec3 rest = r.point();

        // The carry direction in body space becomes the hang's down. A carry shorter than 1.0e-8
        // squared cannot be normalized, so straight down is used instead.
        Vector3f down = attitude.transform(carry.lengthSqr() > 1.0e-8
                ? new Vector3f((float) carry.x, (float) carry.y, (float) -carry.z).normalize()
                : new Vector3f(0, -1, 0));
        hang.step(hips, rest, swept, down,
                attitude.transform(new Vector3f(1, 0, 0)), physics, s);
        // The previous and current attitudes are shifted every placed tick; drawn() slerps between
        // them to move the hang into the drawn frame.
        tickTurnO.set(tickTurn);
        tickTurn.set(attitude);

        Vec3 grip = hang.pivot(1);
        // Add the drawn hips' answered offset when the client has drawn them.
        if (drawnHips.seen())
            grip = grip.add(GripGeometry.worldDirection(attitude, drawnHips.answered()));
        GripGeometry.Placement p = outOfTheGround(e, grip, hang.turn(1), s);
        Held.Pin pin = ((Held) e).liberanimalium$pin();
        Vec3 at = p.boxOrigin();
        // Only a pin already placed keeps its last position as the previous one. A fresh pin (mark
        // sets placed to false) gets previous equal to current, so the first frame does not
        // interpolate from a stale spot.
        if (pin.placed) {
            pin.xO = pin.x; pin.yO = pin.y; pin.zO = pin.z; pin.yawO = pin.yaw;
        } else {
            pin.xO = at.x; pin.yO = at.y; pin.zO = at.z; pin.yawO = body.yBodyRot;
        }
        pin.x = at.x;
        pin.y = at.y;
        pin.z = at.z;
        pin.yaw = body.yBodyRot;
        Vec3 velocity = hang.velocity();
        pin.vx = velocity.x;
        pin.vy = velocity.y;
        pin.vz = velocity.z;
        pin.placed = true;
        Grip.pin(e);
    }

    // ── the answer ────────────────────────────────────────────────────────────────

    /** The body's speed as a share of its top swim or flying speed. */
    private double speedShare() {
        double top;
        if (body.isAquatic()) {
            FaunaStatSheet stats = body.getStatSheet();
            top = stats == null ? 0.0 : WaterEngine.topSpeed(body, stats);
        } else {
            AttributeInstance a = body.getAttribute(Attributes.FLYING_SPEED);
            top = a == null ? 0 : a.getValue();
        }
        // Written as !(top > 1.0e-3), this also returns 0 for a NaN top speed.
        if (!(top > 1.0e-3)) return 0;
        // Distance moved since last tick over top speed: 0.5 moved at a top speed of 1.0 is 0.5.
        return body.position().subtract(body.xo, body.yo, body.zo).length() / top;
    }

    /** Records the hips as drawn this frame, stamped with the body's tick. @see DrawnHips */
    public void noteDrawnHips(double time, Vec3 offset, Vec3 at, Quaternionfc turn, Quaternionfc torso) {
        drawnHips.note(time, body.tickCount, offset, at, turn, torso);
    }

    /** The drawn torso turn, or null when no hips have been drawn. @see DrawnHips */
    @Nullable
    public Quaternionf stoodTorso(float partial) {
        return drawnHips.seen() ? drawnHips.stoodTorso(partial) : null;
    }

    /** 0 when upright, rising to 1 as the body's up axis tilts halfway over. */
    private static double tilted(Quaternionfc attitude) {
        double up = attitude.transform(new Vector3f(0, 1, 0)).y;
        // up.y of 1 gives 0, 0.75 gives 0.5, and 0.5 or less gives 1.
        return Mth.clamp((1 - up) / 0.5, 0, 1);
    }

    /** The body's attitude this tick: full flight attitude in a 3D medium, yaw only otherwise. */
    private Quaternionf tickAttitude() {
        FaunaFlightRotationComponent rotation = body.componentRegistry.get(FaunaFlightRotationComponent.class);
        if (rotation != null && body.inThreeDMedium()) {
            if (body.level().isClientSide() && rotation.isRolling()) {
                return rotation.getRenderOrientation(1.0f);
            }
            return GripGeometry.attitude(body.yBodyRot, body.getXRot(), rotation.getRoll(), new Quaternionf());
        }
        return GripGeometry.yawOnly(body.yBodyRot, new Quaternionf());
    }

    /** Where the hang rests this tick, swept back with the body's speed. */
    private Rest rest(GripSpec s, Quaternionfc attitude, double size) {
        // Each call moves the smoothed speed a quarter of the way toward the current share.
        speed += (speedShare() - speed) * 0.25;

        PhysicsSheet.Grip physics = physics();
        Quaternionf swept = GripGeometry.sweptBack(attitude, GripGeometry.back(attitude, speed, physics, s.back()), new Quaternionf());

        Vec3 hips = hips(s, attitude, size);
        Vec3 carry = s.hold().subtract(s.middle()).scale(size).add(pull);
        // tuck shortens the carry as the body tilts, up to the full tuck at a half tilt.
        Vec3 point = hips.add(GripGeometry.worldDirection(swept, carry).scale(1 - physics.tuck() * tilted(attitude)));
        return new Rest(hips, swept, carry, point);
    }

    /** The hips, the swept-back attitude, the carry offset from the hips, and the rest point. */
    private record Rest(Vec3 hips, Quaternionf swept, Vec3 carry, Vec3 point) {}

    // ── case 1: the deck ─────────────────────────────────────────────────────────

    /** A structure the grip could take: the sub-level, its reach score, and the part that is held. */
    private record DeckReach(Object sub, double score, AABB part) {}

    @Nullable
    private DeckReach reachDeck(GripSpec s, Quaternionfc attitude, AABB search, Vec3[] from, Vec3[] to, double size) {
        return null;
    }

    /** The held point of a part: centred across, at the spec's band height. */
    private Vec3 heldPoint(AABB part) {
        // For a part from y 10 to 14 with bandMid 0.25, the held point is at y 11, centred in x
        // and z.
        return new Vec3((part.minX + part.maxX) * 0.5, part.minY + part.getYsize() * spec().bandMid(),
                (part.minZ + part.maxZ) * 0.5);
    }

    /** Takes a structure: joins it to the grip's rest point and drives the joint by the body's lift. */
    private void takeDeck(DeckReach found, GripSpec s, Quaternionf attitude, double size) {
        if (!(body.level() instanceof ServerLevel level)) return;
        Vec3 middle = SubLevelGrip.toWorld(found.sub(), heldPoint(found.part()), 1.0f);
        if (middle == null) return;

        Vec3 hold = GripGeometry.worldPoint(body.position(), body.getBbHeight() * 0.5, attitude, s.hold().scale(size));
        Vec3 offset = GripGeometry.toBody(attitude, middle.subtract(hold));
        double most = s.longestReach() * size;
        if (offset.length() > most) offset = offset.scale(most / offset.length());
        pull = offset;

        Quaterniond heading = heading();
        Quaterniond turn = SubLevelGrip.turn(found.sub(), 1.0f);
        // deckTurn is the structure's turn with the body's heading taken out. holdDeck applies
        // heading * deckTurn again, so the structure keeps the same turn relative to the heading
        // as the body turns.
        deckTurn.set(heading).conjugate().mul(turn);
        Vec3 anchor = rest(s, attitude, size).point();
        SubLevelGrip.Joint made = SubLevelGrip.join(level, found.sub(), anchor, turn, heldPoint(found.part()), new Quaterniond());
        if (made == null) return;
        double lift = liftForce(level);
        // The 400 spring and 28 damping, and the lift * 1.5 cap, are repeated in the force
        // estimate in holdDeck; if they change here, change them there too, or the load stops
        // matching what the joint does.
        made.drive(400.0, 28.0, lift * 1.5, 100.0, 14.0, lift * 1.0);

        body.getEntityData().set(FaunaBase.DATA_GRIP_PULL, new Vector3f((float) pull.x, (float) pull.y, (float) pull.z));
        joint = made;
        deck = found.sub();
        deckPart = found.part();
        lastAnchor = null;
        lastMiddle = null;
        deckForce = 0.0;
        heldByForce = forced;
        forced = false;
        setState(GripState.HOLDING);
        tellDeck(deckPart);
        LOGGER.debug("[Grip] {} takes a structure of mass {} at {}",
                body.getName().getString(), SubLevelGrip.mass(deck), middle);
    }

    /**
     * Moves the joint target to the rest point, led by the body's motion, and turns the force on the
     * structure into the load.
     */
    private void holdDeck(ServerLevel level, GripSpec s, Quaternionf attitude, double size) {
        if (joint == null || deck == null || deckPart == null) return;

        Vec3 anchor = rest(s, attitude, size).point();
        // On the first tick of a hold lastAnchor is null, so the target has no lead; takeDeck
        // clears it for that reason.
        Vec3 moved = lastAnchor == null ? Vec3.ZERO : anchor.subtract(lastAnchor);
        lastAnchor = anchor;

        // The target leads the anchor by 1.4 times last tick's move, so the joint pulls ahead of a
        // moving body instead of trailing it.
        Vec3 lead = moved.scale(1.4);
        Vec3 target = anchor.add(lead);
        joint.frame(target, heading().mul(deckTurn));

        SubLevelGrip.wake(level, deck);

        double lift = liftForce(level);

        // The force the joint would apply: spring toward the target, damped by the structure's speed,
        // capped at its drive limit, then smoothed.
        Vec3 middle = SubLevelGrip.toWorld(deck, heldPoint(deckPart), 1.0f);
        if (middle != null) {
            // The held point's move per tick times 20 gives a speed per second, at 20 ticks a
            // second; on the first tick, with no last point, the speed is zero.
            Vec3 speed = lastMiddle == null ? Vec3.ZERO : middle.subtract(lastMiddle).scale(20.0);
            // This mirrors the joint's drive from takeDeck: a spring of 400 toward the target,
            // less 28 times the structure's speed, scaled by its mass and capped at lift * 1.5.
            Vec3 pulled = target.subtract(middle).scale(400.0).subtract(speed.scale(28.0));
            double force = Math.min(lift * 1.5, SubLevelGrip.mass(deck) * pulled.length());
            // The force is smoothed a fifth of the way per tick, so one jolt does not swing the
            // load.
            deckForce += (force - deckForce) * 0.2;
        }
        lastMiddle = middle;

        // The load is the force's share of the lift, in steps of 5%.
        double load = lift > 0 ? Math.min(1, deckForce / lift) : 1;
        setLoad(Math.round(load / 0.05f) * 0.05f);
        // The held part is resent every 20 ticks, so clients that start tracking late also learn
        // it.
        if (body.tickCount % 20 == 0) tellDeck(deckPart);
        if (body.isControlledByLocalInstance()) tether(s, anchor, size);
    }

    /**
     * Keeps the body within reach of the held structure: past the slack it is moved back toward the
     * structure and its speed away from it is removed; more than 6 blocks past, the server lets go.
     */
    private void tether(GripSpec s, Vec3 anchor, double size) {
        Vec3 middle = deck != null && deckPart != null ? SubLevelGrip.toWorld(deck, heldPoint(deckPart), 1.0f) : null;
        if (middle == null) return;
        Vec3 gap = middle.subtract(anchor);
        double apart = gap.length();
        double slack = s.longestReach() * size + 1.0;
        if (apart <= slack) return;
        // Only the server lets go past slack + 6; a client returns and waits for the synced
        // release.
        if (apart > slack + 6.0) {
            if (!body.level().isClientSide()) release(Release.LET_GO);
            return;
        }
        Vec3 toward = gap.scale(1 / apart);
        // The body is moved back to exactly the slack distance from the held point.
        body.setPos(body.position().add(toward.scale(apart - slack)));
        Vec3 velocity = body.getDeltaMovement();
        double away = velocity.dot(toward);
        // toward points from the anchor to the held point. A negative dot means the body moves
        // away from the structure, and only that part of its velocity is removed.
        if (away < 0) body.setDeltaMovement(velocity.subtract(toward.scale(away)));
    }

    /** The force the body can lift with: its capacity in structure mass, times gravity. */
    private double liftForce(ServerLevel level) {
        // capacity divided by the mass of one structure unit, times gravity, is the weight the
        // body can hold up.
        return GripRules.capacity(body) / GripRules.structureMass(1.0) * SubLevelGrip.gravity(level);
    }

    /** The body's heading as a yaw-only rotation. */
    private Quaterniond heading() {
        return new Quaterniond(GripGeometry.yawOnly(body.yBodyRot, new Quaternionf()));
    }

    // ── reporting the deck ────────────────────────────────────────────────────────

    private void tellDeck(@Nullable AABB part) {
        FaunaNetwork.sendToClientsTracking(new GripDeckPayload(body.getId(), part), body);
    }

    /** The held part as sent by the server; null means no structure is held. */
    public void acceptDeck(@Nullable AABB part) {
        this.deckPart = part;
        if (part == null) this.deck = null;
    }

    /**
     * The held part's box this frame, at the structure's turn rotated by the quarter turn that best
     * faces the body's right.
     */
    @Nullable
    private GripGeometry.Box deckBox(Object sub, AABB part, float partial) {
        Vec3 centre = SubLevelGrip.toWorld(sub, part.getCenter(), partial);
        if (centre == null) return null;
        Quaterniond turn = SubLevelGrip.turn(sub, partial);
        float yaw = Mth.rotLerp(partial, body.yBodyRotO, body.yBodyRot);
        Vector3f right = GripGeometry.yawOnly(yaw, new Quaternionf()).transform(new Vector3f(1, 0, 0));
        Quaternionf best = null;
        int bestQuarter = 0;
        // Dots of unit vectors never fall below -1, so -2 makes the first quarter always a
        // candidate and best is never left null.
        float bestDot = -2f;
        for (int quarter = 0; quarter < 4; quarter++) {
            Quaternionf q = new Quaternionf(turn).rotateY(quarter * (float) Math.PI * 0.5f);
            float dot = q.transform(new Vector3f(1, 0, 0)).dot(right);
            if (dot > bestDot) { bestDot = dot; best = q; bestQuarter = quarter; }
        }
        double scale = SubLevelGrip.scale(sub);
        // Even quarter turns keep the part's x size across the body; odd ones swap in its z size.
        double across = bestQuarter % 2 == 0 ? part.getXsize() : part.getZsize();
        return new GripGeometry.Box(centre, best, across * 0.5 * scale, part.getYsize() * scale);
    }

    // ── shared geometry ───────────────────────────────────────────────────────────

    /** Where an entity is gripped: its box centre, moved to the band height for it. */
    private static Vec3 gripPoint(Entity entity, GripSpec s) {
        // bandMid 0.5 keeps the box centre. For a 2-high entity, bandMid 0.75 moves the point up
        // by 0.5.
        return entity.getBoundingBox().getCenter().add(0, (s.bandMid(entity) - 0.5) * entity.getBbHeight(), 0);
    }

    // ── held truth ──────────────────────────────────────────────────────────────

    /** Starts the hang at the grip point and resets the tick attitudes. */
    private void startHang(Vec3 grip, Vec3 hips, Quaternionfc attitude) {
        hang.start(grip, hips);
        tickTurn.set(attitude);
        tickTurnO.set(attitude);
    }

    /**
     * The grip's hips in the world: the spec's middle, scaled, plus the stance, which is the drawn one
     * on a client that has drawn it and the reported one otherwise.
     */
    private Vec3 hips(GripSpec s, Quaternionfc attitude, double size) {
        // The drawn stance is used only on a client that has drawn the hips; the server uses the
        // reported one.
        Vec3 stood = drawnHips.seen() ? drawnHips.stood(1) : reportedStood();
        return GripGeometry.worldPoint(body.position(), body.getBbHeight() * 0.5, attitude,
                s.middle().scale(size).add(stood));
    }

    /**
     * Places the held entity, lifted just enough to stand on any block it would be inside of, as long
     * as the lift is no more than half its height.
     */
    private static GripGeometry.Placement outOfTheGround(Entity entity, Vec3 pivot, Quaternionf turn, GripSpec s) {
        GripGeometry.Placement p = GripGeometry.hang(pivot, turn, entity.getBbHeight(), s.bandMid(entity));
        AABB box = entity.getDimensions(entity.getPose()).makeBoundingBox(p.boxOrigin());
        double top = box.minY;
        for (VoxelShape shape : entity.level().getBlockCollisions(entity, box))
            if (!shape.isEmpty()) top = Math.max(top, shape.max(Direction.Axis.Y));
        double lift = top - box.minY;
        // A lift under 1.0e-4 counts as none. A lift over half the entity's height is refused and
        // the first placement is kept. For a 1.8-high box, up to 0.9 is lifted.
        return lift <= 1.0e-4 || lift > box.getYsize() * 0.5 ? p
                : GripGeometry.hang(pivot.add(0, lift, 0), turn, entity.getBbHeight(), s.bandMid(entity));
    }

    /** The reported stance, or zero once it is more than 40 ticks old. */
    private Vec3 reportedStood() {
        // A stance not reported for over 40 ticks falls back to zero.
        return body.level().getGameTime() - reportedStoodAt <= 40 ? reportedStood : Vec3.ZERO;
    }

    /**
     * Sends the drawn stance to the server, from the part reporter only, at most every 5 ticks and only
     * when it moved more than 0.05.
     */
    public void reportStance(int localId) {
        if (body.partReporter() != localId || !drawnHips.seen()) return;
        if ((long) body.tickCount - sentStoodTick < 5) return;
        Vec3 stood = drawnHips.stood(1);
        // A stance within 0.05 of the last one sent is not resent.
        if (sentStood != null && stood.distanceTo(sentStood) <= 0.05) return;
        sentStood = stood;
        sentStoodTick = body.tickCount;
        FaunaNetwork.sendToServer(new GripStancePayload(body.getId(), stood));
    }

    /** A stance from the part reporter; non-finite ones and ones beyond the longest reach are ignored. */
    public void acceptStance(int senderId, Vec3 offset) {
        // Only the part reporter may set the stance; others are ignored.
        if (senderId != body.partReporter()) return;
        if (!Double.isFinite(offset.x) || !Double.isFinite(offset.y) || !Double.isFinite(offset.z)) return;
        // A stance longer than the longest reach at this size is dropped.
        if (offset.length() > spec().longestReach() * GripRules.size(body)) return;
        this.reportedStood = offset;
        this.reportedStoodAt = body.level().getGameTime();
    }

    // ── the physics side ──────────────────────────────────────────────────────────────────────

    /** This body's grip sheet, laden by the current load. */
    private PhysicsSheet.Grip physics() {
        return PhysicsSheet.of(body).grip().laden(load());
    }

    /** Whether the spec allows gripping in the body's current medium. */
    private boolean allowed(GripSpec s) {
        // Flying takes precedence over aquatic when both hold.
        GripSpec.Medium medium = body.isFlying()
                ? GripSpec.Medium.AIR
                : body.isAquatic() ? GripSpec.Medium.WATER : GripSpec.Medium.GROUND;
        return s.media().contains(medium);
    }

    // ── manual drop ────────────────────────────────────────────────────────────────────────

    public enum Release { DROP, SET_DOWN, LET_GO }

    /**
     * Lets go of whatever is held. A dropped entity is thrown with the hang's swing; one set down
     * stops and is kept no lower than the body.
     */
    public void release(Release how) {
        // The joint is removed and clients are told no structure is held before the entity part
        // runs.
        if (deck != null || joint != null) {
            if (joint != null) joint.remove();
            joint = null;
            deck = null;
            deckPart = null;
            lastAnchor = null;
            tellDeck(null);
        }
        Entity entity = held;
        // The prompt is ended while the entity is still known, so the held player is told it is
        // closed.
        endEscape(entity);
        held = null;
        claim = null;
        saved = null;
        fellThrough = null;
        forced = false;
        heldByForce = false;
        benchHold = false;
        pull = Vec3.ZERO;
        body.getEntityData().set(FaunaBase.DATA_GRIP_PULL, new Vector3f());
        body.getEntityData().set(FaunaBase.DATA_GRIP_HELD, -1);
        setLoad(0f);
        setState(GripState.NONE);
        // With only a structure held, the shared state is cleared and there is no entity to let
        // go.
        if (entity == null) return;

        unmark(entity);
        // The fall distance is reset, so a drop does not count the time spent hanging.
        entity.fallDistance = 0f;
        if (how == Release.DROP) {
            // swing is how much faster the hang moves than the grippers carrying it. With fling 1
            // the entity leaves at the hang's velocity. With fling 1.5, hang velocity (1,0,0) and
            // carrier (0.6,0,0), swing is 0.4 and the throw is (1.2,0,0).
            Vec3 swing = hang.velocity().subtract(hang.carrier());
            Vec3 thrown = hang.velocity().add(swing.scale(PhysicsSheet.of(body).grip().fling() - 1.0));
            entity.setDeltaMovement(thrown);
            // hurtMarked makes the server send the new velocity to the client.
            entity.hurtMarked = true;
            Grip.thrown(entity, PhysicsSheet.of(body).grip().thrownDrag());
            LOGGER.debug("[Grip] {} lets go of {}: thrown at {}, the grippers moving at {}",
                    body.getName().getString(), entity.getName().getString(), thrown, hang.carrier());
        } else if (how == Release.SET_DOWN) {
            entity.setDeltaMovement(Vec3.ZERO);
            // Set down, the entity is kept no lower than the body's feet.
            entity.teleportTo(entity.getX(), Math.max(entity.getY(), body.getY()), entity.getZ());
            entity.hurtMarked = true;
        }
    }

    /**
     * The body is leaving the level. Destroyed, it drops what it holds; only unloaded, it keeps the
     * claim so the entity is taken again when the body returns.
     */
    public void bodyRemoved(boolean destroyed) {
        // A client only clears its local view; the server decides about claims.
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
            // release() is not used here because it clears the claim and syncs a set-down or drop;
            // an unloaded body keeps the claim and is saved with it, so the entity is taken again
            // when both are loaded.
            UUID kept = claim;
            endEscape(held);
            unmark(held);
            held = null;
            claim = kept;
        }
    }

    private void mark(Entity entity) {
        Held h = (Held) entity;
        // placed is reset, so the first place() seeds the previous position from the current one.
        h.liberanimalium$pin().placed = false;
        h.liberanimalium$setHolder(body);
        entity.noPhysics = true;
    }

    private void unmark(Entity entity) {
        Held h = (Held) entity;
        // The holder is cleared only if it is still this body, so another grip's hold is left
        // alone.
        if (h.liberanimalium$holder() == body) h.liberanimalium$setHolder(null);
        h.liberanimalium$pin().placed = false;
        // Spectators keep noPhysics.
        if (!entity.isSpectator()) entity.noPhysics = false;
        entity.setOnGround(false);
    }

    private void setState(GripState state) {
        body.getEntityData().set(FaunaBase.DATA_GRIP_STATE, (byte) state.ordinal());
    }

    /** Sets the synced load and recalculates stats when it changes. */
    private void setLoad(float load) {
        // An unchanged load skips the sync and the stat recalculation.
        if (load() == load) return;
        body.getEntityData().set(FaunaBase.DATA_GRIP_LOAD, load);
        body.recalculateStats();
    }

    // ── debug and command ───────────────────────────────────────────────────────────────────

    /**
     * Makes the body take something on request and reports what happened. Without {@code anyway} it
     * only starts a forced reach; with it, it takes the nearest fitting entity within 8 blocks at once,
     * or lists why each entity there was refused.
     */
    public String force(boolean anyway) {
        GripSpec s = spec();
        if (!s.grips()) return "has no grip block";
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
        // The nearest entity by squared distance within 8 blocks that fits both shape and weight
        // is taken.
        for (Entity e : body.level().getEntities(body, body.getBoundingBox().inflate(8), e -> fitsShape(e, s, size) && fitsWeight(e))) {
            double d = e.distanceToSqr(body);
            if (d < nearest) { nearest = d; best = e; }
        }
        if (best == null) {
            StringBuilder why = new StringBuilder(String.format(Locale.ROOT,
                    "finds nothing it can lift within %d blocks (size %.2f, lifts %.0f)", 8, size, GripRules.capacity(body)));
            for (Entity e : body.level().getEntities(body, body.getBoundingBox().inflate(8), e -> true)) {
                String refused = !fitsShape(e, s, size) ? "shape"
                        : !fitsWeight(e) ? String.format(Locale.ROOT, "weight %.0f", GripRules.mass(e)) : "?";
                why.append("; ").append(e.getName().getString()).append(": ").append(refused);
            }
            return why.toString();
        }
        forced = true;
        take(best, s, tickAttitude(), size);
        // Taken outside an allowed medium, the hold is kept until the medium allows gripping.
        benchHold = !allowed(s);
        return "takes " + best.getName().getString() + String.format(Locale.ROOT, " (load %.2f)", load());
    }

    /** Starts a forced reach to catch the given entity, when nothing is held and the medium allows it. */
    public void reachFor(Entity entity) {
        if (held != null || deck != null || !allowed(spec())) return;
        saved = entity.getUUID();
        crouchLifted = false;
        forced = true;
        if (state() != GripState.REACHING) setState(GripState.REACHING);
    }

    /** Stops reaching for the saved entity, unless something is already held. */
    public void stopReaching() {
        // Once something is held, the rescue is not cancelled here.
        if (held != null || saved == null) return;
        saved = null; fellThrough = null;
        forced = false;
        if (state() == GripState.REACHING) setState(GripState.NONE);
    }

    /** Whether this body can catch in the air. */
    public boolean catches() {
        GripSpec s = spec();
        return s.grips() && s.media().contains(GripSpec.Medium.AIR);
    }

    /** Takes the entity at once if the grip is empty and it fits; returns whether it was taken. */
    public boolean takeNow(Entity entity) {
        GripSpec s = spec();
        if (!s.grips() || held != null || deck != null || !fitsShape(entity, s, GripRules.size(body)) || !fitsWeight(entity)) return false;
        take(entity, s, tickAttitude(), GripRules.size(body));
        return true;
    }

    /** The eased weight, 0 to 1, interpolated for the frame. */
    public float shownWeight(float partial) {
        return Mth.lerp(partial, weightO, weight);
    }

    /** Whether the grip is closed on something. */
    public boolean closing() {
        return held != null || deck != null;
    }

    /**
     * Where the held entity is drawn this frame. On a client that has drawn the hips, the hang is
     * carried into the drawn hips' frame and the drawn beat is added.
     */
    @Nullable
    public GripGeometry.Placement drawn(float partial) {
        Entity e = held;
        if (e == null || !hang.started()) return null;
        GripSpec s = spec();
        Vec3 pivot = hang.pivot(partial);
        Quaternionf turn = hang.turn(partial);

        if (body.level().isClientSide() && drawnHips.seen()) {
            double time = body.tickCount + partial;
            Quaternionf frame = drawnHips.turn();
            // lead turns the hang out of the attitude interpolated for this frame and into the
            // drawn hips' frame, so the hang follows what the client drew rather than the tick
            // attitude.
            Quaternionf lead = new Quaternionf(frame)
                    .mul(new Quaternionf(tickTurnO).slerp(tickTurn, partial).conjugate());
            Vec3 stood = drawnHips.stood(partial);
            Vec3 stance = GripGeometry.worldPoint(drawnHips.at(time, body.getPosition(partial)),
                    body.getBbHeight() * 0.5, frame, s.middle().scale(GripRules.size(body)).add(stood));
            // the hang relative to its hips, turned into the drawn frame
            Vec3 hung = pivot.subtract(hang.hips(partial));
            Vector3f swung = lead.transform(new Vector3f((float) hung.x, (float) hung.y, (float) hung.z));
            PhysicsSheet.Grip physics = physics();
            Vec3 beat = GripGeometry.worldDirection(frame, drawnHips.answer(time,
                    drawnHips.hips(time).subtract(stood),
                    physics.beatRate(), physics.beatDamping()));
            pivot = stance.add(swung.x, swung.y, swung.z).add(beat);
            turn = lead.mul(turn);
        }
        return outOfTheGround(e, pivot, turn, s);
    }


    /** The band height for what is held or aimed at; see {@link #lastBandMid}. */
    public double bandMid() {
        if (deck != null || reachDeck != null) return spec().bandMid();
        if (held != null) return spec().bandMid(held);
        if (reachTarget != null) return spec().bandMid(reachTarget);
        return Double.isNaN(lastBandMid) ? spec().bandMid() : lastBandMid;
    }

    /**
     * The box to draw for the grip this frame: the held entity or structure, else the one aimed at,
     * else the last held box relative to the body while the weight eases out.
     */
    @Nullable
    public GripGeometry.Box box(float partial, Quaternionfc attitude) {
        Vec3 drawnAt = body.getPosition(partial);
        Entity e = held;
        if (e != null) {
            GripGeometry.Placement p = drawn(partial);
            if (p == null) return null;
            Quaternionf rotation = new Quaternionf(p.rotation());
            // The box is stored relative to the body, so the release box follows the body while
            // the weight eases out.
            Quaternionf inverse = new Quaternionf(attitude).conjugate();
            Vector3f local = inverse.transform(new Vector3f(
                    (float) (p.centre().x - drawnAt.x), (float) (p.centre().y - drawnAt.y), (float) (p.centre().z - drawnAt.z)));
            lastBoxCentre = new Vec3(local.x, local.y, local.z);
            lastBoxTurn = new Quaternionf(inverse).mul(rotation);
            lastBoxHalfWidth = e.getBbWidth() * 0.5;
            lastBoxHeight = e.getBbHeight();
            lastBandMid = spec().bandMid(e);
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
            Vec3 at = target.getPosition(partial);
            // a target is drawn turned with the body's yaw
            float yaw = Mth.rotLerp(partial, body.yBodyRotO, body.yBodyRot);
            return new GripGeometry.Box(at.add(0, target.getBbHeight() * 0.5, 0),
                    GripGeometry.yawOnly(yaw, new Quaternionf()), target.getBbWidth() * 0.5, target.getBbHeight());
        }
        // Nothing is drawn once the weight has eased to zero or before anything was held.
        if (lastBoxCentre == null || weight <= 0) return null;

        Vector3f world = new Quaternionf(attitude).transform(
                new Vector3f((float) lastBoxCentre.x, (float) lastBoxCentre.y, (float) lastBoxCentre.z));
        return new GripGeometry.Box(drawnAt.add(world.x, world.y, world.z),
                new Quaternionf(attitude).mul(lastBoxTurn), lastBoxHalfWidth, lastBoxHeight);
    }

    // ── persistence ─────────────────────────────────────────────────────────────

    @Override
    public void save(CompoundTag tag) {
        // The held entity's id, or an unloaded claim, is saved; with neither, nothing is written.
        UUID who = held != null ? held.getUUID() : claim;
        if (who == null) return;
        tag.putUUID(KEY_HELD, who);
        tag.putDouble(KEY_PULL + "X", pull.x);
        tag.putDouble(KEY_PULL + "Y", pull.y);
        tag.putDouble(KEY_PULL + "Z", pull.z);
    }

    @Override
    public void load(CompoundTag tag) {
        claim = tag.hasUUID(KEY_HELD) ? tag.getUUID(KEY_HELD) : null;
        // The pull is read only with a claim, so a save with nothing held loads as zero.
        pull = claim == null ? Vec3.ZERO : new Vec3(
                tag.getDouble(KEY_PULL + "X"), tag.getDouble(KEY_PULL + "Y"), tag.getDouble(KEY_PULL + "Z"));
    }
}

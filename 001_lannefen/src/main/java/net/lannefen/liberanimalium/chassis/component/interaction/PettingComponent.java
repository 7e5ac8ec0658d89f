package net.lannefen.liberanimalium.chassis.component.interaction;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.lannefen.liberanimalium.body.touch.TouchState;
import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.chassis.component.FaunaMultipartComponent;
import net.lannefen.liberanimalium.chassis.component.IFaunaComponent;
import net.lannefen.liberanimalium.fauna.api.Check;
import net.lannefen.liberanimalium.fauna.api.Ladder;
import net.lannefen.liberanimalium.fauna.api.Touch;
import net.lannefen.liberanimalium.fauna.api.Valence;
import net.lannefen.liberanimalium.fauna.core.FaunaMind;
import net.lannefen.liberanimalium.fauna.core.PairSession;
import net.lannefen.liberanimalium.fauna.know.Courtship;
import net.lannefen.liberanimalium.fauna.know.Knowledge;
import net.lannefen.liberanimalium.network.FaunaNetwork;
import net.lannefen.liberanimalium.network.HoldMarkMessage;
import net.lannefen.liberanimalium.network.TouchGestureMessage;
import net.lannefen.liberanimalium.platform.part.PartBody;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Server side of petting: tracks players holding a gesture on this body, delivers their
 * touches to its mind while the hold stays legal, and tells nearby players' clients
 * which grip they may start ({@link HoldMarkMessage}).
 */
public class PettingComponent implements IFaunaComponent {
    /**
     * Set in onAttach; every other method assumes the component is already attached.
     */
    private FaunaBase body;

    /** One player's hold on this body: its mode, when it began, when the next stroke is
     *  due, and how many consecutive ticks a held-out hand has been in reach. */
    private static final class Hold {
        final HoldMark mode;
        final long since;
        long next;
        int inReach;

        Hold(HoldMark mode, long since) {
            this.mode = mode;
            this.since = since;
            // The first stroke is due on the same tick the hold begins.
            this.next = since;
        }
    }

    /**
     * Holds one entry per player UUID. The marked set holds the players sent a non-NONE mark in
     * the last scan, so they can be cleared later.
     */
    private final Map<UUID, Hold> holds = new HashMap<>();
    private final Set<UUID> marked = new HashSet<>();

    @Override
    public void onAttach(FaunaBase host) { this.body = host; }

    /**
     * Starts or stops a player's hold. Stopping is always honored; starting uses the
     * grip this body grants the player, and only if the hold would be legal.
     */
    public void hold(Player player, boolean on) {
        if (!on) {
            if (holds.remove(player.getUUID()) != null)
                TouchGestureMessage.show(player, TouchState.Gesture.NONE);
            return;
        }
        // A second start while holding is ignored; it never switches the mode.
        if (holds.containsKey(player.getUUID())) return;
        // A tamed body always offers PET, even though markFor answers NONE once tamed.
        HoldMark mode = body.isTame() ? HoldMark.PET : markFor(player.getUUID());
        if (mode == HoldMark.NONE || !keeps(player, mode)) return;
        holds.put(player.getUUID(), new Hold(mode, body.level().getGameTime()));
        TouchGestureMessage.show(player, mode == HoldMark.HAND
                ? TouchState.Gesture.REACH : TouchState.Gesture.STROKE);
    }

    /** Whether this player currently holds a hand out to this body. */
    public boolean handOut(UUID player) {
        Hold hold = holds.get(player);
        return hold != null && hold.mode == HoldMark.HAND;
    }

    /**
     * The grip this body grants this player right now; always NONE when tamed or
     * without a mind.
     */
    public HoldMark markFor(UUID courter) {
        FaunaMind mind = body.faunaMind();
        if (body.isTame() || mind == null) return HoldMark.NONE;
        Knowledge knowledge = mind.knowledge();
        Courtship courtship = knowledge.courtship();
        Ladder.StageDef stage = mind.ladderFor().stageOf(Check.Engagement.TOUCH);
        Check asked = courtship.asking(courter);
        PairSession bout = PairSession.find(body.faunaId(), courter);
        return HoldMark.of(
                knowledge.courting(body, knowledge.about(courter)),
                courtship.rung(courter), courtship.touched(courter),
                asked != null && asked.engages() == Check.Engagement.TOUCH,
                Courtship.handOut(stage),
                body.tamingMatrix().act("groom") == Valence.HATES,
                bout != null && "play".equals(bout.kind()));
    }

    @Override
    public void serverTick() {
        long now = body.level().getGameTime();
        // Runs whether or not anyone holds; a scan for no holds still clears stale marks.
        if (now % SCAN_INTERVAL == 0) mark();
        if (holds.isEmpty()) return;
        Iterator<Map.Entry<UUID, Hold>> it = holds.entrySet().iterator();
        while (it.hasNext()) {
            var entry = it.next();
            Hold hold = entry.getValue();
            Player player = body.level().getPlayerByUUID(entry.getKey());
            // A player no longer in the level can't be messaged, so their gesture state is cleared
            // by UUID.
            if (player == null || !keeps(player, hold.mode)) {
                it.remove();
                if (player != null) TouchGestureMessage.show(player, TouchState.Gesture.NONE);
                else TouchState.set(entry.getKey(), false, TouchState.Gesture.NONE);
                continue;
            }
            FaunaMind mind = body.faunaMind();
            // Without a mind, the hold stays open but delivers no touches.
            if (mind == null) continue;
            if (hold.mode == HoldMark.HAND) {
                // a held-out hand touches once per HAND_TICKS consecutive ticks in reach;
                // leaving reach starts the count over
                hold.inReach = within(player, PetTuning.REACH)
                        ? hold.inReach + 1 : 0;
                // Touches at 4, 8, 12 ... consecutive ticks in reach. The growing count is passed
                // as the held time.
                if (hold.inReach == 0 || hold.inReach % PetTuning.HAND_TICKS != 0) continue;
                feel(mind, player, hold.inReach, Touch.Hand.HELD_OUT);
                continue;
            }
            if (now < hold.next) continue;
            // Strokes come at 0, 60, 120 ... ticks after the start. The held time adds the 10-tick
            // lead-in, so it reads 10, 70, 130.
            hold.next = now + PetTuning.STROKE_TICKS;
            feel(mind, player, (int) (now - hold.since) + PetTuning.HOLD_TICKS,
                    Touch.Hand.STROKE);
        }
    }

    private void feel(FaunaMind mind, Player player, int heldTicks, Touch.Hand hand) {
        mind.perception().deliver(body, new Touch(player.getUUID(),
                body.kindOfAttacker(player), player.position(), mind.age(),
                heldTicks, true, hand));
    }

    /** Nearby-player mark scan cadence, in server ticks. */
    private static final int SCAN_INTERVAL = 10;

    private void mark() {
        // When tamed or mindless this set stays empty, so every player marked earlier is cleared
        // below.
        Set<UUID> now = new HashSet<>();
        if (!body.isTame() && body.faunaMind() != null) {
            for (Player player : body.level().players()) {
                if (!(player instanceof ServerPlayer server)
                        || player.distanceToSqr(body) > 32.0 * 32.0) continue;
                HoldMark mark = markFor(player.getUUID());
                if (mark == HoldMark.NONE) continue;
                now.add(player.getUUID());
                FaunaNetwork.sendToPlayer(new HoldMarkMessage(body.getId(), mark), server);
            }
        }
        for (UUID gone : marked) {
            if (now.contains(gone)) continue;
            // players no longer granted a grip get their mark cleared
            if (body.level().getPlayerByUUID(gone)
                    instanceof ServerPlayer server)
                FaunaNetwork.sendToPlayer(new HoldMarkMessage(body.getId(),
                        HoldMark.NONE), server);
        }
        marked.clear();
        // Only this scan's recipients are remembered for clearing next time.
        marked.addAll(now);
    }

    /** Whether a hold in this mode stays legal: both alive, same level, player not
     *  spectating, riding or sneaking, main hand empty, in reach - and, untamed, the
     *  grant still standing. */
    private boolean keeps(Player player, HoldMark mode) {
        if (!body.isAlive() || !player.isAlive() || player.isSpectator()
                || player.isPassenger() || player.isShiftKeyDown()
                || !player.getMainHandItem().isEmpty()
                || player.level() != body.level()) return false;
        // Once tamed, only PET holds survive. A HAND hold begun before taming ends on the next
        // tick.
        if (body.isTame())
            return mode == HoldMark.PET && within(player, PetTuning.REACH);
        // The grant must still match the held mode. After the first touch the grant turns to PET,
        // so the HAND hold ends and the player must start a new hold.
        if (markFor(player.getUUID()) != mode) return false;
        if (mode == HoldMark.PET) return within(player, PetTuning.REACH);
        // a held-out hand also needs an empty offhand and stays within 32 blocks
        return player.getOffhandItem().isEmpty()
                && player.distanceToSqr(body) <= 32.0 * 32.0;
    }

    /** Eye-to-box reach: the body's hitbox first, then any multipart parts. */
    private boolean within(Player player, double reach) {
        Vec3 eye = player.getEyePosition();
        double limit = reach * reach;
        // Strict comparison. The distance is zero when the eye is inside the box.
        if (body.getBoundingBox().distanceToSqr(eye) < limit) return true;
        FaunaMultipartComponent multipart = body.componentRegistry.get(
                FaunaMultipartComponent.class);
        // Bodies without parts are measured by their own hitbox alone.
        if (multipart == null) return false;
        for (PartBody<?> part : multipart.getParts())
            if (part.getBoundingBox().distanceToSqr(eye) < limit) return true;
        return false;
    }
}

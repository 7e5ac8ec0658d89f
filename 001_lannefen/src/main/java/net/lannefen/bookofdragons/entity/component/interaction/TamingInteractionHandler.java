package net.lannefen.bookofdragons.entity.component.interaction;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.lannefen.liberanimalium.body.gameplay.TamingPredicate;
import net.lannefen.liberanimalium.body.touch.TouchState;
import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.chassis.component.interaction.IFaunaInteractionHandler;
import net.lannefen.liberanimalium.fauna.api.Check;
import net.lannefen.liberanimalium.fauna.api.Ladder;
import net.lannefen.liberanimalium.fauna.api.Touch;
import net.lannefen.liberanimalium.fauna.core.FaunaMind;
import net.lannefen.liberanimalium.fauna.core.PairSession;
import net.lannefen.liberanimalium.fauna.know.Courtship;
import net.lannefen.liberanimalium.fauna.know.Knowledge;
import net.lannefen.liberanimalium.network.FaunaNetwork;
import net.lannefen.liberanimalium.network.TouchGestureMessage;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;

/**
 * Touch taming of an untamed dragon: petting and brushing are delivered to the
 * dragon's mind as a {@link Touch}, and the {@link Courtship.TouchFace} resolved
 * from the taming matrix's {@code groom} act decides the result. A touch stage of
 * the {@link Ladder} may require a held item and a crouch. Holding the interaction
 * accumulates a per-player hold, and a held brush is mirrored to clients as a gesture.
 */
public class TamingInteractionHandler implements IFaunaInteractionHandler {
    /** A touch gap up to this long still reads as one held touch. */
    private static final long HOLD_GRACE_TICKS = 12L;
    /** Length of one brush stroke; the sound plays during the start of each stroke. */
    private static final int BRUSH_STROKE_TICKS = 10;

    /** Per-player hold state: {@code held} accumulates toward one {@link Touch};
     *  {@code gesture} mirrors what the hand is doing so only a real change is
     *  rebroadcast. */
    private static final class Hold {
        long last;
        int held;
        TouchState.Gesture gesture = TouchState.Gesture.NONE;
    }

    private final Map<UUID, Hold> holds = new HashMap<>();

    /**
     * Acts only on an untamed dragon that has a mind. Without wooing there is no touch stage, and
     * then fits is always false.
     */
    @Override
    public InteractionResult handle(FaunaBase dragon, Player player, InteractionHand hand) {
        if (dragon.isTame()) return InteractionResult.PASS;
        FaunaMind mind = dragon.faunaMind();
        if (mind == null) return InteractionResult.PASS;
        UUID courter = player.getUUID();
        Knowledge know = mind.knowledge();
        boolean wooing = know.courting(dragon, know.about(courter))
                && know.courtship().playing(courter);
        Ladder.StageDef touchStage =
                wooing ? mind.ladderFor().stageOf(Check.Engagement.TOUCH) : null;
        boolean fits = fits(dragon, player, hand, touchStage);
        // Outside a play session, a non-fitting held item leaves the interaction to others.
        PairSession open =
                PairSession.find(dragon.faunaId(), courter);
        boolean playing = open != null && "play".equals(open.kind());
        // An empty hand always goes on, even outside play with no fitting stage.
        if (!playing && !fits && !dragon.handStack(player, hand).isEmpty()) return InteractionResult.PASS;
        long now = dragon.level().getGameTime();
        // The hold advances on every call that gets this far, including calls absorbed just below.
        Hold hold = accumulate(courter, now);
        if (hold.held > 0) {
            // A continued hold is absorbed unless the touch stage itself needs hold time.
            boolean dwell = playing || touchStage == null || touchStage.holdTicks() == 0;
            if (dwell) return InteractionResult.CONSUME;
        }
        if (playing) open.join(courter);
        // A fitting touch stage that asks for an item is shown as a brush.
        TouchState.Gesture gesture = fits && touchStage != null && touchStage.item() != null
                ? TouchState.Gesture.BRUSH : TouchState.Gesture.NONE;
        gesture(player, hold, gesture);
        // The brush sound plays only during the first ticks of each stroke.
        if (gesture == TouchState.Gesture.BRUSH && hold.held % BRUSH_STROKE_TICKS < 4) {
            dragon.level().playSound(null, dragon.getX(), dragon.getY(), dragon.getZ(),
                    SoundEvents.BRUSH_GENERIC, SoundSource.PLAYERS, 1.0f, 1.0f);
        }
        // Every touch reaches the mind's perception.
        mind.perception().deliver(dragon, new Touch(
                courter, dragon.kindOfAttacker(player), player.position(), mind.age(), hold.held, fits));
        // CATCH gives SUCCESS. Every other face is absorbed as CONSUME.
        Courtship.TouchFace face = Courtship.faceOf(dragon.tamingMatrix().act("groom"), touchStage, fits,
                hold.held, playing);
        // A CHECK resets the accumulated hold.
        if (face == Courtship.TouchFace.CHECK) {
            hold.held = 0;
            return InteractionResult.CONSUME;
        }
        return face == Courtship.TouchFace.CATCH ? InteractionResult.SUCCESS : InteractionResult.CONSUME;
    }

    /** Server-side: drops holds whose grace has lapsed, clearing the player's
     *  gesture if the player is still present. */
    public void tickHolds(FaunaBase dragon) {
        // Holds are dropped only on the server and only after the grace runs out. A gap of exactly
        // 12 ticks is kept, matching accumulate.
        if (dragon.level().isClientSide() || holds.isEmpty()) return;
        long now = dragon.level().getGameTime();
        Iterator<Map.Entry<UUID, Hold>> it = holds.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Hold> e = it.next();
            Hold hold = e.getValue();
            if (now - hold.last > HOLD_GRACE_TICKS) {
                Player player = dragon.level().getPlayerByUUID(e.getKey());
                // A player who has left gets no gesture message. The entry is just removed.
                if (player != null) gesture(player, hold, TouchState.Gesture.NONE);
                // Removing through the iterator keeps the loop over the map valid.
                it.remove();
            }
        }
    }

    /** Extends the player's hold by the gap since the last touch when it is within
     *  the grace; otherwise the hold starts over at zero. */
    private Hold accumulate(UUID courter, long now) {
        // Long.MIN_VALUE marks a fresh hold, so the first gap reads as unbounded and now - last
        // cannot overflow.
        Hold hold = holds.computeIfAbsent(courter, u -> {
            Hold h = new Hold();
            h.last = Long.MIN_VALUE;
            return h;
        });
        long gap = hold.last == Long.MIN_VALUE ? Long.MAX_VALUE : now - hold.last;
        // Touches at 100, 105 and 112 give held 0, 5 and 12. A touch at 125 (gap 13) resets to 0.
        // A negative gap also resets. The cast is exact because gap is at most 12.
        hold.held = gap >= 0 && gap <= HOLD_GRACE_TICKS ? hold.held + (int) gap : 0;
        hold.last = now;
        return hold;
    }

    /** Records a changed gesture and sends it to the player and tracking clients. */
    private static void gesture(Player player, Hold hold, TouchState.Gesture gesture) {
        // An unchanged gesture is neither stored again nor rebroadcast.
        if (hold.gesture == gesture) return;
        hold.gesture = gesture;
        TouchState.set(player.getUUID(), false, gesture);
        FaunaNetwork.sendToClientsTrackingAndSelf(
                new TouchGestureMessage(player.getId(), gesture), player);
    }

    /** The accumulated hold for one player. */
    public int holdFor(UUID courter) {
        Hold hold = holds.get(courter);
        return hold == null ? 0 : hold.held;
    }

    /** Whether this touch meets the touch stage: a crouch when the stage asks for
     *  one, and the stage's item, or an empty hand when it names none. */
    private static boolean fits(FaunaBase dragon, Player player, InteractionHand hand,
            Ladder.StageDef stage) {
        // Without a touch-engaged stage, nothing fits.
        if (stage == null || stage.check().engages() != Check.Engagement.TOUCH) {
            return false;
        }
        if (stage.crouched() && !player.isShiftKeyDown()) return false;
        TamingPredicate wanted = TamingPredicate.forKey(stage.item());
        // When no predicate resolves for the stage's item, only an empty hand fits.
        return wanted == null
                ? dragon.handStack(player, hand).isEmpty()
                : wanted.test(dragon, player);
    }

}

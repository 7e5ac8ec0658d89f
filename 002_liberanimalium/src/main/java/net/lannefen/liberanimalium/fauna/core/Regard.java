package net.lannefen.liberanimalium.fauna.core;

import java.util.UUID;

import net.lannefen.liberanimalium.fauna.api.Halter;
import net.lannefen.liberanimalium.fauna.api.Order;
import net.lannefen.liberanimalium.fauna.api.RelationType;
import net.lannefen.liberanimalium.fauna.api.Stance;
import net.lannefen.liberanimalium.fauna.drive.Drive;
import net.lannefen.liberanimalium.fauna.drive.PlayDrive;
import net.lannefen.liberanimalium.fauna.know.Representation;
import net.lannefen.liberanimalium.fauna.know.SocialBook;

/**
 * How the creature regards whoever it is watching, as a value in [-1, 1]: {@code -1} shows
 * the teeth, {@code +1} the tail.
 */
final class Regard {

    private Regard() {
    }

    /** While engaged, regard is {@code -1}. */
    static float read(FaunaMind mind, Stance stance, float wariness) {
        if (mind.engagedId() != null) {
            // Engagement wins outright; owner, gaze and opinion are not read.
            return of(true, false, false, 0f, false, 0f, 0f, false);
        }
        UUID owner = Halter.of(mind.handle()).ownerId();
        UUID watched = mind.gazeHold().creature();
        // A creature under command with no gaze target regards its owner; watched stays null when
        // there is no owner.
        if (watched == null && holds(mind, "command")) {
            watched = owner;
        }
        float like = 0f;
        float fear = 0f;
        boolean kin = false;
        if (watched != null) {
            SocialBook.Opinion opinion = mind.knowledge().social().of(watched);
            like = opinion.like();
            fear = opinion.fear();
            Representation rep = mind.knowledge().of(watched);
            // Kin means the owner or a creature related as pack.
            kin = watched.equals(owner)
                    || (rep != null && rep.relation().type() == RelationType.PACK);
        }
        // Counts as playing when holding the play drive, or when a play drive is present and the
        // creature is playful without holding it.
        boolean playing = holds(mind, "play")
                || (mind.arbiter().drives().stream().anyMatch(d -> "play".equals(d.id()))
                        && PlayDrive.playful(mind.context()));
        return of(
                false,
                stance != Stance.NONE,
                // A concealing maneuver, or creeping along with a crouching owner.
                mind.maneuvers().concealing() || creepingWithOwner(mind),
                wariness,
                playing,
                like,
                fear,
                kin);
    }

    /**
     * Whether the creature, holding the command drive, follows an owner who is crouching and
     * not riding it.
     */
    static boolean creepingWithOwner(FaunaMind mind) {
        if (!holds(mind, "command")) return false;
        UUID owner = Halter.of(mind.handle()).ownerId();
        return owner != null && Halter.of(mind.handle()).order() == Order.FOLLOW
                && Halter.of(mind.handle()).ownerCrouching() && !Halter.of(mind.handle()).riddenBy(owner);
    }

    private static boolean holds(FaunaMind mind, String id) {
        Drive held = mind.holder();
        return held != null && id.equals(held.id());
    }

    /**
     * Widening signals (play, liking, kin) minus narrowing ones (bristling, stalking,
     * wariness, fear, dislike), clamped to [-1, 1].
     */
    static float of(boolean engaged, boolean bristling, boolean stalking, float wariness,
                    boolean playful, float like, float fear, boolean kin) {
        if (engaged) return -1f;
        // The strongest single narrowing signal counts, not their sum; dislike enters as negated
        // like. Like 0.6 and fear 0.3 give narrow 0.3, wide 0.6, result 0.3.
        float narrow = Math.max(
                Math.max(bristling ? FaunaTuning.REGARD_BRISTLE : 0f, stalking ? FaunaTuning.REGARD_STALK : 0f),
                Math.max(Math.max(wariness, fear), -like));
        float wide = Math.max(Math.max(playful ? FaunaTuning.REGARD_PLAY : 0f, like), kin ? FaunaTuning.REGARD_KIN : 0f);
        // Clamped so wariness or fear above 1 still reads as at most -1.
        return Math.max(-1f, Math.min(1f, wide - narrow));
    }
}

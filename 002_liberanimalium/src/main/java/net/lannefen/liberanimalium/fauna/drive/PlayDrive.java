package net.lannefen.liberanimalium.fauna.drive;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.fauna.api.Check;
import net.lannefen.liberanimalium.fauna.api.RelationType;
import net.lannefen.liberanimalium.fauna.identity.Trait;
import net.lannefen.liberanimalium.fauna.know.Representation;
import net.lannefen.liberanimalium.fauna.know.Wants;

/**
 * Play with a chosen partner. Boredom drives the bid; a player's invitation
 * to a game raises it, and an ongoing game with a player is kept up by the
 * animal's eagerness.
 */
public final class PlayDrive implements Drive {

    public static final String ID = "play";

    @Override
    public String id() {
        return ID;
    }

    @Override
    public Wants.Want shows() {
        return Wants.Want.PLAYFUL;
    }

    @Override
    public String store() {
        return "boredom";
    }

    @Override
    public boolean satiates() {
        return false;
    }

    @Override
    public boolean needsASubject() {
        return true;
    }

    @Override
    public float score(DriveContext ctx) {
        Representation mate = partner(ctx);
        if (mate == null) {
            return 0;
        }
        float appetite = appetite(ctx);
        boolean asked = askedForGame(mate);
        // An ongoing game with a player bypasses boredom entirely; only eagerness, cue and
        // disposition shape the bid.
        if (mate.isPlayer() && ctx.playingWith(mate.id())) {
            // Already playing with a player: eagerness, gentle or rough, keeps
            // the game going.
            float eager = Math.max(appetite, rough(ctx));
            // Eagerness sets its own threshold, so a more eager animal also clears a different
            // bar.
            float theta = BidShape.threshold(eager, SocialTuning.PLAY_THETA_KEEN, SocialTuning.PLAY_THETA_RELUCTANT);
            float bid = BidShape.felt(eager, theta) * BidShape.gate(cue(ctx, mate), eager)
                * disposition(ctx, mate);
            // An asked-for game bids at least 0.35.
            return asked ? Math.max(bid, SocialTuning.ASKED_BID) : bid;
        }
        if (asked) {
            // Asked but not yet playing: go to the one asking.
            return SocialTuning.ASKED_BID * cue(ctx, mate);
        }
        float boredom = ctx.reservoir("boredom");
        // With no boredom there is no unprompted play, however close a partner is.
        if (boredom <= 0) {
            return 0;
        }
        return BidShape.felt(boredom, boredTheta(appetite)) * BidShape.gate(cue(ctx, mate), boredom)
            * disposition(ctx, mate);
    }

    /**
     * The boredom threshold for bidding to play, set by the play appetite.
     */
    private static float boredTheta(float appetite) {
        return BidShape.threshold(appetite, SocialTuning.BORED_THETA_KEEN, SocialTuning.BORED_THETA_RELUCTANT);
    }

    private static boolean askedForGame(Representation r) {
        Check asked = r.asked();
        // Only a player's tag invitation counts as an asked-for game; any other engagement does
        // not.
        return r.isPlayer() && asked != null && asked.engages() == Check.Engagement.TAG;
    }

    /**
     * @return whether boredom has reached the threshold for play.
     */
    public static boolean playful(DriveContext ctx) {
        // This is the same threshold that score uses for unprompted play.
        return ctx.reservoir("boredom") >= boredTheta(appetite(ctx));
    }

    /**
     * @return the felt boredom, scaled so that 0.7 reads as one.
     */
    public static float want(DriveContext ctx) {
        // Dividing by 0.7 makes felt boredom of 0.35 read as 0.5 and 0.7 read as 1.
        return BidShape.felt(ctx.reservoir("boredom"), boredTheta(appetite(ctx)))
            / 0.7f;
    }

    /**
     * @return whether the rough side of the animal outweighs its play appetite.
     */
    public static boolean playsRough(DriveContext ctx) {
        // A tie goes to appetite, so equal roughness does not count as rough play.
        return rough(ctx) > appetite(ctx);
    }

    /**
     * @return the play appetite, mostly from sympathy and partly from energy.
     */
    public static float appetite(DriveContext ctx) {
        float sensitive = ctx.trait(Trait.SYMPATHY);
        float energetic = ctx.trait(Trait.ENERGY);
        // For example, full sympathy with no energy gives 0.65, and full energy alone gives 0.35.
        return net.minecraft.util.Mth.clamp(sensitive * (1f - SocialTuning.PLAY_ENERGY_SHARE) + energetic * SocialTuning.PLAY_ENERGY_SHARE, 0f, 1f);
    }

    /**
     * @return how rough the animal is, from dominance and aggression.
     */
    public static float rough(DriveContext ctx) {
        return net.minecraft.util.Mth.clamp((ctx.trait(Trait.DOMINANCE)
            + ctx.trait(Trait.AGGRESSION)) * 0.5f, 0f, 1f);
    }

    /**
     * Full while already playing with the mate; otherwise discounted by
     * distance.
     */
    private static float cue(DriveContext ctx, Representation mate) {
        if (ctx.playingWith(mate.id())) {
            return 1f;
        }
        double gap = ctx.estimate(mate).distanceTo(ctx.position());
        // The 16 here matches partner's cut-off, so any chosen partner keeps a cue of at least
        // 0.25.
        return Nearness.discount(gap, SocialTuning.INVITE_RANGE, 0.25f);
    }

    /**
     * @return how willing the animal is to play with this mate: more with a
     *         familiar one (things count as fully familiar), less when its
     *         energy store is high; always full while already playing with it.
     */
    static float disposition(DriveContext ctx, Representation mate) {
        if (ctx.playingWith(mate.id())) {
            return 1f;
        }
        // Familiarity 0 still leaves a quarter, so strangers are discounted, never ruled out.
        float familiarity = !mate.answers() ? 1f
            : net.minecraft.util.Mth.lerp(
                net.minecraft.util.Mth.clamp(ctx.opinion(mate.id()).familiarity(), 0f, 1f), 0.25f, 1f);
        // A full energy store gives 0.25 and an empty one gives 1.
        float freshness = net.minecraft.util.Mth.lerp(
            1f - net.minecraft.util.Mth.clamp(ctx.reservoir("energy"), 0f, 1f), 0.25f, 1f);
        return familiarity * freshness;
    }

    /**
     * @return the partner to play with: one it is already playing with, else
     *         the nearest player asking for a game, else by temperament: an
     *         aloof animal prefers the nearest thing, then player, then other
     *         creature; others prefer the nearest creature, then player, then
     *         thing. Only candidates within 16 blocks are considered.
     */
    @Nullable
    public static Representation partner(DriveContext ctx) {
        Representation nearest = null;
        double nearestGap = Double.MAX_VALUE;
        Representation person = null;
        double personGap = Double.MAX_VALUE;
        Representation asked = null;
        double askedGap = Double.MAX_VALUE;
        Representation thing = null;
        double thingGap = Double.MAX_VALUE;
        for (Representation k : ctx.known()) {
            // A current partner is returned before any other filter, even when unseen or beyond 16
            // blocks.
            if (ctx.playingWith(k.id())) {
                return k;
            }
            boolean plaything = !k.answers();
            // A thing must be a visible plaything; an answering non-player must itself be playful.
            if (plaything ? !playsAt(k)
                : !k.isPlayer() && !k.playful()) {
                continue;
            }
            if (k.isPlayer() && !k.visible()) {
                continue;
            }
            // Things skip the playmate check; only answering creatures need a fitting relation or
            // liking.
            if (!plaything && !playmate(ctx, k)) {
                continue;
            }
            // Those already played with are skipped unless they ask for a game.
            boolean wanted = askedForGame(k);
            if (!wanted && ctx.playedWith(k.id())) {
                continue;
            }
            double gap = ctx.estimate(k).distanceTo(ctx.position());
            // The distance cut-off comes after the cheaper checks, so estimates are only taken for
            // eligible candidates.
            if (gap > SocialTuning.INVITE_RANGE) {
                continue;
            }
            // Things are bucketed first, so a thing never lands in the asked bucket.
            if (plaything) {
                if (gap < thingGap) {
                    thingGap = gap;
                    thing = k;
                }
            } else if (wanted) {
                if (gap < askedGap) {
                    askedGap = gap;
                    asked = k;
                }
            } else if (k.isPlayer()) {
                if (gap < personGap) {
                    personGap = gap;
                    person = k;
                }
            } else if (gap < nearestGap) {
                nearestGap = gap;
                nearest = k;
            }
        }
        // A player asking for a game outranks temperament.
        if (asked != null) {
            return asked;
        }
        if (aloof(ctx)) {
            if (thing != null) {
                return thing;
            }
            return person != null ? person : nearest;
        }
        if (nearest != null) {
            return nearest;
        }
        return person != null ? person : thing;
    }

    /**
     * @return whether the animal's comfort, from dominance, nervousness and
     *         sympathy, makes it prefer things over playmates.
     */
    static boolean aloof(DriveContext ctx) {
        return net.lannefen.liberanimalium.fauna.know.Courtship.comfort(
            ctx.trait(Trait.DOMINANCE), ctx.trait(Trait.NERVOUSNESS),
            ctx.trait(Trait.SYMPATHY)) >= 0.5f;
    }

    /**
     * @return whether this is a visible thing the animal plays with.
     */
    static boolean playsAt(Representation r) {
        return r.visible()
            && r.relation().type() == net.lannefen.liberanimalium.fauna.api.RelationType.PLAYS_WITH;
    }

    /**
     * Whether someone makes a fit playmate: play partners and pack members
     * always, ignored members of the same species too, anyone else only when
     * liked above neutral.
     */
    public static boolean playmate(DriveContext ctx, Representation r) {
        RelationType type = r.relation().type();
        if (type == RelationType.PLAYS_WITH) {
            return true;
        }
        if (type == RelationType.PACK) {
            return true;
        }
        if (r.sameSpecies() && type == RelationType.IGNORES) {
            return true;
        }
        // Liking must be strictly above 0.5; exactly neutral does not qualify.
        return ctx.opinion(r.id()).like() > 0.5f;
    }

}

package net.lannefen.liberanimalium.fauna.drive;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.fauna.identity.Trait;
import net.lannefen.liberanimalium.fauna.know.Larder;
import net.lannefen.liberanimalium.fauna.know.Wants;

/**
 * Goes after the most worthwhile morsel the animal knows of.
 */
public final class ForageDrive implements Drive {

    public static final String ID = "forage";

    @Override
    public String id() {
        return ID;
    }

    @Override
    public Wants.Want shows() {
        return Wants.Want.HUNGRY;
    }

    @Override
    public boolean needsASubject() {
        return true;
    }

    @Override
    public float score(DriveContext ctx) {
        Larder.Morsel best = bestMorsel(ctx, null);
        // Foraging bids at most 0.7 of the best morsel's worth, and nothing when no morsel is
        // known.
        return best == null ? 0 : worth(ctx, best) * 0.7f;
    }

    /**
     * The morsel the animal would go for, elected with a bias toward the one
     * it is already after.
     */
    @Nullable
    public static Larder.Morsel bestMorsel(DriveContext ctx, @Nullable UUID incumbent) {
        List<Larder.Morsel> pile = ctx.morsels();
        Larder.Morsel held = null;
        if (incumbent != null) {
            for (Larder.Morsel m : pile) {
                if (m.id().equals(incumbent)) {
                    held = m;
                    break;
                }
            }
        }
        // When the incumbent id is no longer among the morsels, held stays null and the election
        // runs without an incumbent.
        return Election.elect(held, pile, m -> worth(ctx, m), 2f);
    }

    /**
     * @return how much this morsel is worth going for: how much it is craved,
     *         how little looms over it, how close it lies, and the animal's
     *         appetite; edible morsels are further scaled by hunger.
     */
    public static float worth(DriveContext ctx, Larder.Morsel morsel) {
        double gap = morsel.pileAt().distanceTo(ctx.position());
        float near = Nearness.discount(gap, ctx.sightRange(), 0.25f);
        // Craving and loom are clamped to [0, 1], and near is at least 0.25, so one extreme input
        // cannot swamp the others.
        float w = net.minecraft.util.Mth.clamp(morsel.craving(), 0f, 1f)
            * (1f - net.minecraft.util.Mth.clamp(morsel.loom(), 0f, 1f)) * near
            * Arousal.appetite(ctx);
        // Only edible morsels depend on how hungry the animal is.
        return morsel.edible() ? w * keenness(ctx) : w;
    }

    /**
     * @return how much the body answers its hunger for edible food: at least
     *         0.35, fully only once the hunger is properly felt.
     */
    public static float keenness(DriveContext ctx) {
        float theta = BidShape.threshold(ctx.trait(Trait.AGGRESSION), 0.3f, 0.7f);
        float felt = BidShape.felt(ctx.reservoir("hunger"), theta);
        // Felt hunger is mapped onto [0.35, 1]. For example, felt 0 gives 0.35, felt 0.5 gives
        // 0.675 and felt 1 gives 1.
        return net.minecraft.util.Mth.lerp(net.minecraft.util.Mth.clamp(felt, 0f, 1f), 0.35f, 1f);
    }

}

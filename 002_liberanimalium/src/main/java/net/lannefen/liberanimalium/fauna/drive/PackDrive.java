package net.lannefen.liberanimalium.fauna.drive;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.fauna.identity.Trait;
import net.lannefen.liberanimalium.fauna.know.Representation;
import net.lannefen.liberanimalium.fauna.know.Wants;
import net.minecraft.world.phys.Vec3;

/**
 * Close the ground to the pack when it is left far behind, pulling toward the
 * estimated centroid of its members, weighted by how tied the animal is to
 * them.
 */
public final class PackDrive implements Drive {

    public static final String ID = "pack";

    @Override
    public String id() {
        return ID;
    }

    @Override
    public Wants.Want shows() {
        return Wants.Want.LONELY;
    }

    @Override
    public String store() {
        return "company";
    }

    @Override
    public float score(DriveContext ctx) {
        Vec3 centre = centroid(ctx);
        if (centre == null) {
            return 0;
        }
        float apart = BidShape.beyond(centre.distanceTo(ctx.position()),
            ctx.flockRadius(), ctx.sightRange());
        float need = ctx.reservoir("company");
        float theta = BidShape.threshold(ctx.trait(Trait.SYMPATHY), SocialTuning.PACK_THETA_KEEN, SocialTuning.PACK_THETA_RELUCTANT);
        // Distance beyond the flock is scaled by pack intensity before gating. With no tied pack
        // members outside play, that factor is zero however far the centroid lies.
        return BidShape.felt(need, theta) * BidShape.gate(apart * intensity(ctx), need);
    }

    /**
     * @return the estimated centroid of the pack, or {@code null} when there is
     *         none.
     */
    @Nullable
    public static Vec3 centroid(DriveContext ctx) {
        // Members the animal has no tie to, and those it is playing with, are
        // passed to the centroid filter.
        java.util.Set<java.util.UUID> loose = new java.util.HashSet<>();
        for (Representation r : ctx.known()) {
            // A tie of zero or below marks the member loose, whatever its relation.
            if (ctx.tie(r) <= 0) {
                loose.add(r.id());
            }
        }
        // The same loose set and playing check feed the centroid, so untied and playing members
        // are treated alike there and in intensity.
        return net.lannefen.liberanimalium.fauna.know.Packmates.centroid(ctx.known(),
            ctx::estimate,
            id -> ctx.playingWith(id) || loose.contains(id));
    }

    /**
     * @return the average pack relation intensity, weighted by tie, over tied
     *         pack members not being played with; zero when there are none.
     */
    private static float intensity(DriveContext ctx) {
        float sum = 0;
        int n = 0;
        for (Representation r : ctx.known()) {
            if (r.relation().type() != net.lannefen.liberanimalium.fauna.api.RelationType.PACK) {
                continue;
            }
            if (ctx.playingWith(r.id())) {
                continue;
            }
            float tie = ctx.tie(r);
            if (tie <= 0) {
                continue;
            }
            sum += r.relation().intensity() * tie;
            n++;
        }
        // This divides by the member count, not by the summed tie. For example, intensities 1 and
        // 1 with ties 1 and 0.5 give 0.75.
        return n == 0 ? 0 : sum / n;
    }

}

package net.lannefen.liberanimalium.fauna.know;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.fauna.api.AnimalHandle;
import net.lannefen.liberanimalium.fauna.api.Halter;
import net.lannefen.liberanimalium.fauna.api.ShelterProbe;
import net.lannefen.liberanimalium.fauna.api.Terrain;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The bedding faculty: <em>where the night is spent</em>. Owns the body's one {@link Bed} and
 * the observations that write it.
 *
 * <ul>
 *   <li><b>The roost</b>: while the body has a roost, its bed is the best-scoring standable spot
 *       inside it ({@link Bed.Source#ROOST}), and the {@link Territory} roost anchor follows the
 *       roost's controller. A roost bed is never replaced by a found one.</li>
 *   <li><b>Found beds</b>: without a roost, the ground under the body is probed every 100 ticks,
 *       and {@link #searchBed} surveys roofed spots around the herd; a roofed spot scoring at
 *       least 1.5 is remembered if it beats the current bed.</li>
 * </ul>
 */
public final class Bedding implements Faculty {

    /** A tick far enough in the past that the first probe and survey always run. */
    private static final long NEVER = Long.MIN_VALUE / 2;

    @Nullable private Bed bed;

    @Override
    public String id() {
        return "bedding";
    }

    /** The remembered bed, or {@code null}. */
    @Nullable public Bed bed() {
        return bed;
    }

    /**
     * NEVER is half of Long.MIN_VALUE, so now minus NEVER cannot overflow to a negative number and
     * block the first probe.
     */
    private long lastGroundProbe = NEVER;
    /** The roost controller the current roost bed was probed for. */
    @Nullable private BlockPos bedRoost;
    private long lastBedSearch = NEVER;

    @Override
    public void integrate(FacultyContext ctx) {
        AnimalHandle handle = ctx.handle();
        long now = ctx.now();

        Optional<Halter.Roost> roost = Halter.of(handle).roost();
        if (roost.isPresent()) {
            BlockPos controller = roost.get().controller();
            // The anchor is re-sent every tick while a roost exists.
            ctx.faculty(Territory.class).ifPresent(t -> t.setRoostAnchor(controller));
            // Re-probe when there is no roost bed yet or the roost has changed.
            if (bed == null || !bed.isRoost() || !controller.equals(bedRoost)) {
                // A found bed is replaced by the roost bed outright, and a moved controller forces
                // a fresh probe.
                Bed home = probeRoost(ctx, roost.get());
                if (home != null) {
                    bed = home;
                    bedRoost = controller;
                }
            }
            // With a roost, neither the ground probe nor its timer runs.
            return;
        }
        // Without a roost, the anchor is cleared every tick.
        ctx.faculty(Territory.class).ifPresent(t -> t.setRoostAnchor(null));
        // The roost is gone: its bed goes with it.
        if (bed != null && bed.isRoost()) {
            // Only a roost bed is dropped; a found bed survives losing the roost.
            bed = null;
            bedRoost = null;
        }

        // Probe the ground under the body on a slow cadence.
        if (now - lastGroundProbe < KnowTuning.GROUND_PROBE_PERIOD) return;
        // The stamp comes before the roof check, so an unroofed spot still waits the full 100
        // ticks.
        lastGroundProbe = now;
        BlockPos here = BlockPos.containing(handle.bodyPosition());
        Terrain terrain = terrain(ctx);
        if (!ShelterProbe.roofed(terrain, here)) return;
        ShelterProbe.Reading reading = ShelterProbe.score(terrain, bodyOf(handle), Vec3.atBottomCenterOf(here));
        // remember applies the 1.5 floor and the rules for replacing the current bed.
        remember(here, reading, Bed.Source.FOUND, now);
    }

    /**
     * Surveys the neighbourhood for roofed, standable spots and remembers a better bed than the
     * one in hand. Runs at most once every 400 ticks; otherwise returns the current bed. The
     * survey centres on the packmates' centroid, else the territory's home centre, else the body.
     * Returns the body's bed afterwards, if any.
     */
    @Nullable
    public Bed searchBed(FacultyContext ctx) {
        AnimalHandle handle = ctx.handle();
        long now = ctx.now();
        // While rate-limited, this returns the current bed without surveying.
        if (now - lastBedSearch < KnowTuning.BED_SEARCH_PERIOD) return bed;
        lastBedSearch = now;

        Terrain terrain = terrain(ctx);
        ShelterProbe.Body body = bodyOf(handle);
        double radius = searchRadius(handle);
        Vec3 origin = Packmates.centroid(ctx.known(), ctx::estimate, id -> false);
        if (origin == null) {
            origin = ctx.faculty(Territory.class).map(Territory::homeCenter).orElse(null);
        }
        if (origin == null) origin = handle.bodyPosition();
        BlockPos here = BlockPos.containing(handle.bodyPosition());

        // The spot the body stands on counts too.
        if (ShelterProbe.roofed(terrain, here)) {
            remember(here, ShelterProbe.score(terrain, body, Vec3.atBottomCenterOf(here)), Bed.Source.FOUND, now);
        }

        // Collect roofed cells on a two-block grid within the radius.
        List<BlockPos> roofed = new ArrayList<>();
        // Cells are sampled on the origin's own level only, at even offsets. For example, radius 5
        // gives offsets −5, −3, …, 5 on each axis, minus the corners outside the circle.
        int span = (int) Math.ceil(radius);
        double radiusSq = radius * radius;
        BlockPos centre = BlockPos.containing(origin);
        for (int x = -span; x <= span; x += KnowTuning.GROUND_SCAN_STEP) {
            for (int z = -span; z <= span; z += KnowTuning.GROUND_SCAN_STEP) {
                if (x * x + z * z > radiusSq) continue;
                BlockPos at = centre.offset(x, 0, z);
                if (ShelterProbe.roofed(terrain, at)) roofed.add(at);
            }
        }
        // Score an evenly strided sample of about 24 of them.
        int stride = Math.max(1, roofed.size() / KnowTuning.GROUND_CANDIDATE_CAP);
        for (int i = 0; i < roofed.size(); i += stride) {
            BlockPos at = roofed.get(i);
            // Standability is checked only on sampled cells, so fewer than the sample may be
            // scored.
            if (!terrain.standable(at)) continue;
            remember(at, ShelterProbe.score(terrain, body, Vec3.atBottomCenterOf(at)), Bed.Source.FOUND, now);
        }
        return bed;
    }

    /**
     * Re-scores the remembered bed. A roost bed is always kept; a found bed is kept while it is
     * roofed and scores at least 1.5, and forgotten otherwise. Returns whether a bed was kept.
     */
    public boolean confirmBed(FacultyContext ctx) {
        AnimalHandle handle = ctx.handle();
        long now = ctx.now();
        if (bed == null) return false;
        Terrain terrain = terrain(ctx);
        ShelterProbe.Reading reading =
                ShelterProbe.score(terrain, bodyOf(handle), bed.centre());
        if (bed.isRoost()) {
            // A roost bed is kept whatever it scores and whether or not it is roofed; only its
            // score and time are refreshed.
            bed = new Bed(bed.at(), reading.total(), Bed.Source.ROOST, now);
            return true;
        }
        if (!ShelterProbe.roofed(terrain, bed.at())
                || reading.total() < KnowTuning.SHELTER_MIN_SCORE) {
            // Also clears bedRoost.
            forgetBed();
            return false;
        } else {
            // The confirmation refreshes the score and the time it was taken.
            bed = new Bed(bed.at(), reading.total(), Bed.Source.FOUND, now);
            return true;
        }
    }

    /** Forgets the remembered bed. */
    public void forgetBed() {
        bed = null;
        bedRoost = null;
    }

    /** The survey radius: the body's navigation range, but no more than half its sight radius. */
    public static double searchRadius(AnimalHandle handle) {
        // For example, navigation range 16 and sight radius 24 give a radius of 12.
        return Math.min(handle.navRange(),
                handle.senses().sightRadius() * KnowTuning.SHELTER_SEARCH_SHARE);
    }

    // --- Storage. -----------------------------------------------------------------

    /**
     * Offers {@code candidate} as the bed. A roost bed is only replaced by another roost bed; a
     * found spot needs a score of at least 1.5; a same-source spot elsewhere must beat the current
     * bed's score. Re-scoring the current spot always overwrites it.
     */
    private void remember(BlockPos candidate, ShelterProbe.Reading reading, Bed.Source source, long now) {
        // Order matters: the roost guard runs first, so a found spot cannot replace a roost bed
        // even when it scores higher.
        if (bed != null && bed.isRoost() && source != Bed.Source.ROOST) return;
        float total = reading.total();
        if (source != Bed.Source.ROOST && total < KnowTuning.SHELTER_MIN_SCORE) return;
        // A tie keeps the old bed. A different source (found to roost) always replaces it, and the
        // same spot always overwrites, even with a lower score.
        if (bed != null && bed.source() == source && total <= bed.score() && !bed.at().equals(candidate)) return;
        bed = new Bed(candidate, total, source, now);
    }

    /** The standable spot inside {@code roost} that scores highest, sampled on a two-block grid;
     *  the roost's controller with a score of 0 when no spot is standable. */
    @Nullable
    private Bed probeRoost(FacultyContext ctx, Halter.Roost roost) {
        AnimalHandle handle = ctx.handle();
        long now = ctx.now();
        Terrain terrain = terrain(ctx);
        ShelterProbe.Body body = bodyOf(handle);
        BlockPos best = null;
        // Any standable spot scoring above −1 can win. Ties keep the first spot in x, z, y order.
        float bestScore = -1F;
        BlockPos min = roost.min();
        BlockPos max = roost.max();
        // Layers are stepped by two as well, starting from the roost's minimum corner.
        for (int x = min.getX(); x <= max.getX(); x += 2)
            for (int z = min.getZ(); z <= max.getZ(); z += 2)
                for (int y = min.getY(); y <= max.getY(); y += 2) {
                    BlockPos at = new BlockPos(x, y, z);
                    if (!terrain.standable(at)) continue;
                    float total = ShelterProbe.score(terrain, body, Vec3.atBottomCenterOf(at)).total();
                    if (total > bestScore) {
                        bestScore = total;
                        best = at;
                    }
                }
        if (best == null) {
            // No standable spot: the controller stands in.
            best = roost.controller();
            // The fallback bed always carries a score of 0.
            bestScore = 0F;
        }
        return new Bed(best, bestScore, Bed.Source.ROOST, now);
    }

    /** The body's width and eye height, for probing from a candidate spot. */
    private static ShelterProbe.Body bodyOf(AnimalHandle handle) {
        AABB bounds = handle.bounds();
        // Eye height is measured from the feet, not from the world origin.
        return new ShelterProbe.Body(bounds.getXsize(),
                handle.eyePosition().y - handle.bodyPosition().y);
    }

    /** The body's terrain, with danger read from its {@link Places} memory (0 without one). */
    private static Terrain terrain(FacultyContext ctx) {
        Terrain world = ctx.handle().terrain();
        long now = ctx.now();
        // Built fresh on each call. Danger is looked up per query using the tick captured here.
        return new Terrain() {
            @Override public boolean solid(BlockPos pos) { return world.solid(pos); }
            @Override public boolean fluid(BlockPos pos) { return world.fluid(pos); }
            @Override public int skyLight(BlockPos pos) { return world.skyLight(pos); }
            @Override public boolean standable(BlockPos pos) { return world.standable(pos); }
            @Override public float danger(Vec3 at) {
                // Without Places memory, every point reads a danger of 0.
                return ctx.faculty(Places.class)
                        .map(p -> p.dangerAt(at, now))
                        .orElse(0F);
            }
        };
    }

}

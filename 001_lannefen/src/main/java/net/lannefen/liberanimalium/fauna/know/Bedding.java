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
 * Where the animal sleeps. A roost from its halter takes precedence; otherwise roofed ground it
 * stands on or finds by searching is scored with {@link ShelterProbe} and the best spot kept.
 */
public final class Bedding implements Faculty {
    @Nullable
    private Bed bed;

    /** Far enough in the past that the first check passes, yet {@code now - NEVER} cannot overflow. */
    private static final long NEVER = -4611686018427387904L;

    /** Throttle for the probe of the ground the animal stands on. */
    private long lastGroundProbe = NEVER;
    /** The roost the cached bed was probed from. */
    @Nullable
    private BlockPos bedRoost;
    /** Throttle for the explicit search, kept apart from the ground probe's. */
    private long lastBedSearch = NEVER;

    @Nullable
    public Bed bed() {
        return bed;
    }

    @Override
    public String id() {
        return "bedding";
    }

    @Override
    public void integrate(FacultyContext ctx) {
        AnimalHandle handle = ctx.handle();
        long now = ctx.now();
        Optional<Halter.Roost> roost = Halter.of(handle).roost();
        // publish the roost anchor to Territory, or clear it when there is none
        if (roost.isPresent()) {
            BlockPos controller = roost.get().controller();
            ctx.faculty(Territory.class).ifPresent(t -> t.setRoostAnchor(controller));
            if (bed != null && bed.isRoost() && controller.equals(bedRoost)) return;
            Bed home = probeRoost(ctx, roost.get());
            if (home != null) {
                bed = home;
                bedRoost = controller;
            }
            return;
        }
        ctx.faculty(Territory.class).ifPresent(t -> t.setRoostAnchor(null));
        if (bed != null && bed.isRoost()) {
            bed = null;
            bedRoost = null;
        }
        // standing under a roof is a candidate bed, probed at most every 100 ticks
        if (now - lastGroundProbe < KnowTuning.GROUND_PROBE_PERIOD) return;
        lastGroundProbe = now;
        BlockPos here = BlockPos.containing(handle.bodyPosition());
        Terrain terrain = terrain(ctx);
        if (!ShelterProbe.roofed(terrain, here)) return;
        ShelterProbe.Reading reading =
                ShelterProbe.score(terrain, bodyOf(handle), Vec3.atBottomCenterOf(here));
        remember(here, reading, Bed.Source.FOUND, now);
        // fully enclosed ground marks the pocket as suspect
        if (reading.enclosure() >= 1f && handle.faunaMind() != null)
            handle.faunaMind().pocket().suspect();
    }

    /**
     * Searches the vicinity for shelter, at most every 400 ticks, and remembers the best found.
     * A roost bed is never replaced by a ground find. Returns the bed known afterwards.
     */
    @Nullable
    public Bed searchBed(FacultyContext ctx) {
        AnimalHandle handle = ctx.handle();
        long now = ctx.now();
        if (now - lastBedSearch < KnowTuning.BED_SEARCH_PERIOD) return bed;
        lastBedSearch = now;
        Terrain terrain = terrain(ctx);
        ShelterProbe.Body body = bodyOf(handle);
        double radius = searchRadius(handle);
        // search around the packmates first, then the home centre, then the animal itself
        Vec3 origin = Packmates.centroid(ctx.known(), ctx::estimate, id -> false);
        if (origin == null) origin = ctx.faculty(Territory.class).map(Territory::homeCenter).orElse(null);
        if (origin == null) origin = handle.bodyPosition();
        // the spot the animal stands on always competes
        BlockPos here = BlockPos.containing(handle.bodyPosition());
        if (ShelterProbe.roofed(terrain, here))
            remember(here, ShelterProbe.score(terrain, body, Vec3.atBottomCenterOf(here)),
                    Bed.Source.FOUND, now);
        List<BlockPos> roofed = new ArrayList<>();
        // scan every second column within the radius
        int span = (int) Math.ceil(radius);
        double radiusSq = radius * radius;
        BlockPos centre = BlockPos.containing(origin);
        for (int dx = -span; dx <= span; dx += KnowTuning.GROUND_SCAN_STEP)
            for (int dz = -span; dz <= span; dz += KnowTuning.GROUND_SCAN_STEP) {
                if (dx * dx + dz * dz > radiusSq) continue;
                BlockPos raw = centre.offset(dx, 0, dz);
                if (ShelterProbe.roofed(terrain, raw)) roofed.add(raw);
            }
        // score about 24 of the roofed candidates, evenly spread
        int stride = Math.max(1, roofed.size() / KnowTuning.GROUND_CANDIDATE_CAP);
        for (int i = 0; i < roofed.size(); i += stride) {
            BlockPos candidate = roofed.get(i);
            if (!terrain.standable(candidate)) continue;
            remember(candidate, ShelterProbe.score(terrain, body, Vec3.atBottomCenterOf(candidate)),
                    Bed.Source.FOUND, now);
        }
        return bed;
    }

    /**
     * Re-probes the cached bed in place. A roost bed only has its score refreshed; a found bed
     * must still be roofed and score at least 1.5. True if the bed is kept.
     */
    public boolean confirmBed(FacultyContext ctx) {
        AnimalHandle handle = ctx.handle();
        long now = ctx.now();
        if (bed == null) return false;
        Terrain terrain = terrain(ctx);
        ShelterProbe.Reading reading =
                ShelterProbe.score(terrain, bodyOf(handle), bed.centre());
        if (bed.isRoost()) {
            bed = new Bed(bed.at(), reading.total(), Bed.Source.ROOST, now);
            return true;
        }
        if (!ShelterProbe.roofed(terrain, bed.at()) || reading.total() < KnowTuning.SHELTER_MIN_SCORE) {
            forgetBed();
            return false;
        }
        // re-stamp the confirmed bed
        bed = new Bed(bed.at(), reading.total(), Bed.Source.FOUND, now);
        return true;
    }

    /** Drops the bed and the roost it came from. */
    public void forgetBed() {
        bed = null;
        bedRoost = null;
    }

    /** The search radius: the navigation range, capped at half the sight radius. */
    public static double searchRadius(AnimalHandle handle) {
        return Math.min(handle.navRange(), handle.senses().sightRadius() * KnowTuning.SHELTER_SEARCH_SHARE);
    }

    /** Keeps the better bed: a roost bed is only replaced by a roost, and a worse find elsewhere never wins. */
    private void remember(BlockPos candidate, ShelterProbe.Reading reading, Bed.Source source, long now) {
        if (bed != null && bed.isRoost() && source != Bed.Source.ROOST) return;
        float total = reading.total();
        if (source != Bed.Source.ROOST && total < KnowTuning.SHELTER_MIN_SCORE) return;       // not shelter enough to call home
        if (bed != null && bed.source() == source && total <= bed.score() && !bed.at().equals(candidate)) return;
        bed = new Bed(candidate, total, source, now);
    }

    /**
     * The best standable spot inside the roost, scanned at every second block on each axis;
     * falls back to the controller when none is standable.
     */
    @Nullable
    private Bed probeRoost(FacultyContext ctx, Halter.Roost roost) {
        AnimalHandle handle = ctx.handle();
        long now = ctx.now();
        Terrain terrain = terrain(ctx);
        ShelterProbe.Body body = bodyOf(handle);
        BlockPos best = null;
        float bestScore = -1f;
        BlockPos min = roost.min();
        BlockPos max = roost.max();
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
            best = roost.controller();
            bestScore = 0f;
        }
        return new Bed(best, bestScore, Bed.Source.ROOST, now);
    }

    /** The body for the probe: the bounding box width and the eye height above the feet. */
    private static ShelterProbe.Body bodyOf(AnimalHandle handle) {
        AABB bounds = handle.bounds();
        return new ShelterProbe.Body(bounds.getXsize(), handle.eyePosition().y - handle.bodyPosition().y);
    }

    /** The animal's terrain, with danger read from the remembered places. */
    private static Terrain terrain(FacultyContext ctx) {
        Terrain world = ctx.handle().terrain();
        long now = ctx.now();
        return new Terrain() {
            @Override public boolean solid(BlockPos pos) { return world.solid(pos); }
            @Override public boolean fluid(BlockPos pos) { return world.fluid(pos); }
            @Override public int skyLight(BlockPos pos) { return world.skyLight(pos); }
            @Override public boolean standable(BlockPos pos) { return world.standable(pos); }
            @Override public float danger(Vec3 at) {
                return ctx.faculty(Places.class).map(p -> p.dangerAt(at, now)).orElse(0f);
            }
        };
    }
}

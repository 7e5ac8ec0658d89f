package net.lannefen.liberanimalium.render.vfx;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import net.lannefen.liberanimalium.body.state.RiderMotion;
import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.chassis.component.FaunaMultipartComponent;
import net.lannefen.liberanimalium.interop.ForeignWakes;
import net.lannefen.liberanimalium.platform.part.PartBody;
import net.lannefen.liberanimalium.render.waves.FaunaWaveManager;
import net.lannefen.liberanimalium.util.PerfClock;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Water wakes for swimming bodies. The last surface point of the hull and of each part is kept
 * client-side; movement between samples is written into the wave field as wake slices, with
 * radial pushes when a body enters or leaves the water.
 */
public final class SwimWake {
    // below this the body counts as resting
    private static final double MOVING = 0.03;
    private static final float DEPTH          = 0.12F;
    /**
     * The wake depth grows with the distance moved, e.g. 0.12 + 0.5 × 0.6 = 0.42.
     */
    private static final float DEPTH_BY_SPEED = 0.6F;
    /** Wake depth factor for parts relative to the hull. */
    private static final float PART_DEPTH     = 0.7F;
    /** Interval of the small ripple while resting in the water. */
    private static final int   REST_RIPPLE_TICKS = 12;
    /** Camera distance beyond which no wakes are made. */
    private static final double RANGE = 96.0;

    private SwimWake() {}

    /**
     * The section timer feeds the "waves.bodies" performance entry.
     */
    private static final PerfClock.Section CLOCK = PerfClock.client("waves.bodies");

    /** previous wet points: [0] hull, [1..n] parts */
    private static final Int2ObjectOpenHashMap<Vec3[]> LAST = new Int2ObjectOpenHashMap<>();

    /** Client tick for the source entity. */
    public static void tick(FaunaBase host) {
        Level level = host.level();
        // The wake is gated by the flightWake flag.
        if (!level.isClientSide() || !host.animRig().vfx().flightWake()) return;
        ForeignWakes.own(host.getType());

        long clock = CLOCK.start();
        // finally closes the timing section even if step throws.
        try {
            step(level, host);
        } finally {
            CLOCK.end(clock);
        }
    }

    private static void step(Level level, FaunaBase host) {
        int id = host.getId();
        Vec3 camera = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
        // The range is compared squared (9216). Coming back into range starts with no samples, so
        // the next wet tick counts as an entry and pushes a splash.
        if (host.distanceToSqr(camera) > RANGE * RANGE) {
            LAST.remove(id);
            return;
        }

        FaunaMultipartComponent multiPartComponent = host.componentRegistry.get(FaunaMultipartComponent.class);
        PartBody<?>[] parts = multiPartComponent == null ? null : multiPartComponent.getParts();
        int partCount = parts == null ? 0 : parts.length;

        Vec3[] last = LAST.get(id);
        // When the part count changes, all earlier samples are discarded and every wet point
        // splashes once as a new entry.
        if (last == null || last.length != partCount + 1) last = new Vec3[partCount + 1];

        FaunaWaveManager waves = FaunaWaveManager.getInstance();
        Vec3 velocity = RiderMotion.of(host);
        // Vertical speed weighs 2.5 times as much as horizontal speed. For example, vy 0.2 with
        // horizontal 0.3 gives 0.8, clamped to 0..2.
        float through = (float) Mth.clamp(
                Math.abs(velocity.y) * 2.5 + velocity.horizontalDistance(), 0.0, 2.0);
        boolean foundWater = false;
        AABB hull = host.getBoundingBox();
        float width = host.getBbWidth();

        // Flying or out of the water = no wet sample. Coming back into the water next
        // tick is then treated as a fresh entry (splash), not a gap to streak.
        double surface = (!host.isFlying() && host.isInWater())
                ? surfaceAt(level, host.getX(), host.getZ(), host.getY() - 0.5, hull.maxY)
                : Double.NaN;
        if (Double.isNaN(surface)) {
            // Leaving slowly (through ≤ 0.3) makes no push.
            if (last[0] != null && through > 0.3F) {
                // leaving the water fast
                waves.addRadialForce(last[0].x, last[0].y, last[0].z,
                        Math.max(0.75F, width * 0.55F), 0.30F + through);
            }
            last[0] = null;
        } else {
            Vec3 at = new Vec3(host.getX(), surface, host.getZ());
            foundWater = true;
            if (last[0] == null) {
                // Entering pushes with 0.40 + through. Spray is added only above through 0.5, e.g.
                // through 1.2 gives closeness 0.6.
                waves.addRadialForce(at.x, at.y, at.z, Math.max(0.75F, width * 0.55F), 0.40F + through);
                if (through > 0.5F) WaterSpray.beat(level, host, at, Math.min(1.0F, through * 0.5F));
            } else {
                double moved = Math.hypot(at.x - last[0].x, at.z - last[0].z);
                // A jump of 8 blocks or more counts as a teleport: no streak is drawn, and at most
                // the resting ripple.
                if (moved > MOVING && moved < 8.0) {
                    waves.addWakeSlice(last[0], at, Math.max(0.6F, width * 0.70F), DEPTH + (float) moved * DEPTH_BY_SPEED, 1.25);
                } else if (host.tickCount % REST_RIPPLE_TICKS == 0) {
                    // gentle ripple at a low rate while resting
                    waves.addRadialForce(at.x, at.y, at.z, Math.max(0.5F, width * 0.35F), DEPTH);
                }
            }
            last[0] = at;
        }

        boolean hullWet = last[0] != null;
        for (int k = 0; k < partCount; k++) {
            AABB box = parts[k].getBoundingBox();
            double x = (box.minX + box.maxX) * 0.5;
            double z = (box.minZ + box.maxZ) * 0.5;
            // Parts centred inside a wet hull are already covered by the hull's wake.
            double partSurface = (!hullWet
                    || x <= hull.minX || x >= hull.maxX || z <= hull.minZ || z >= hull.maxZ)
                    ? surfaceAt(level, x, z, box.minY, box.maxY) : Double.NaN;
            if (Double.isNaN(partSurface)) {
                last[k + 1] = null;
                continue;
            }
            foundWater = true;
            Vec3 at = new Vec3(x, partSurface, z);
            Vec3 was = last[k + 1];
            float partWidth = (float) Math.max(box.maxX - box.minX, box.maxZ - box.minZ);
            if (was == null) {
                // A part entering the water pushes more weakly than the hull, at most 0.55.
                waves.addRadialForce(at.x, at.y, at.z, Math.max(0.4F, partWidth * 0.5F),
                        0.25F + Math.min(0.3F, through * 0.3F));
            } else {
                double moved = Math.hypot(at.x - was.x, at.z - was.z);
                if (moved > MOVING && moved < 8.0) {
                    waves.addWakeSlice(was, at, Math.max(0.4F, partWidth * 0.7F),
                            (DEPTH + (float) moved * DEPTH_BY_SPEED) * PART_DEPTH, 1.25);
                }
            }
            last[k + 1] = at;
        }

        // The array is stored only while something is wet, so a dry body leaves no entry behind.
        if (foundWater) LAST.put(id, last);
        else LAST.remove(id);
    }

    /** Drops the stored samples for an entity. */
    public static void forget(int id) {
        LAST.remove(id);
    }

    /**
     * Height of the water surface in the column at x/z between minY and maxY, or NaN when there is
     * none or the water reaches above the top of the range.
     */
    private static double surfaceAt(Level level, double x, double z, double minY, double maxY) {
        int bx = Mth.floor(x), bz = Mth.floor(z);
        // The 0.1 margin lets the scan reach the block just below minY when minY sits on a block
        // boundary.
        int from = Mth.floor(minY - 0.1);
        int over = Mth.floor(maxY) + 1;
        // The scan runs top-down from one block above maxY, so the first water found is the top of
        // the column.
        for (int y = over; y >= from; y--) {
            PROBE.set(bx, y, bz);
            if (level.getFluidState(PROBE).is(FluidTags.WATER)) {
                // fully submerged
                if (y == over) return Double.NaN;
                // AMOUNT_FULL / 9.0 puts the surface at 8/9 of the block height, whatever the
                // actual fluid level.
                double surface = y + FluidState.AMOUNT_FULL / 9.0;
                // Water whose surface is below minY does not count.
                return minY <= surface ? surface : Double.NaN;
            }
        }
        return Double.NaN;
    }

    /**
     * A single mutable position is reused for every probe, so surfaceAt must not run on two
     * threads at once.
     */
    private static final BlockPos.MutableBlockPos PROBE = new BlockPos.MutableBlockPos();
}

package net.lannefen.liberanimalium.interop;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * Reflection bridge to Sable, which is optional; everything degrades to a neutral answer when it is missing.
 *
 * <p>Three surfaces are resolved separately: {@code SableCompanion} and {@code SubLevel} for discovery, poses and plot
 * bounds (required for {@link #present()}), {@code ClientSubLevel} for the render pose (optional), and the server
 * physics pipeline for constraints, mass and gravity (optional).</p>
 */
public final class SubLevelGrip {
    /**
     * Set only at the end of look(), including when Sable is missing, so a failed lookup is not
     * retried on every call.
     */
    private static volatile boolean looked;

    // Discovery, poses and plot bounds
    private static Object companion;
    /**
     * Doubles as the presence flag: present() is true only while this is non-null, and near()
     * clears it on a failed call, which turns every later query into its neutral answer.
     */
    private static Method intersecting;
    private static Constructor<?> bounds;
    private static Method removed;
    private static Method logicalPose;
    private static Method renderPose;
    private static Method orientation;
    private static Method scale;
    private static Method toPlot;
    private static Method fromPlot;
    private static Method plotOf;
    private static Method plotBounds;
    /**
     * Accessors in the order minX, minY, minZ, maxX, maxY, maxZ; plotEdges(Object) returns its
     * values in this order, and blocks() and region() index them that way.
     */
    private static Method[] plotEdges;

    // Server physics pipeline and constraints
    private static Class<?> serverSubLevel;
    private static Method systemOf;
    private static Method pipelineOf;
    private static Method addConstraint;
    private static Method wakeUp;
    private static Constructor<?> genericJoint;
    private static Method setFrame1;
    private static Method setMotor;
    private static Method removeJoint;
    private static Method validJoint;
    /**
     * The six axis constants in the order LINEAR_X, LINEAR_Y, LINEAR_Z, ANGULAR_X, ANGULAR_Y,
     * ANGULAR_Z; Joint.drive treats indices 0 to 2 as linear.
     */
    private static Object[] axes;

    // Mass and gravity
    private static Method massTracker;
    private static Method massOf;
    private static Method gravityOf;

    private SubLevelGrip() {
    }

    public static boolean present() {
        if (!looked) {
            look();
        }
        return intersecting != null;
    }

    /** Every live (not-removed) sub-level whose bounds overlap {@code search}. */
    public static List<Object> near(final Level level, final AABB search) {
        final List<Object> out = new ArrayList<>();
        if (!present()) {
            return out;
        }
        try {
            for (final Object sub : (Iterable<?>) intersecting.invoke(companion, level, bounds.newInstance(search))) {
                if (!(Boolean) removed.invoke(sub)) {
                    out.add(sub);
                }
            }
        } catch (final ReflectiveOperationException | RuntimeException soft) {
            // A failing discovery call disables the whole bridge for the rest of the run rather
            // than failing again on every query.
            intersecting = null;
        }
        return out;
    }

    /** Whether a handle is gone (removed, or Sable unavailable). */
    public static boolean removed(final Object sub) {
        if (!present()) {
            return true;
        }
        try {
            return (Boolean) removed.invoke(sub);
        } catch (final ReflectiveOperationException | RuntimeException soft) {
            return true;
        }
    }

    /**
     * Collision boxes of the sub-level's blocks inside {@code world}, in plot coordinates. The world box is mapped to
     * plot space, clipped to the plot bounds, and every non-empty collision shape found there is returned moved to its
     * block position.
     */
    public static List<AABB> blocks(final Level level, final Object sub, final AABB world) {
        final List<AABB> out = new ArrayList<>();
        final AABB plot = toPlot(sub, world);
        final int[] edges = plotEdges(sub);
        if (plot == null || edges == null) {
            return out;
        }
        // Plot edges are inclusive block coordinates, and flooring the max corner includes the
        // block it lies in. A box from 2.3 to 4.0 on x covers blocks 2 to 4.
        final int x0 = Math.max(edges[0], (int) Math.floor(plot.minX));
        final int x1 = Math.min(edges[3], (int) Math.floor(plot.maxX));
        final int y0 = Math.max(edges[1], (int) Math.floor(plot.minY));
        final int y1 = Math.min(edges[4], (int) Math.floor(plot.maxY));
        final int z0 = Math.max(edges[2], (int) Math.floor(plot.minZ));
        final int z1 = Math.min(edges[5], (int) Math.floor(plot.maxZ));
        final BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        for (int x = x0; x <= x1; x++) {
            for (int z = z0; z <= z1; z++) {
                // Skip columns whose chunk isn't loaded.
                if (!level.hasChunkAt(at.set(x, y0, z))) {
                    continue;
                }
                for (int y = y0; y <= y1; y++) {
                    final BlockState state = level.getBlockState(at.set(x, y, z));
                    if (state.isAir()) {
                        continue;
                    }
                    final VoxelShape shape = state.getCollisionShape(level, at);
                    if (shape.isEmpty()) {
                        continue;
                    }
                    for (final AABB box : shape.toAabbs()) {
                        out.add(box.move(x, y, z));
                    }
                }
            }
        }
        return out;
    }

    /**
     * Distance from {@code world} to the nearest of the plot-space {@code blocks}, measured in plot space and scaled
     * back to world units by {@link #scale}. {@link Double#MAX_VALUE} when unknown or empty.
     */
    public static double distance(final Object sub, final List<AABB> blocks, final Vec3 world) {
        final Vec3 plot = toPlot(sub, world);
        if (plot == null || blocks.isEmpty()) {
            return Double.MAX_VALUE;
        }
        double d = Double.MAX_VALUE;
        for (final AABB box : blocks) {
            d = Math.min(d, box.distanceToSqr(plot));
        }
        // Converts the plot distance to world units with the x scale only. A squared distance of 4
        // is 2 plot units, which at scale 0.5 is 1 world unit.
        return Math.sqrt(d) * scale(sub);
    }

    /** Centre of the block holding the box nearest to {@code plot}, or null when there are no boxes. */
    @Nullable
    public static Vec3 nearestBlock(final List<AABB> blocks, final Vec3 plot) {
        AABB best = null;
        double bestDelta = Double.MAX_VALUE;
        for (final AABB box : blocks) {
            final double d = box.distanceToSqr(plot);
            // A strict comparison, so on a tie the earlier box in the list wins.
            if (d < bestDelta) {
                bestDelta = d;
                best = box;
            }
        }
        // Snaps to the block holding the box centre, so partial shapes map to their block. A slab
        // box from (3, 10, 5) to (4, 10.5, 6) has centre (3.5, 10.25, 5.5), which gives (3.5,
        // 10.5, 5.5).
        return best == null ? null : Vec3.atCenterOf(BlockPos.containing(best.getCenter()));
    }

    /**
     * Plot-space union of the collision shape bounds around {@code heldBlock}: columns whose centres lie within
     * {@code half} of it horizontally, from its block level down through {@code depth} blocks, clipped to the plot.
     * Null when the plot is unknown or nothing collidable is found.
     */
    @Nullable
    public static AABB region(final Level level, final Object sub, final Vec3 heldBlock, final double half,
                              final double depth) {
        final int[] edges = plotEdges(sub);
        if (edges == null) {
            return null;
        }
        final int topY = (int) Math.floor(heldBlock.y);
        // Number of layers below topY that are scanned; depth 2.5 gives 2, so three layers in all.
        // Depth 1 or less scans only the held block's layer.
        final int above = Math.max(0, (int) Math.ceil(depth) - 1);
        final BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        AABB union = null;
        // Square search window that is then narrowed by the centre test below. With half 1.5 and x
        // 10.5, it scans x 8 to 12, and only 9, 10 and 11 pass.
        final int column = (int) Math.ceil(half);
        for (int x = (int) Math.floor(heldBlock.x) - column; x <= (int) Math.floor(heldBlock.x) + column; x++) {
            for (int z = (int) Math.floor(heldBlock.z) - column; z <= (int) Math.floor(heldBlock.z) + column; z++) {
                // The small tolerance keeps block centres that lie exactly on the boundary,
                // despite floating-point rounding.
                if (Math.abs(x + 0.5 - heldBlock.x) > half + 1.0E-6 || Math.abs(z + 0.5 - heldBlock.z) > half + 1.0E-6) {
                    continue;
                }
                if (x < edges[0] || x > edges[3] || z < edges[2] || z > edges[5]) {
                    continue;
                }
                for (int y = topY - above; y <= topY; y++) {
                    if (y < edges[1] || y > edges[4]) {
                        continue;
                    }
                    final BlockState state = level.getBlockState(at.set(x, y, z));
                    if (state.isAir()) {
                        continue;
                    }
                    final VoxelShape shape = state.getCollisionShape(level, at);
                    if (shape.isEmpty()) {
                        continue;
                    }
                    // Only the overall bounds of each shape are taken, because the result is a
                    // single union box.
                    final AABB box = shape.bounds().move(x, y, z);
                    union = union == null ? box : union.minmax(box);
                }
            }
        }
        return union;
    }

    /** World → plot space (where a clicked block lives), or null. */
    @Nullable
    public static Vec3 toPlot(final Object sub, final Vec3 world) {
        if (!present()) {
            return null;
        }
        try {
            // The logical pose is used so that clicks map consistently on both sides; the render
            // pose is for drawing only.
            return (Vec3) toPlot.invoke(logicalPose.invoke(sub), world);
        } catch (final ReflectiveOperationException | RuntimeException soft) {
            return null;
        }
    }

    /** Plot → world using the render pose where available (the logical pose otherwise), or null. */
    @Nullable
    public static Vec3 toWorld(final Object sub, final Vec3 plot, final float partial) {
        final Object pose = pose(sub, partial);
        if (pose == null) {
            return null;
        }
        try {
            return (Vec3) fromPlot.invoke(pose, plot);
        } catch (final ReflectiveOperationException | RuntimeException soft) {
            return null;
        }
    }

    /** The sub-level's orientation, or identity when unknown. */
    public static Quaterniond turn(final Object sub, final float partial) {
        final Object pose = pose(sub, partial);
        if (pose == null) {
            return new Quaterniond();
        }
        try {
            // Copied into a new quaternion so that callers can mutate the result freely.
            return new Quaterniond((Quaterniondc) orientation.invoke(pose));
        } catch (final ReflectiveOperationException | RuntimeException soft) {
            return new Quaterniond();
        }
    }

    /** The sub-level's x scale (world units per plot unit); 1 when unknown. */
    public static double scale(final Object sub) {
        if (!present()) {
            return 1;
        }
        try {
            final Vector3dc s = (Vector3dc) scale.invoke(logicalPose.invoke(sub));
            // Only the x component is read; a null scale counts as 1.
            return s == null ? 1 : s.x();
        } catch (final ReflectiveOperationException | RuntimeException soft) {
            return 1;
        }
    }

    @Nullable
    private static Object pose(final Object sub, final float partial) {
        if (!present()) {
            return null;
        }
        try {
            // The render pose only exists on ClientSubLevel; any other sub-level uses its logical pose.
            if (renderPose != null && renderPose.getDeclaringClass().isInstance(sub)) {
                return renderPose.invoke(sub, partial);
            }
            return logicalPose.invoke(sub);
        } catch (final ReflectiveOperationException | RuntimeException soft) {
            return null;
        }
    }

    /** The world box mapped into plot space, grown to the transformed corners' hull. */
    @Nullable
    private static AABB toPlot(final Object sub, final AABB world) {
        AABB hull = null;
        // Each bit of i picks min or max on one axis, which gives all 8 corners. The whole hull is
        // needed because a rotated pose can move any corner to an extreme.
        for (int i = 0; i < 8; i++) {
            final Vec3 corner = new Vec3(
                    (i & 1) == 0 ? world.minX : world.maxX,
                    (i & 2) == 0 ? world.minY : world.maxY,
                    (i & 4) == 0 ? world.minZ : world.maxZ);
            final Vec3 mapped = toPlot(sub, corner);
            // If any single corner fails to map, the whole box is treated as unknown.
            if (mapped == null) {
                return null;
            }
            final AABB point = new AABB(mapped, mapped);
            hull = hull == null ? point : hull.minmax(point);
        }
        return hull;
    }

    /** {@code minX,minY,minZ,maxX,maxY,maxZ} of the sub-level's plot, or null. */
    @Nullable
    private static int[] plotEdges(final Object sub) {
        if (!present()) {
            return null;
        }
        try {
            final Object box = plotBounds.invoke(plotOf.invoke(sub));
            if (box == null) {
                return null;
            }
            final int[] edges = new int[6];
            for (int i = 0; i < 6; i++) {
                edges[i] = (Integer) plotEdges[i].invoke(box);
            }
            return edges;
        } catch (final ReflectiveOperationException | RuntimeException soft) {
            return null;
        }
    }

    /** Handle to a generic six-axis constraint created by {@link #join}; removes itself on any reflective failure. */
    public static final class Joint {
        /**
         * Sable's constraint handle; every call on it goes through reflection.
         */
        private final Object handle;

        private Joint(final Object handle) {
            this.handle = handle;
        }

        /** Moves the joint's first frame to {@code world} with orientation {@code turn}. */
        public void frame(final Vec3 world, final Quaterniondc turn) {
            try {
                setFrame1.invoke(this.handle, new Vector3d(world.x, world.y, world.z), turn);
            } catch (final ReflectiveOperationException | RuntimeException soft) {
                // A joint whose frame can't be updated is removed rather than left holding a stale
                // target.
                remove();
            }
        }

        /**
         * Sets a motor toward 0 on all six axes: the linear axes use {@code stiffness}, {@code damping} and
         * {@code maxForce}, the angular axes {@code angularStiffness}, {@code angularDamping} and {@code maxTorque}.
         */
        public void drive(final double stiffness, final double damping, final double maxForce,
                          final double angularStiffness, final double angularDamping,
                          final double maxTorque) {
            try {
                for (int i = 0; i < 6; i++) {
                    final boolean linear = i < 3;
                    // Target position 0.0 on every axis.
                    setMotor.invoke(this.handle, axes[i], 0.0,
                            linear ? stiffness : angularStiffness,
                            linear ? damping : angularDamping, true,
                            linear ? maxForce : maxTorque);
                }
            } catch (final ReflectiveOperationException | RuntimeException soft) {
                remove();
            }
        }

        public boolean valid() {
            try {
                return (Boolean) validJoint.invoke(this.handle);
            } catch (final ReflectiveOperationException | RuntimeException soft) {
                return false;
            }
        }

        public void remove() {
            try {
                // Checked first so that removing an already-invalid or removed joint is skipped.
                if (valid()) {
                    removeJoint.invoke(this.handle);
                }
            } catch (final ReflectiveOperationException | RuntimeException soft) {
                // ignored
            }
        }
    }

    /**
     * Adds a generic constraint between the world (no body) and a server sub-level, with frames at the given world
     * and plot points and orientations. Null when Sable's physics is unavailable or the sub-level isn't a server one.
     */
    @Nullable
    public static Joint join(final ServerLevel level, final Object subLevel, final Vec3 frame1, final Quaterniondc turn,
                             final Vec3 frame2, final Quaterniondc identity) {
        // The order matters: genericJoint is non-null only if the whole physics lookup succeeded,
        // which means serverSubLevel is non-null when it is dereferenced here.
        if (!present() || genericJoint == null || !serverSubLevel.isInstance(subLevel)) {
            return null;
        }
        try {
            final Object system = systemOf.invoke(null, level);
            final Object pipeline = pipelineOf.invoke(system);
            final Object config = genericJoint.newInstance(
                    new Vector3d(frame1.x, frame1.y, frame1.z),
                    new Vector3d(frame2.x, frame2.y, frame2.z),
                    turn, identity);
            // A null first body anchors the constraint to the world.
            final Object handle = addConstraint.invoke(pipeline, null, subLevel, config);
            return handle == null ? null : new Joint(handle);
        } catch (final ReflectiveOperationException | RuntimeException soft) {
            return null;
        }
    }

    /** Wakes the sub-level's physics body. */
    public static void wake(final ServerLevel level, final Object subLevel) {
        try {
            // There is no presence check; if the lookups are unresolved, the null Method throws a
            // NullPointerException, which is swallowed here.
            wakeUp.invoke(pipelineOf.invoke(systemOf.invoke(null, level)), subLevel);
        } catch (final ReflectiveOperationException | RuntimeException soft) {
            // best effort
        }
    }

    /** The sub-level's mass from its mass tracker; 0 when unknown. */
    public static double mass(final Object subLevel) {
        try {
            // Like wake, this relies on the catch when the mass lookup never resolved, and yields
            // 0.
            return (Double) massOf.invoke(massTracker.invoke(subLevel));
        } catch (final ReflectiveOperationException | RuntimeException soft) {
            return 0;
        }
    }

    /** The level's gravity magnitude; 9.81 when unknown. */
    public static double gravity(final ServerLevel level) {
        try {
            final Vector3d g = (Vector3d) gravityOf.invoke(null, level);
            // The magnitude of the gravity vector, so direction is ignored; a vector of (0, -9.81,
            // 0) gives 9.81.
            return g == null ? 9.81 : g.length();
        } catch (final ReflectiveOperationException | RuntimeException soft) {
            return 9.81;
        }
    }

    /**
     * The raw Enum cast is needed to call Enum.valueOf on a class known only at runtime.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static synchronized void look() {
        // Re-checked under the lock, so concurrent first callers resolve the bridge only once.
        if (looked) {
            return;
        }
        try {
            final Class<?> api = Class.forName("dev.ryanhcode.sable.companion.SableCompanion");
            final Class<?> box3dc = Class.forName("dev.ryanhcode.sable.companion.math.BoundingBox3dc");
            final Class<?> subsystem = Class.forName("dev.ryanhcode.sable.companion.SubLevelAccess");
            final Class<?> pose3dc = Class.forName("dev.ryanhcode.sable.companion.math.Pose3dc");
            final Class<?> sub = Class.forName("dev.ryanhcode.sable.sublevel.SubLevel");
            companion = api.getField("INSTANCE").get(null);
            bounds = Class.forName("dev.ryanhcode.sable.companion.math.BoundingBox3d").getConstructor(AABB.class);
            removed = sub.getMethod("isRemoved");
            logicalPose = subsystem.getMethod("logicalPose");
            orientation = pose3dc.getMethod("orientation");
            scale = pose3dc.getMethod("scale");
            toPlot = pose3dc.getMethod("transformPositionInverse", Vec3.class);
            fromPlot = pose3dc.getMethod("transformPosition", Vec3.class);
            plotOf = sub.getMethod("getPlot");
            // The plot and bounds types are taken from return types, so their class names are
            // never needed.
            plotBounds = plotOf.getReturnType().getMethod("getBoundingBox");
            final Class<?> bounds3i = plotBounds.getReturnType();
            plotEdges = new Method[] {
                    bounds3i.getMethod("minX"), bounds3i.getMethod("minY"), bounds3i.getMethod("minZ"),
                    bounds3i.getMethod("maxX"), bounds3i.getMethod("maxY"), bounds3i.getMethod("maxZ")
            };
            // Assigned last, so that present() becomes true only once every required accessor
            // above has resolved.
            intersecting = api.getMethod("getAllIntersecting", Level.class, box3dc);
        } catch (final ReflectiveOperationException | LinkageError | RuntimeException absent) {
            intersecting = null;
            looked = true;
            return;
        }
        try {
            renderPose = Class.forName("dev.ryanhcode.sable.sublevel.ClientSubLevel").getMethod("renderPose", float.class);
        } catch (final ReflectiveOperationException | LinkageError | RuntimeException absent) {
            renderPose = null; // dedicated server: the render pose belongs to the client
        }
        // Server physics constraints, mass and gravity; optional.
        try {
            serverSubLevel = Class.forName("dev.ryanhcode.sable.sublevel.ServerSubLevel");
            final Class<?> physicsSystem = Class.forName("dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem");
            final Class<?> pipeline = Class.forName("dev.ryanhcode.sable.api.physics.PhysicsPipeline");
            final Class<?> body = Class.forName("dev.ryanhcode.sable.api.physics.PhysicsPipelineBody");
            final Class<?> config = Class.forName("dev.ryanhcode.sable.api.physics.constraint.PhysicsConstraintConfiguration");
            final Class<?> generic = Class.forName("dev.ryanhcode.sable.api.physics.constraint.GenericConstraintConfiguration");
            final Class<?> genericHandle = Class.forName("dev.ryanhcode.sable.api.physics.constraint.GenericConstraintHandle");
            final Class<?> handle = Class.forName("dev.ryanhcode.sable.api.physics.constraint.PhysicsConstraintHandle");
            final Class<? extends Enum> axisClass = (Class<? extends Enum>) Class.forName("dev.ryanhcode.sable.api.physics.constraint.ConstraintJointAxis");

            systemOf = physicsSystem.getMethod("get", Level.class);
            pipelineOf = physicsSystem.getMethod("getPipeline");
            addConstraint = pipeline.getMethod("addConstraint", body, body, config);
            wakeUp = pipeline.getMethod("wakeUp", body);
            // From here on a failure nulls genericJoint in the catch below, so a non-null
            // genericJoint means every later lookup, including mass and gravity, succeeded.
            genericJoint = generic.getConstructor(Vector3dc.class, Vector3dc.class, Quaterniondc.class, Quaterniondc.class);
            setFrame1 = genericHandle.getMethod("setFrame1", Vector3dc.class, Quaterniondc.class);
            setMotor = handle.getMethod("setMotor", axisClass, double.class, double.class, double.class, boolean.class, double.class);
            removeJoint = handle.getMethod("remove");
            validJoint = handle.getMethod("isValid");
            final String[] names = {"LINEAR_X", "LINEAR_Y", "LINEAR_Z", "ANGULAR_X", "ANGULAR_Y", "ANGULAR_Z"};
            axes = new Object[names.length];
            for (int i = 0; i < names.length; i++) {
                axes[i] = Enum.valueOf(axisClass, names[i]);
            }
            // Mass tracker and dimension gravity.
            massTracker = serverSubLevel.getMethod("getMassTracker");
            massOf = massTracker.getReturnType().getMethod("getMass");
            gravityOf = Class.forName("dev.ryanhcode.sable.physics.config.dimension_physics.DimensionPhysicsData").getMethod("getGravity", Level.class);
        } catch (final ReflectiveOperationException | LinkageError | RuntimeException absent) {
            // Fields assigned before the failure keep their values; join() relies only on
            // genericJoint being null.
            genericJoint = null; // joints unavailable
        }
        looked = true;
    }
}

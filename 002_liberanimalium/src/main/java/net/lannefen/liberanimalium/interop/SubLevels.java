package net.lannefen.liberanimalium.interop;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.UnaryOperator;

import javax.annotation.Nullable;

import net.minecraft.core.Position;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;

/**
 * Sable interop without a compile dependency. The sub-level API is bound by name through public handles so the mod
 * loads whether or not Sable is present: when it is missing nothing is found and every site falls through to its
 * plain-world path. Each group of handles is looked up on its own, so a missing piece disables only that piece.
 */
public final class SubLevels {

    /**
     * Static helpers only; never instantiated.
     */
    private SubLevels() {
    }

    /**
     * Set only once look() has tried every group, so a group that failed is not looked up again.
     */
    private static volatile boolean looked;
    private static Object companion;
    private static MethodHandle project;
    private static MethodHandle containing;
    private static MethodHandle inGrid;
    private static Class<?> moved;
    private static MethodHandle tracking;
    private static MethodHandle track;
    private static MethodHandle removed;
    private static Class<?> sticks;
    private static MethodHandle plotPosition;
    private static MethodHandle logicalPose;
    private static MethodHandle lastPose;
    private static MethodHandle orientation;
    // World to plot coordinates and back, for carrying a point across the last simulation tick.
    private static MethodHandle toPlot;
    private static MethodHandle fromPlot;
    private static MethodHandle normalOut;
    private static MethodHandle collision;
    private static Class<?> carried;
    private static MethodHandle momentum;
    // Sable's record of the motion an entity inherited from a sub-level; cleared to break the carry at its source.
    private static Field inherited;
    // Sable's record of the first colliders an entity touched; cleared along with the inherited motion.
    private static Field firstCollisions;

    /**
     * Length of the downward probe ray. It starts 0.25 above the feet, so it reaches 1.25 below
     * them.
     */
    private static final double BENEATH = 1.5;

    /**
     * True only when the companion's projection handle bound and has not failed since.
     */
    public static boolean present() {
        if (!looked) {
            look();
        }
        return project != null;
    }

    /** The point in the world a plot position names, or the point itself when it belongs to no plot. */
    public static Vec3 toWorld(Level level, Vec3 at) {
        if (!looked) {
            look();
        }
        if (project == null) {
            return at;
        }
        try {
            Vec3 world = (Vec3) project.invoke(companion, level, at);
            return world == null ? at : world;
        } catch (Throwable broken) {
            project = null;
            return at;
        }
    }

    /** The sub-level Sable is tracking a body on, if any. */
    @Nullable
    public static Object under(Entity body) {
        if (!looked) {
            look();
        }
        // The tracking getter only exists on bodies carrying Sable's movement extension.
        if (tracking == null || !moved.isInstance(body)) {
            return null;
        }
        try {
            return tracking.invoke(body);
        } catch (Throwable broken) {
            tracking = null;
            return null;
        }
    }

    /**
     * Tracks a body on a sub-level again, unless it is already tracked on one or the sub-level has been removed.
     */
    public static void resume(Entity body, @Nullable Object subLevel) {
        // A body already tracked on a sub-level is left alone rather than moved to another.
        if (subLevel == null || track == null || under(body) != null) {
            return;
        }
        try {
            // With no isRemoved handle the body is tracked without that check.
            if (removed == null || !((boolean) removed.invoke(subLevel))) {
                track.invoke(body, subLevel);
            }
        } catch (Throwable broken) {
            track = null;
        }
    }

    /** Where in the plot a world point sits, in the current tick. */
    @Nullable
    public static Vec3 plot(@Nullable Object subLevel, Vec3 world) {
        if (subLevel == null || toPlot == null) {
            return null;
        }
        try {
            // The pose is read at call time. A failure here returns null but keeps the handle.
            return (Vec3) toPlot.invoke(logicalPose.invoke(subLevel), world);
        } catch (Throwable broken) {
            return null;
        }
    }

    /** The world point a plot position names, in the current tick. */
    @Nullable
    public static Vec3 world(@Nullable Object subLevel, Vec3 place) {
        if (subLevel == null || fromPlot == null) {
            return null;
        }
        try {
            return (Vec3) fromPlot.invoke(logicalPose.invoke(subLevel), place);
        } catch (Throwable broken) {
            return null;
        }
    }

    /** The face hit, rewritten in the world when the block was seen through a plot. */
    public static HitResult inWorld(Level level, HitResult hit) {
        if (!(hit instanceof BlockHitResult block) || !inPlot(level, hit.getLocation())) {
            return hit;
        }
        // Only the hit location is projected out. The direction and block position stay as seen in
        // the plot.
        return new BlockHitResult(toWorld(level, hit.getLocation()), block.getDirection(), block.getBlockPos(),
                block.isInside());
    }

    /**
     * A direction at a plot position, turned out into the world by the rotation of the sub-level holding it.
     */
    public static Vec3 turnOut(Level level, Vec3 place, Vec3 direction) {
        // Both checks are cheap compared with resolving the sub-level and its pose.
        if (normalOut == null || !inPlot(level, place)) {
            return direction;
        }
        Object subLevel = at(level, place);
        if (subLevel == null) {
            return direction;
        }
        try {
            return (Vec3) normalOut.invoke(logicalPose.invoke(subLevel), direction);
        } catch (Throwable broken) {
            return direction;
        }
    }

    /** The sub-level a world point lies in, if it lies in one. */
    @Nullable
    public static Object at(Level level, Vec3 place) {
        if (!looked) {
            look();
        }
        if (containing == null) {
            return null;
        }
        try {
            return containing.invoke(companion, level, place);
        } catch (Throwable broken) {
            containing = null;
            return null;
        }
    }

    /** The sub-level whose deck a body stands on, by a ray cast down for the solid block under its feet. */
    @Nullable
    public static Object beneath(Entity body) {
        if (!present()) {
            return null;
        }
        // Starting a quarter block above the feet lets the ray still meet the deck's top face when
        // the body has sunk slightly into it.
        Vec3 feet = body.position().add(0.0, 0.25, 0.0);
        BlockHitResult hit = body.level().clip(new ClipContext(feet, feet.subtract(0.0, BENEATH, 0.0),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, body));
        if (hit.getType() != HitResult.Type.BLOCK) {
            return null;
        }
        // A hit in the plain world names no sub-level, so only plot-grid hits are resolved.
        return inPlot(body.level(), hit.getLocation()) ? at(body.level(), hit.getLocation()) : null;
    }

    public static boolean inPlot(Level level, Vec3 at) {
        if (!looked) {
            look();
        }
        if (inGrid == null) {
            return false;
        }
        try {
            return (boolean) inGrid.invoke(companion, level, at);
        } catch (Throwable broken) {
            inGrid = null;
            return false;
        }
    }

    public static void unpin(Entity body) {
        if (!looked) {
            look();
        }
        if (plotPosition == null || !sticks.isInstance(body)) {
            return;
        }
        try {
            // The cast fixes the call-site type so a null argument matches the Vec3 parameter and
            // clears the pin.
            plotPosition.invoke(body, (Vec3) null);
        } catch (Throwable broken) {
            plotPosition = null;
        }
    }

    /** Sets the plot position a body sticks to. */
    public static void pin(Entity body, @Nullable Vec3 place) {
        if (!looked) {
            look();
        }
        if (place == null || plotPosition == null || !sticks.isInstance(body)) {
            return;
        }
        try {
            plotPosition.invoke(body, place);
        } catch (Throwable broken) {
            plotPosition = null;
        }
    }

    /** Stops Sable tracking a body on a sub-level. */
    public static void untrack(Entity body) {
        if (!looked) {
            look();
        }
        if (track == null || !moved.isInstance(body)) {
            return;
        }
        try {
            // The sub-level class is not known at compile time, so a null typed as Object is
            // passed and converted by invoke.
            track.invoke(body, (Object) null);
        } catch (Throwable broken) {
            track = null;
        }
    }

    /**
     * Clears Sable's standing claim on a body: the velocity it inherited from a sub-level and the collision info
     * recording that motion and its first collisions.
     */
    public static void forget(Entity body) {
        if (!looked) {
            look();
        }
        if (collision == null || !moved.isInstance(body)) {
            return;
        }
        try {
            if (momentum != null && carried.isInstance(body)) {
                ((Vector3d) momentum.invoke(body)).zero();
            }
            Object info = collision.invoke(body);
            if (info == null) {
                return;
            }
            // collision is bound after both fields, so a non-null collision means inherited was
            // found.
            inherited.set(info, null);
            if (firstCollisions != null) {
                firstCollisions.set(info, null);
            }
        } catch (Throwable broken) {
            // One failure disables the whole of forget, not just the step that threw.
            collision = null;
        }
    }

    /**
     * Turns a point tracking a sub-level across the last physics tick: read in the plot at the last pose and
     * placed back in the world at the current one. Null when the probe did not move.
     */
    @Nullable
    public static UnaryOperator<Vec3> ride(@Nullable Object subLevel, Vec3 probe) {
        if (subLevel == null || fromPlot == null) {
            return null;
        }
        try {
            // Both poses are captured once, so the returned operator carries every point across
            // the same tick even if it is applied later.
            Object now = logicalPose.invoke(subLevel);
            Object before = lastPose.invoke(subLevel);
            Vec3 moved = (Vec3) fromPlot.invoke(now, (Vec3) toPlot.invoke(before, probe));
            // A squared distance of 1e-10 is a shift of 1e-5 blocks; below that the probe counts
            // as unmoved.
            if (moved.distanceToSqr(probe) < 1.0E-10) {
                return null;
            }
            return point -> {
                try {
                    return (Vec3) fromPlot.invoke(now, (Vec3) toPlot.invoke(before, (Vec3) point));
                } catch (Throwable broken) {
                    // A failure for one point leaves that point unchanged and keeps the handles.
                    return point;
                }
            };
        } catch (Throwable broken) {
            // Only fromPlot is dropped, which also disables world() and later rides.
            fromPlot = null;
            return null;
        }
    }

    /** How far the sub-level turned between the last tick and now, about the vertical, in degrees. */
    public static float turn(@Nullable Object subLevel) {
        if (subLevel == null || orientation == null) {
            return 0.0F;
        }
        try {
            Quaterniondc now = (Quaterniondc) orientation.invoke(logicalPose.invoke(subLevel));
            Quaterniondc before = (Quaterniondc) orientation.invoke(lastPose.invoke(subLevel));
            // relative = now × before⁻¹, the rotation applied during the last tick.
            Quaterniond relative = now.div(before, new Quaterniond());
            // w near zero means a turn near 180°, where y/w blows up. Zero is returned instead.
            if (Math.abs(relative.w) < 1.0E-9) {
                return 0.0F;
            }
            // For a turn θ about the vertical, y/w = tan(θ/2), and 2·tan(θ/2) ≈ θ for small turns.
            // For example, θ = 0.1 rad gives 0.10008. The ratio is the same for q and −q.
            return (float) Math.toDegrees(2.0 * relative.y / relative.w);
        } catch (Throwable broken) {
            orientation = null;
            return 0.0F;
        }
    }

    /**
     * Synchronized with a re-check, so concurrent first callers bind the handles once.
     */
    private static synchronized void look() {
        if (looked) {
            return;
        }
        // A public lookup: only public members can be bound.
        MethodHandles.Lookup lookup = MethodHandles.publicLookup();
        try {
            Class<?> api = Class.forName("dev.ryanhcode.sable.companion.SableCompanion");
            Object instance = api.getField("INSTANCE").get(null);
            MethodHandle handle = lookup.unreflect(api.getMethod("projectOutOfSubLevel", Level.class, Vec3.class));
            // companion is kept even when INSTANCE is null. project is bound only with a live
            // instance.
            companion = instance;
            project = instance == null ? null : handle;
            containing = lookup.unreflect(api.getMethod("getContaining", Level.class, Position.class));
            inGrid = lookup.unreflect(api.getMethod("isInPlotGrid", Level.class, Position.class));
        } catch (ReflectiveOperationException | LinkageError absent) {
            // A missing getContaining or isInPlotGrid also lands here and clears project, so
            // present() turns false.
            project = null;
        }
        try {
            Class<?> extension = Class.forName(
                    "dev.ryanhcode.sable.mixinterface.entity.entity_sublevel_collision.EntityMovementExtension");
            Method get = extension.getMethod("sable$getTrackingSubLevel");
            tracking = lookup.unreflect(get);
            // The setter is matched by name and arity so its parameter type need not be named.
            for (Method method : extension.getMethods()) {
                if (method.getName().equals("sable$setTrackingSubLevel") && method.getParameterCount() == 1) {
                    track = lookup.unreflect(method);
                }
            }
            moved = extension;
            // The sub-level class comes from the getter's return type rather than by name.
            Class<?> subLevel = get.getReturnType();
            removed = lookup.unreflect(subLevel.getMethod("isRemoved"));
            Class<?> access = Class.forName("dev.ryanhcode.sable.companion.SubLevelAccess");
            Method pose = access.getMethod("logicalPose");
            logicalPose = lookup.unreflect(pose);
            lastPose = lookup.unreflect(access.getMethod("lastPose"));
            orientation = lookup.unreflect(pose.getReturnType().getMethod("orientation"));
            toPlot = lookup.unreflect(pose.getReturnType().getMethod("transformPositionInverse", Vec3.class));
            fromPlot = lookup.unreflect(pose.getReturnType().getMethod("transformPosition", Vec3.class));
            normalOut = lookup.unreflect(pose.getReturnType().getMethod("transformNormal", Vec3.class));
            Method info = extension.getMethod("sable$getCollisionInfo");
            inherited = info.getReturnType().getField("inheritedMotion");
            firstCollisions = info.getReturnType().getField("firstCollisions");
            // Bound last, so a non-null collision implies both fields were found.
            collision = lookup.unreflect(info);
        } catch (ReflectiveOperationException | LinkageError absent) {
            // The setter is kept only alongside the getter that resume and untrack depend on.
            if (tracking == null) {
                track = null;
            }
        }
        try {
            Class<?> living = Class.forName("dev.ryanhcode.sable.mixinterface.entity.entity_sublevel_collision"
                    + ".LivingEntityMovementExtension");
            momentum = lookup.unreflect(living.getMethod("sable$getInheritedVelocity"));
            carried = living;
        } catch (ReflectiveOperationException | LinkageError absent) {
            momentum = null;
        }
        try {
            Class<?> extension = Class.forName(
                    "dev.ryanhcode.sable.mixinterface.entity.entities_stick_sublevels.EntityStickExtension");
            plotPosition = lookup.unreflect(extension.getMethod("sable$setPlotPosition", Vec3.class));
            sticks = extension;
        } catch (ReflectiveOperationException | LinkageError absent) {
            plotPosition = null;
        }
        looked = true;
    }
}

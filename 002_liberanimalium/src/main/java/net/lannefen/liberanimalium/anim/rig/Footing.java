package net.lannefen.liberanimalium.anim.rig;

import java.util.function.UnaryOperator;

import javax.annotation.Nullable;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Everything a rig and its foot solver need to know about the ground a
 * creature stands on: where it stands, how it faces, what supports it and
 * how points move between its model, its ride and the world.
 */
public interface Footing {

    double x();

    double y();

    double z();

    /** Previous-tick {@link #y()}. */
    double yo();

    /** Previous-tick ground position. */
    Vec3 groundOld();

    float yaw();

    float yawO();

    /** Whether the body stands on its own support. */
    boolean onGround();

    boolean held(double drop);

    double height();

    /** The ground oracle support is sampled through. */
    GroundOracle oracle();

    /** Whether feet may reach surfaces from this footing. */
    default boolean reaches() {
        // Every footing reaches unless an implementation overrides this.
        return true;
    }

    /** The ride transform for foot points, or {@code null} when there is none. */
    @Nullable
    UnaryOperator<Vec3> ride();

    /** The ride transform at a partial tick, or {@code null} when there is none. */
    @Nullable
    default UnaryOperator<Vec3> rideBetween(float partial) {
        // Implementations without a partial-tick ride report none, whatever ride() returns.
        return null;
    }

    /**
     * Builds a new Vec3 from the current x, y and z on every call.
     */
    default Vec3 position() {
        return new Vec3(x(), y(), z());
    }

    /** Where a model-space point is drawn at {@code partial}. */
    Vec3 drawn(Vec3 modelSpace, float partial);

    /** Transforms {@code model} into the stand frame at {@code partial}. */
    Matrix4f modelToStand(Matrix4f model, float partial);

    /** Lifts a body-frame point into world space. */
    Vec3 toWorld(Vec3 bodyLikePoint);

    /** An entity's own footing. */
    static Footing of(Entity entity) {
        // Creates a new wrapper on every call; state kept in it does not carry over to the next
        // call.
        return new EntityFooting(entity);
    }
}

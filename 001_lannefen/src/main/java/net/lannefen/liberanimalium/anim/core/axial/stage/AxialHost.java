package net.lannefen.liberanimalium.anim.core.axial.stage;

import java.util.function.UnaryOperator;

import net.lannefen.liberanimalium.anim.core.axial.AxialChain;
import net.lannefen.liberanimalium.anim.core.math.Box;
import net.lannefen.liberanimalium.anim.core.math.Vec3;
import net.lannefen.liberanimalium.anim.core.world.GatherCache;

import org.joml.Matrix4f;

/**
 * What the axial pipeline reads from its host each frame.
 */
public interface AxialHost {

    int tick();

    double x();

    double y();

    double z();

    /** Previous position. */
    double xo();

    double yo();

    double zo();

    boolean descending();

    Box box();

    boolean creature();

    boolean asleep();

    boolean flying();

    boolean grounded();

    boolean aquatic();

    double flowSpeed();

    double waterTopSpeed();

    /** Null unless the host supplies one. */
    default AxialChain.Breeze breeze() {
        return null;
    }

    /**
     * Crab angle in degrees; AxialStage converts it to radians and does nothing when it is exactly
     * 0.
     */
    default double crab(final float partialTick) {
        return 0.0;
    }

    /**
     * Weights for a crab bone's bow and tail shares: its yaw factor is share[0] + share[1]*bow +
     * share[2]*tail.
     */
    default double crabBow() {
        return 0.1;
    }

    default double crabTail() {
        return 0.5;
    }

    UnaryOperator<Vec3> groundRide();

    /** Width of the named part, or null when unknown. */
    Double partWidth(String part);

    double terrainPitchRadians();

    /**
     * Body roll; the grounded head counter ignores it below 1e-4 radians or when not footed.
     */
    double rollRadians();

    boolean footed();

    float footYaw(float partialTick);

    Matrix4f modelToStand();

    boolean turns();

    Vec3 omega(int axis);

    double chainSupport(double x, double y, double cx, double cz);

    double submerged(Vec3 anchor, double boxHeight);

    boolean watching();

    /** One chain's samples, written to the caller's output buffer. */
    void sample(String chain, AxialChain axialChain, AxialChain.Params params, double[] out, double dt);

    /** Start marker for timing a stage, paired with {@link #clockEnd}. */
    long clockStart();

    /**
     * token is the value returned by the matching clockStart.
     */
    void clockEnd(Clock probe, long token);

    /**
     * DRIVE covers both the drive and the crab steps in AxialStage.solve.
     */
    enum Clock {DRIVE, STEP, AIM}

    interface Blocks extends GatherCache.Source {

        void begin(Box region);
    }
}

/*
 * Adapts a Footing to the core Stand interface. Scalar and yaw reads pass straight through, while
 * every vector that crosses between the two sides is rebuilt as the other Vec3 type. Ground
 * queries go through an anonymous Ground built once in the constructor, which forwards each call
 * to the footing's GroundOracle with the captured entity as the ray owner. Operators returned by
 * the footing are wrapped so that callers pass and receive core vectors.
 */
package net.lannefen.liberanimalium.anim.rig;

import java.util.function.UnaryOperator;

import net.lannefen.liberanimalium.anim.core.limb.Ground;
import net.lannefen.liberanimalium.anim.core.limb.Stand;
import net.lannefen.liberanimalium.anim.core.math.Vec3;
import net.minecraft.world.entity.Entity;

/**
 * A {@link Stand} read off a {@link Footing}.
 *
 * <p>It is a thin pass-through that converts between the core {@code Vec3} and the mc one at
 * the edge.
 */
public final class FootingStand implements Stand {

    private final Footing footing;
    private final Ground ground;

    private FootingStand(Footing footing, Entity entity) {
        this.footing = footing;
        // The oracle is fetched once here and captured, so this stand's Ground keeps querying that
        // same instance for its whole lifetime.
        GroundOracle oracle = footing.oracle();
        this.ground = new Ground() {
            @Override public Vec3 along(Vec3 from, Vec3 to) {
                net.minecraft.world.phys.Vec3 hit = oracle.along(entity, mc(from), mc(to));
                // A null hit is returned as null without conversion, because core would
                // dereference its argument.
                return hit == null ? null : core(hit);
            }

            @Override public boolean inside(double x, double y, double z) {
                return oracle.inside(entity, x, y, z);
            }

            @Override public double surfaceAbove(double x, double z, double fromY, double upMax) {
                return oracle.surfaceAbove(entity, x, z, fromY, upMax);
            }

            @Override public double column(double x, double z, double top, double down) {
                return oracle.column(entity, x, z, top, down);
            }

            @Override public double probe(double x, double z, double startY, double upMax, double down) {
                return oracle.probe(entity, x, z, startY, upMax, down);
            }

            @Override public boolean missedHigh(double x, double z, double startY) {
                return oracle.missedHigh(entity, x, z, startY);
            }

            @Override public double edge(double x0, double z0, double x1, double z1, double surfaceY) {
                return oracle.edge(entity, x0, z0, x1, z1, surfaceY);
            }

            @Override public double overhead(double x, double z, double fromY, double up) {
                return oracle.overhead(entity, x, z, fromY, up);
            }
        };
    }

    /** Read the stand off {@code footing}, with {@code entity} as the ray owner. */
    public static Stand of(Footing footing, Entity entity) {
        return new FootingStand(footing, entity);
    }

    /** Core to mc. */
    public static net.minecraft.world.phys.Vec3 mc(Vec3 v) {
        // Builds a new vector on each call by copying the three components, so the result shares
        // no state with the input.
        return new net.minecraft.world.phys.Vec3(v.x, v.y, v.z);
    }

    /** Mc to core. */
    public static Vec3 core(net.minecraft.world.phys.Vec3 v) {
        return new Vec3(v.x, v.y, v.z);
    }

    /** A {@code UnaryOperator<mc.Vec3>} as the core one. */
    private static UnaryOperator<Vec3> core(UnaryOperator<net.minecraft.world.phys.Vec3> op) {
        // A null operator stays null, so a footing that offers no ride still reports none.
        // Otherwise each application converts the point to the game type, runs op, and converts
        // the result back.
        return op == null ? null : p -> core(op.apply(mc(p)));
    }

    @Override public double x() { return footing.x(); }
    @Override public double y() { return footing.y(); }
    @Override public double z() { return footing.z(); }
    @Override public double yo() { return footing.yo(); }
    @Override public Vec3 groundOld() { return core(footing.groundOld()); }
    @Override public float yaw() { return footing.yaw(); }
    @Override public float yawO() { return footing.yawO(); }
    @Override public boolean onGround() { return footing.onGround(); }
    @Override public boolean held(double drop) { return footing.held(drop); }
    @Override public double height() { return footing.height(); }
    @Override public Ground ground() { return ground; }
    @Override public boolean reaches() { return footing.reaches(); }
    /**
     * The argument is an operator, so this call resolves to the private wrapping overload rather
     * than the vector conversion.
     */
    @Override public UnaryOperator<Vec3> ride() { return core(footing.ride()); }
    @Override public UnaryOperator<Vec3> rideBetween(float partial) { return core(footing.rideBetween(partial)); }
    /**
     * The point makes a round trip: it is converted to the game type for the footing and the
     * answer is converted back.
     */
    @Override public Vec3 toWorld(Vec3 point) { return core(footing.toWorld(mc(point))); }
    @Override public Vec3 position() { return core(footing.position()); }
}

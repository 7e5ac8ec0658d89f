package net.lannefen.liberanimalium.anim.tool;

import java.util.Map;
import java.util.Set;
import java.util.function.UnaryOperator;

import net.lannefen.liberanimalium.anim.rig.Attitude;
import net.lannefen.liberanimalium.anim.core.limb.Ground;
import net.lannefen.liberanimalium.anim.core.limb.LegBody;
import net.lannefen.liberanimalium.anim.core.limb.LegProbe;
import net.lannefen.liberanimalium.anim.core.limb.LimbRig;
import net.lannefen.liberanimalium.anim.core.limb.LimbState;
import net.lannefen.liberanimalium.anim.core.limb.LimbTrace;
import net.lannefen.liberanimalium.anim.core.limb.Stand;
import net.lannefen.liberanimalium.anim.core.math.Vec3;
import net.lannefen.liberanimalium.anim.core.rig.Bone;

/** The body the testing page walks over a TestWorld. */
final class ToolLegs implements LegBody, LegProbe, Stand {

    /**
     * Kept by reference, so later set() calls on the world show up here and through ground().
     */
    private final TestWorld world;

    /**
     * Set.of() is immutable, so limbs are switched off by assigning a new set, not by adding to
     * this one.
     */
    Set<String> limbsOff = Set.of();

    /** The tick count, set from outside; the engine reads it. */
    int tick;
    /**
     * Plain fields written by the page and read straight back by the getters below. yaw and yawO
     * are narrowed to float on read.
     */
    double x, y, z, yo, yaw, yawO;
    Vec3 groundOld = Vec3.ZERO;
    /** Step switches, set from outside. */
    boolean stepsAllowed;
    boolean stepsMoving;
    boolean clipSteps;

    ToolLegs(final TestWorld world) { this.world = world; }

    /** One test actor, id 0. */
    @Override public int id() { return 0; }
    /** Always grounded on the testing page. */
    @Override public String transport() { return "GROUNDED"; }

    /** The attitude pass off on the testing page (no pose in play). */
    @Override public Attitude.Applied attitude() { return null; }
    /** No body writes on the testing page. */
    @Override public Map<String, float[]> bodyWrites() { return Map.of(); }
    /** No terrain tilt on the testing page. */
    @Override public double terrainPitch() { return 0.0; }
    @Override public double terrainRoll() { return 0.0; }
    @Override public boolean stepsAllowed() { return stepsAllowed; }
    @Override public boolean stepsMoving() { return stepsMoving; }
    @Override public boolean clipSteps() { return clipSteps; }
    @Override public Set<String> limbsOff() { return limbsOff; }
    @Override public Stand stand() { return this; }
    @Override public UnaryOperator<Vec3> ride() { return null; }
    @Override public UnaryOperator<Vec3> rideBetween(final float partial) { return null; }
    /** No foot moves with the body on the testing page. */
    @Override public Vec3 toWorld(final Vec3 pivot) { return pivot; }
    /** Drawing off on the testing page. */
    @Override public boolean drawing() { return false; }
    @Override public boolean watching() { return false; }
    /**
     * The drawing and sampling hooks do nothing here, to match drawing() and watching() returning
     * false.
     */
    @Override public void sample(final LimbRig rig) {}
    @Override public String snapshot(final LimbRig rig) { return ""; }
    @Override public Vec3 drawnFoot(final String limbName, final Vec3 animalPos) { return null; }
    @Override public void drawFoot(final Vec3 world, final LimbState st) {}
    @Override public void drawLimb(final Bone root, final Bone mid, final Bone eff) {}
    @Override public void underFoot(final LimbState st, final LimbTrace trace) {}
    /** No clock on the testing page: the solve's own timing stays off. */
    @Override public long clockStart() { return 0L; }
    @Override public void clockEnd(final long started) {}

    @Override public int tick() { return tick; }
    /** The test body's ground, the engine reads one ground through the body. */
    @Override public Ground ground() { return world; }
    /** On the ground when within 0.05 of the floor under it. */
    @Override public boolean onGround() { return Math.abs(y - world.floorUnder(x, z, y + 0.5)) < 0.05; }
    /** The engine samples the ground under its own feet. */
    @Override public LegProbe probe() { return this; }
    @Override public double x() { return x; }
    @Override public double y() { return y; }
    @Override public double z() { return z; }
    @Override public double yo() { return yo; }
    @Override public Vec3 groundOld() { return groundOld; }
    @Override public float yaw() { return (float) yaw; }
    @Override public float yawO() { return (float) yawO; }
    /** The test rig stands on ground whenever any is held under its feet. */
    @Override public boolean held(final double depth) {
        // Any non-NaN result from column counts as ground held.
        return !Double.isNaN(world.column(x, z, y + 0.01, depth));
    }
    /** Every foot may reach. */
    @Override public boolean reaches() { return true; }
    /** The pose renders full size on the testing page. */
    @Override public double height() { return 1.0; }

}

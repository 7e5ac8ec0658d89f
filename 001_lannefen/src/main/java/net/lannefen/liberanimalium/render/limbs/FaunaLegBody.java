package net.lannefen.liberanimalium.render.limbs;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.lannefen.liberanimalium.anim.rig.Attitude;
import net.lannefen.liberanimalium.anim.core.limb.LegBody;
import net.lannefen.liberanimalium.anim.core.limb.LegProbe;
import net.lannefen.liberanimalium.anim.core.limb.LimbRig;
import net.lannefen.liberanimalium.anim.core.limb.LimbState;
import net.lannefen.liberanimalium.anim.core.limb.LimbTrace;
import net.lannefen.liberanimalium.anim.core.limb.Stand;
import net.lannefen.liberanimalium.anim.core.math.Vec3;
import net.lannefen.liberanimalium.anim.core.rig.Bone;
import net.lannefen.liberanimalium.anim.rig.FootingStand;
import net.lannefen.liberanimalium.anim.rig.GatherCache;
import net.lannefen.liberanimalium.anim.rig.LevelGroundOracle;
import net.lannefen.liberanimalium.anim.rig.Penetration;
import net.lannefen.liberanimalium.body.anim.DriveStage;
import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.debug.client.FaunaLayers;
import net.lannefen.liberanimalium.render.AttitudePass;
import net.lannefen.liberanimalium.render.BonePalettes;
import net.lannefen.liberanimalium.util.PerfClock;

/**
 * The {@link LegBody} over a living {@link FaunaBase}: every answer is read straight off the
 * body. The {@link #stand} is built once from the body's footing via {@link FootingStand#of}.
 *
 * <p>The same instance is also the {@link LegProbe}, serving the debug drawing, limb watch,
 * readout and under-foot checks.
 */
public final class FaunaLegBody implements LegBody, LegProbe {
    private static final PerfClock.Section CLOCK_PROBE = PerfClock.client("rig.limbs.probe");
    /** One gather cache per limb state, released together with it. */
    private static final Map<LimbState, GatherCache> GATHERS = new WeakHashMap<>();
    private final FaunaBase body;
    private final Stand stand;

    /**
     * @param body the host entity this leg body reads from
     */
    public FaunaLegBody(FaunaBase body) {
        this.body = body;
        // The stand is built only here and reads the footing the body holds at construction.
        stand = FootingStand.of(body.footing(), body);
    }

    @Override public int tick() { return body.tickCount; }
    @Override public int id() { return body.getId(); }
    /**
     * String.valueOf turns a null transport mode into "null" instead of throwing.
     */
    @Override public String transport() { return String.valueOf(body.getStateContext().getTransportMode()); }
    @Override public Stand stand() { return stand; }
    @Override public boolean stepsAllowed() { return body.animStepsAllowed(); }
    @Override public boolean stepsMoving() { return body.animStepsMoving(); }
    @Override public boolean clipSteps() { return DriveStage.clipSteps(body); }
    @Override public Set<String> limbsOff() {
        Set<String> off = body.getStateContext().getBindingResolver().limbsOff();
        Set<String> drive = DriveStage.limbsOff(body);
        // When one set is empty, the other source set is returned as is, so callers must not
        // modify the result. A new set is allocated only when both are non-empty.
        if (drive.isEmpty()) return off;
        if (off.isEmpty()) return drive;
        Set<String> both = new HashSet<>(off);
        both.addAll(drive);
        return both;
    }
    /** The attitude applied to the body, as tracked by {@link AttitudePass}. */
    @Override public Attitude.Applied attitude() { return AttitudePass.applied(body); }
    @Override public java.util.Map<String, float[]> bodyWrites() { return AttitudePass.bodyWrites(body); }
    @Override public double terrainPitch() { return AttitudePass.terrainPitchRadians(body); }
    @Override public double terrainRoll() { return AttitudePass.terrainRollRadians(body); }

    /**
     * This body is its own probe, so the probe's answers come from the same host.
     */
    @Override public LegProbe probe() { return this; }
    @Override public boolean drawing() { return FaunaLayers.drawing(FaunaLayers.RIG); }
    @Override public boolean watching() { return LimbWatch.watching(body.getId()); }
    @Override public void sample(LimbRig rig) { LimbWatch.sample(body, rig); }
    @Override public String snapshot(LimbRig rig) { return LimbReadout.snapshot(rig); }

    @Override
    public Vec3 drawnFoot(String bone, Vec3 drawn) {
        // Converted to MC space for the palette lookup and back to core space.
        net.minecraft.world.phys.Vec3 at = BonePalettes.worldPosition(body.getId(), bone, FootingStand.mc(drawn));
        return at == null ? null : FootingStand.core(at);
    }
    @Override
    public void drawFoot(Vec3 home, LimbState st) {
        LimbReadout.drawFoot(body.getId(), home, st);
    }
    @Override
    public void drawLimb(Bone root, Bone mid, Bone eff) {
        LimbReadout.collectDebugLines(body.getId(), FootingStand.core(body.position()), root, mid, eff);
    }
    @Override
    public void underFoot(LimbState st, LimbTrace tr) {
        // Tests a small box around the rendered foot against the block boxes cached for this
        // tick, then probes the ground column below it.
        double hw = 0.25;
        net.minecraft.world.phys.AABB around = new net.minecraft.world.phys.AABB(
                tr.rendered.x - hw, tr.rendered.y - 0.1, tr.rendered.z - hw,
                tr.rendered.x + hw, tr.rendered.y + 0.1, tr.rendered.z + hw);
        // A single-slot cache; slot 0 is refreshed by tick.
        GatherCache gathers = GATHERS.computeIfAbsent(st, s -> new GatherCache(1));
        // The overlap half width is 1e-6 smaller than the gather box's.
        tr.renderedInside = Penetration.overlaps(FootingStand.mc(tr.rendered), hw - 1e-6, 0.05,
                gathers.boxes(0, body.tickCount, around, region -> GatherCache.blocks(body, region)));
        tr.groundUnderRendered =
                LevelGroundOracle.INSTANCE.column(body, tr.rendered.x, tr.rendered.z, tr.rendered.y + 0.05, 8.0);
    }

    @Override public long clockStart() { return CLOCK_PROBE.start(); }
    @Override public void clockEnd(long start) { CLOCK_PROBE.end(start); }
}

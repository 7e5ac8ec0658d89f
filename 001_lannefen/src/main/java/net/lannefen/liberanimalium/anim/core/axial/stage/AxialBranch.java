/*
 * Caches one spring chain's state: its resolved bones and their top-down ancestors, the chain
 * parameters, state carried from tick to tick, and buffers reused every tick. The constructor
 * sizes the buffers from the bone count. The animated, current and parents buffers get one slot
 * per bone. The corrected and posed buffers and the gather cache each get one extra slot.
 */
package net.lannefen.liberanimalium.anim.core.axial.stage;

import java.util.List;
import java.util.function.UnaryOperator;

import net.lannefen.liberanimalium.anim.core.axial.AxialChain;
import net.lannefen.liberanimalium.anim.core.axial.AxialSpec;
import net.lannefen.liberanimalium.anim.core.axial.HeadSteady;
import net.lannefen.liberanimalium.anim.core.math.Box;
import net.lannefen.liberanimalium.anim.core.math.Vec3;
import net.lannefen.liberanimalium.anim.core.rig.Bone;
import net.lannefen.liberanimalium.anim.core.world.GatherCache;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Per-branch cache: the resolved chain bones and parameters, the state carried between ticks,
 * and buffers reused every tick.
 */
final class AxialBranch
{
    final AxialChain chain;
    // Branch key (prefixed section name, or spine_front / spine_back), the chain bones,
    // their ancestors top-down and each bone's index among them.
    final String key;
    /**
     * True only for the single-bone spine_front and spine_back chains built by
     * AxialBranches.trunk; authored chains pass false.
     */
    final boolean trunk;
    List<String> names;
    Bone[] bones;
    List<Bone> ancestors;
    int[] anc;
    AxialChain.Params params;
    // Whether the section authored a radius.
    boolean radiusAuthored;
    /**
     * Nothing here sets this; while it is null, AxialBody.status reports a base cap of 0.
     */
    AxialChain.Params scaled;
    double scaledFor = Double.NaN;
    AxialChain.Water water;
    AxialChain.Air air;
    /**
     * AxialBranches replaces the default only when the section authors a lift.
     */
    AxialSpec.Lift liftSpec = AxialSpec.Lift.DEFAULT;
    /**
     * Set only for single-bone chains, from the far-end lookup; chains of two or more bones leave
     * it null.
     */
    Vector3f tipRest;
    Vec3 tipAtStep;

    int steppedTick = Integer.MIN_VALUE;
    UnaryOperator<Vec3> ride;
    int rodeTick = Integer.MIN_VALUE;

    double stepTime = Double.NaN;
    double prevStepTime = Double.NaN;

    /**
     * Starts at full strength; AxialBody.status reports it as is.
     */
    double muscle = 1;
    double asleep;
    Vector3f[] drawn;
    double drawnTime = Double.NaN;
    Vec3[] animatedAtStep;
    Vec3[] worldAtStep;
    double lift;
    double liftPrev;
    double contextY = Double.NaN;
    boolean contextDescending;
    Quaternionf bodyBefore;

    final HeadSteady head = new HeadSteady();

    final GatherCache gathers;
    // The lift is sampled through its own single-slot cache.
    final GatherCache liftGathers = new GatherCache(1);
    final List<Box> liftBoxes = new java.util.ArrayList<>();
    final AxialHost.Blocks blocks;
    final Vec3[] animated;
    final Vec3[] corrected;
    final Vec3[] current;
    final Vec3[] posed;
    final Matrix4f[] parents;

    AxialBranch(String key, boolean trunk, List<String> names, Bone[] bones, List<Bone> ancestors, int[] anc, AxialHost.Blocks blocks)
    {
        int count = bones.length;
        this.blocks = blocks;
        this.chain = new AxialChain(count);
        this.gathers = new GatherCache(count + 1);
        this.key = key;
        this.trunk = trunk;
        this.names = names;
        this.bones = bones;
        this.ancestors = ancestors;
        this.anc = anc;
        this.animated = new Vec3[count];
        this.corrected = new Vec3[count + 1];
        this.posed = new Vec3[count + 1];
        this.current = new Vec3[count];
        this.parents = new Matrix4f[count];
    }
}

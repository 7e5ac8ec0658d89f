package net.lannefen.liberanimalium.render;

import java.util.ArrayList;
import java.util.List;

import net.lannefen.liberanimalium.anim.core.rig.Bone;
import net.lannefen.liberanimalium.anim.rig.GatherCache;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * One section of the axial chain. Holds the bone list, the solver, the
 * gathering scratch, and the per-tick stamps. Persists across frames as a
 * slot of the entity's {@link AxialBody}.
 */
final class AxialBranch {
    final net.lannefen.liberanimalium.anim.core.axial.AxialChain chain;
    /** The key this branch was built for. */
    final String key;
    /** Whether this branch is the trunk. */
    final boolean trunk;

    List<String> names;          // bone names
    Bone[] bones;                // matching Bones
    List<Bone> ancestors;        // ancestor Bones
    int[] anc;                   // ancestor slot per bone
    // Solver parameters; the scaled copy and the value it was scaled for.
    net.lannefen.liberanimalium.anim.core.axial.AxialChain.Params params;
    boolean radiusAuthored;
    net.lannefen.liberanimalium.anim.core.axial.AxialChain.Params scaled;
    /**
     * NaN never compares equal, so the first check always rescales the parameters.
     */
    double scaledFor = Double.NaN;
    net.lannefen.liberanimalium.anim.core.axial.AxialChain.Water water;
    net.lannefen.liberanimalium.anim.core.axial.AxialChain.Air air;
    net.lannefen.liberanimalium.anim.core.axial.AxialSpec.Lift liftSpec
            = net.lannefen.liberanimalium.anim.core.axial.AxialSpec.Lift.DEFAULT;

    Vector3f tipRest;
    Vec3 tipAtStep;
    /**
     * MIN_VALUE means the first tick always counts as new; rodeTick works the same way.
     */
    int steppedTick = Integer.MIN_VALUE;
    java.util.function.UnaryOperator<Vec3> ride;
    int rodeTick = Integer.MIN_VALUE;
    /**
     * The step times stay NaN until the branch first steps.
     */
    double stepTime = Double.NaN;
    double prevStepTime = Double.NaN;
    double muscle = 1.0;
    double asleep;
    Vector3f[] drawn;
    double drawnTime = Double.NaN;
    Vec3[] animatedAtStep;
    Vec3[] worldAtStep;
    double lift, liftPrev;
    double contextY = Double.NaN;
    boolean contextDescending;
    Quaternionf bodyBefore;
    final net.lannefen.liberanimalium.anim.core.axial.HeadSteady head
            = new net.lannefen.liberanimalium.anim.core.axial.HeadSteady();

    final GatherCache gathers;
    /** One scratch sampler per branch. */
    final net.lannefen.liberanimalium.anim.rig.BlockSampler sampler
            = new net.lannefen.liberanimalium.anim.rig.BlockSampler();
    /** This branch's gather source, built over its own sampler. */
    final GatherCache.Source source;
    final GatherCache liftGathers;
    final List<net.minecraft.world.phys.AABB> liftBoxes = new ArrayList<>();

    /** Core-space scratch for {@code drawnCore}, sized to the drawn array. */
    private net.lannefen.liberanimalium.anim.core.math.Vec3[] drawnScratch;

    /** Per-bone scratches; {@code corrected} and {@code posed} hold one extra slot. */
    final net.minecraft.world.phys.Vec3[] animated;
    final net.minecraft.world.phys.Vec3[] corrected;
    final net.minecraft.world.phys.Vec3[] current;
    final net.minecraft.world.phys.Vec3[] posed;
    final org.joml.Matrix4f[] parents;

    /**
     * Converts the drawn positions into core space, into a scratch buffer
     * reused across calls (reallocated when the length changes).
     */
    net.lannefen.liberanimalium.anim.core.math.Vec3[] drawnCore(Vec3[] drawn) {
        // The buffer is reused across calls and reallocated only when the length changes. The
        // returned array is overwritten by the next call.
        if (drawnScratch == null || drawnScratch.length != drawn.length)
            drawnScratch = new net.lannefen.liberanimalium.anim.core.math.Vec3[drawn.length];
        for (int i = 0; i < drawn.length; i++)
            drawnScratch[i] = AxialGeometry.core(drawn[i]);
        // The caller gets the shared buffer; fromCore reads the same one back.
        return drawnScratch;
    }

    /**
     * Copies the core-space scratch back into {@code drawn}.
     */
    void fromCore(Vec3[] drawn) {
        // Reads the buffer last filled by drawnCore, so drawnCore must already have run on an
        // array of this length.
        for (int i = 0; i < drawn.length; i++)
            drawn[i] = AxialGeometry.mc(drawnScratch[i]);
    }

    AxialBranch(String key, boolean trunk, List<String> names, Bone[] bones,
            List<Bone> ancestors, int[] anc) {
        int n = bones.length;
        this.chain = new net.lannefen.liberanimalium.anim.core.axial.AxialChain(n);
        // There is one gather slot per bone plus one extra, matching the n + 1 slots in corrected
        // and posed.
        this.gathers = new GatherCache(n + 1);
        this.liftGathers = new GatherCache(1);
        // Field initialisers run before this body, so the sampler already exists when the source
        // is built over it.
        this.source = net.lannefen.liberanimalium.render.AxialWorld
                .source(sampler);
        this.key = key;
        this.trunk = trunk;
        this.names = names;
        this.bones = bones;
        this.ancestors = ancestors;
        this.anc = anc;
        this.animated = new Vec3[n];
        // corrected and posed hold one more slot than there are bones; animated, current and
        // parents hold one per bone.
        this.corrected = new Vec3[n + 1];
        this.posed = new Vec3[n + 1];
        this.current = new Vec3[n];
        this.parents = new org.joml.Matrix4f[n];
    }
}

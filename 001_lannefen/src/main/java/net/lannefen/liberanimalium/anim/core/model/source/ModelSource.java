package net.lannefen.liberanimalium.anim.core.model.source;

import java.util.List;

import net.lannefen.liberanimalium.anim.core.rig.CubeUv;

/** The shape half of a model source: its cubes, membranes and materials, with the rig it uses and
 *  the texture size. */
public record ModelSource(String id, String rig, int textureWidth, int textureHeight,
                          List<CubeSource> cubes, List<MembraneSource> membranes,
                          List<MaterialSource> materials) {

    /** What a corner follows: a bone name, or the {@code helper}-th helper slot
     *  ({@link Follow#BONE} when bone-anchored). */
    public record Follow(String bone, int helper) {
        /**
         * Helper value that marks a Follow as bone-anchored rather than tied to a helper slot.
         */
        public static final int BONE = -1;

        /**
         * Always sets helper to BONE. Record equality compares bone name and helper, so equal
         * names give equal follows. The array components of the records below compare by reference
         * instead.
         */
        public static Follow bone(String bone) {
            return new Follow(bone, BONE);
        }
    }

    /** One cube corner: an offset and what it follows. */
    public record CornerSource(double[] offset, Follow follow) {
    }

    /** A cube: its bone, {@code origin}/{@code size}, {@code pivot}, {@code rotation}, {@code inflate},
     *  {@code mirror}, the per-face UV {@code uv}, {@code material}, optional {@code corners} and the
     *  {@code subdivision} depth. */
    public record CubeSource(String bone, double[] origin, double[] size, double[] pivot, double[] rotation,
                             double inflate, boolean mirror, CubeUv uv, int material,
                             CornerSource[] corners, int subdivision) {
    }

    /** A membrane panel: corner node names, corner {@code offsets}, the top and bottom UV quads, the
     *  {@code dorsal} normal and its {@code dorsalAnchor} node, {@code restRatio}, {@code foldRef},
     *  {@code creasePeak}, the u span [{@code uStart}, {@code uEnd}], the {@code edgeExtension} flag
     *  and the {@code material}. */
    public record MembraneSource(String[] corners, double[][] offsets, float[][] uvTop, float[][] uvBottom,
                                 float[] dorsal, String dorsalAnchor, float restRatio, String[] foldRef,
                                 int creasePeak, float uStart, float uEnd, boolean edgeExtension,
                                 int material) {
    }

    /** A material: its {@code kind}, {@code textureSlot} and {@code tintSlot}. */
    public record MaterialSource(int kind, int textureSlot, int tintSlot) {
    }
}

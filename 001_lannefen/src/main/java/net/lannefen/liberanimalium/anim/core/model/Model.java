package net.lannefen.liberanimalium.anim.core.model;

import java.util.Arrays;

import net.lannefen.liberanimalium.anim.core.rig.RigReader;

/**
 * A compiled model: cubes whose eight corners each follow a bone, stored as parallel per-cube tables.
 *
 * <p>Cubes are grouped by {@link #range} ascending, and {@link #rangeStart} is the prefix table over the ranges, so range {@code r} covers
 * {@code rangeStart(r)..rangeStart(r+1)}. Each cube carries an index into {@link #materials}.
 */
public final class Model {

    // Range ids; the cube array arrives grouped by range ascending.
    public static final int RIGID = 0;
    public static final int STRETCHED = 1;
    public static final int SUBDIVIDED = 2;
    public static final int MEMBRANE = 3;
    /** The range ids are exactly {@code 0..RANGES-1}. */
    public static final int RANGES = 4;

    // Material kinds.
    public static final int SOLID = 0;
    public static final int CUTOUT = 1;
    public static final int TRANSLUCENT = 2;
    public static final int EMISSIVE = 3;
    public static final int MEMBRANE_KIND = 4;

    public static final int MIRROR = 1, BOX_UV = 2, ZERO_X = 4, ZERO_Y = 8, ZERO_Z = 16;
    /** Floats per bone in the extents table. */
    public static final int EXTENT_FLOATS = 9;
    /**
     * The arrays are stored as given, and the accessors hand back these same arrays.
     */
    final String id;
    final long rigHash;
    final int mark;
    final long seed;
    final int bones, textureWidth, textureHeight;

    final float[] bounds;
    final float[] extents;
    final int[] cornerFollow;
    final float[] cornerPoint;
    final int[] cubeCorner;
    final byte[] cubeFlags, faceMask;
    final float[] faceUv, faceNormal;
    final byte[] material, range, subdivision;
    /**
     * {@link #rangeStart}({@code r}) is the first cube of range {@code r}; {@code [RANGES]} is {@link #cubes()}.
     */
    final int[] rangeStart;
    final Profile[] profiles;
    final int[] profileOf;
    final Material[] materials;

    /** Profile data attached to one cube; {@code cube} is the index of that cube. */
    public record Profile(int cube, int anchor, float dorsalX, float dorsalY, float dorsalZ, int creasePeak,
            float uStart, float uEnd, boolean pinU0, boolean pinU1, float peakScale,
            int[] foldRef, float restRatio, boolean edgeExtension, int phase) {
    }

    /** A material: one of the material kinds, a texture slot and a tint slot. */
    public record Material(int kind, int textureSlot, int tintSlot) {
    }

    public Model(String id, long rigHash, int mark, long seed, int bones, int textureWidth, int textureHeight, float[] bounds,
                 float[] extents, int[] cornerFollow, float[] cornerPoint, int[] cubeCorner,
                 byte[] cubeFlags, byte[] faceMask, float[] faceUv, float[] faceNormal, byte[] material,
                 byte[] range, byte[] subdivision, Profile[] profiles, Material[] materials) {
        this.id = id;
        this.rigHash = rigHash;
        this.mark = mark;
        this.seed = seed;
        this.bones = bones;
        this.textureWidth = textureWidth;
        this.textureHeight = textureHeight;
        this.bounds = bounds;
        this.extents = extents;
        this.cornerFollow = cornerFollow;
        this.cornerPoint = cornerPoint;
        this.cubeCorner = cubeCorner;
        this.cubeFlags = cubeFlags;
        this.faceMask = faceMask;
        this.faceUv = faceUv;
        this.faceNormal = faceNormal;
        this.material = material;
        this.range = range;
        this.subdivision = subdivision;
        this.profiles = profiles;
        this.materials = materials;
        // The cube count comes from range; the other per-cube tables must match it.
        int cubes = range.length;
        rangeStart = new int[RANGES + 1];
        int c = 0;
        // Example: range [0,0,1,3] gives rangeStart [0,2,3,3,4], so range 2 is empty, with start
        // and end both 3.
        for (int r = 0; r <= RANGES; r++) {
            while (c < cubes && range[c] < r) {
                c++;
            }
            rangeStart[r] = c;
        }
        // The prefix table is only meaningful if the cubes are grouped by range ascending.
        for (int i = 1; i < cubes; i++) {
            if (range[i] < range[i - 1]) {
                throw new IllegalArgumentException("cubes out of range order");
            }
        }
        // Reverse lookup from a cube to its profile index, -1 for none.
        profileOf = new int[cubes];
        Arrays.fill(profileOf, -1);
        // A profile whose cube index is out of bounds throws, and if two profiles name the same
        // cube, the later one wins.
        for (int p = 0; p < profiles.length; p++) {
            profileOf[profiles[p].cube()] = p;
        }
    }

    public String id() {
        return id;
    }

    public long rigHash() {
        return rigHash;
    }

    public int mark() {
        return mark;
    }

    public long seed() {
        return seed;
    }

    public int bones() {
        return bones;
    }

    public int textureWidth() {
        return textureWidth;
    }

    public int textureHeight() {
        return textureHeight;
    }

    public float[] bounds() {
        return bounds;
    }

    public int corners() {
        return cornerFollow.length;
    }

    public int follow(int corner) {
        return cornerFollow[corner];
    }

    public float pointX(int corner) {
        // Three floats per corner.
        return cornerPoint[corner * 3];
    }

    public float pointY(int corner) {
        return cornerPoint[corner * 3 + 1];
    }

    public float pointZ(int corner) {
        return cornerPoint[corner * 3 + 2];
    }

    public int cubes() {
        return range.length;
    }

    public int cubeCorner(int cube, int slot) {
        // Eight corner slots per cube.
        return cubeCorner[cube * 8 + slot];
    }

    /**
     * Bit 0 = {@link #MIRROR}, bit 1 = {@link #BOX_UV}, plus the {@code ZERO_*} bits.
     */
    public int flags(int cube) {
        // The mask reads the stored byte as unsigned.
        return cubeFlags[cube] & 0xFF;
    }

    /**
     * Which of a cube's six faces it carries — bit f set means face f.
     */
    public int faceMask(int cube) {
        return faceMask[cube] & 0xFF;
    }

    /** The corner at position {@code k} of a cube's face; a membrane's face uses its corners directly. */
    public int faceCorner(int cube, int face, int k) {
        // Range 3 is MEMBRANE. Its k is used directly as the corner slot, so the face is ignored.
        if (range(cube) == MEMBRANE) {
            return cubeCorner[cube * 8 + k];
        }
        int flags = flags(cube);
        // Which slots make up a face depends on the mirror and box UV flags.
        int[] slots = RigReader.faceCorners(face, (flags & MIRROR) != 0, (flags & BOX_UV) != 0);
        return cubeCorner[cube * 8 + slots[k]];
    }

    public float u(int cube, int face, int k) {
        // Six faces per cube, four corners per face and two floats each; cube 2, face 1, k 3 reads
        // index (2*6+1)*8+6 = 110.
        return faceUv[(cube * 6 + face) * 8 + k * 2];
    }

    public float v(int cube, int face, int k) {
        return faceUv[(cube * 6 + face) * 8 + k * 2 + 1];
    }

    public float normal(int cube, int face, int axis) {
        // Three floats per face normal.
        return faceNormal[(cube * 6 + face) * 3 + axis];
    }

    /**
     * Reflection bits derived from the {@code ZERO_*} flags: bit 0 = x, bit 1 = y, bit 2 = z.
     */
    public int flips(int cube) {
        int f = flags(cube);
        boolean zx = (f & ZERO_X) != 0, zy = (f & ZERO_Y) != 0, zz = (f & ZERO_Z) != 0;
        // An axis's bit is set when either of the other two axes is zeroed; ZERO_X alone gives 6.
        return (!zy && !zz ? 0 : 1) | (!zx && !zz ? 0 : 2) | (!zx && !zy ? 0 : 4);
    }

    public int material(int cube) {
        return material[cube];
    }

    public int range(int cube) {
        return range[cube];
    }

    public int subdivision(int cube) {
        return subdivision[cube];
    }

    /** The first cube of range {@code range}; {@code rangeStart(RANGES)} is the end. */
    public int rangeStart(int range) {
        return rangeStart[range];
    }

    /** How many cubes range {@code range} holds. */
    public int rangeCount(int range) {
        // range must be 0..RANGES-1, so that range+1 stays inside the table.
        return rangeStart[range + 1] - rangeStart[range];
    }

    public Profile[] profiles() {
        return profiles;
    }

    /** The {@link #profiles()} index of the cube's profile, or -1. */
    public int profileOf(int cube) {
        return profileOf[cube];
    }

    public Material[] materials() {
        return materials;
    }

    /**
     * Whether this bone has any cubes: a bone without cubes has NaN as its first extent.
     */
    public boolean hasCubes(int bone) {
        // Float.isNaN is needed because NaN never compares equal to itself.
        return !Float.isNaN(extents[bone * EXTENT_FLOATS]);
    }

    /** Entry {@code at} of a bone's extents; only valid where {@link #hasCubes} is true. */
    public float extent(int bone, int at) {
        return extents[bone * EXTENT_FLOATS + at];
    }

    /** The bone the cube's first corner follows. */
    public int boneOf(int cube) {
        // Only corner slot 0 is consulted, so the other corners may follow other bones.
        return cornerFollow[cubeCorner[cube * 8]];
    }
}

package net.lannefen.liberanimalium.attack.runtime;

import java.util.function.Supplier;

import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4fc;
import org.joml.Vector3f;

/**
 * Rules for resolving where an attack muzzle anchors: the preference order
 * (mouth -> head -> eye) and exact-vs-prefix bone name matching.
 */
public final class MuzzleAnchor {

    private MuzzleAnchor() {}

    /** True when {@code boneName} is exactly {@code wanted} (case-insensitive). */
    public static boolean isExact(String boneName, String wanted) {
        // Unlike matches, a longer name such as "mouth_tip" fails here.
        return boneName.equalsIgnoreCase(wanted);
    }

    /**
     * True when {@code boneName} starts with {@code wanted}, ignoring case -
     * matches {@code wanted} either exactly or as a longer name such as
     * {@code wanted + "_suffix"}.
     */
    public static boolean matches(String boneName, String wanted) {
        // Prefix only: "mouth" matches "Mouth_tip" but not "jaw_mouth"; "head" also matches
        // "headgear".
        return boneName.length() >= wanted.length()
                && boneName.regionMatches(true, 0, wanted, 0, wanted.length());
    }

    /**
     * Rotated local offset: transforms {@code offset} as a direction by
     * {@code worldSpaceMatrix}, ignoring its translation.
     */
    public static Vector3f rotatedOffset(Matrix4fc worldSpaceMatrix, Vector3f offset) {
        // JOML transforms the vector in place, so the copy leaves the caller's offset unchanged.
        return worldSpaceMatrix.transformDirection(new Vector3f(offset));
    }

    /**
     * Resolution order: the mouth position, else the head position, else the
     * eye position.
     */
    @Nullable
    public static Vec3 resolve(Supplier<@Nullable Vec3> mouth, Supplier<@Nullable Vec3> head,
            Supplier<@Nullable Vec3> eye) {
        // Later suppliers are only called when earlier ones return null.
        Vec3 m = mouth.get();
        if (m != null) return m;
        Vec3 h = head.get();
        if (h != null) return h;
        return eye.get();
    }

    /**
     * Names the source {@link #resolve} would pick for the given mouth and
     * head positions.
     */
    public static String source(@Nullable Vec3 mouth, @Nullable Vec3 head) {
        // Takes values, not suppliers, so the label matches resolve only if given the same mouth
        // and head values.
        if (mouth != null) return "mouth";
        if (head != null) return "head";
        return "eye";
    }
}

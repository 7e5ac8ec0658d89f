package net.lannefen.liberanimalium.anim.core.joint;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.lannefen.liberanimalium.anim.core.model.Model;
import net.lannefen.liberanimalium.anim.core.rig.Rig;
import net.lannefen.liberanimalium.anim.core.rig.RigBone;

/**
 * Measures how far each joint of a chain can turn before its bone's geometry runs into the
 * previous bone's: sideways (about y, each way) and up/down (about x), from the rest pose, over
 * the bones' cube bounds in the compiled model. Read only; angles in radians.
 */
public final class JointMeasure {

    private JointMeasure() {}

    /** The angular step of the sweep. */
    private static final double STEP = Math.toRadians(1.0);

    /** The widest turn measured; a joint free this far reports this. */
    private static final double MAX = Math.PI / 2.0;

    /** How deep the boxes may overlap before it counts as a hit, in blocks. */
    private static final double SKIN = 1.0e-3;

    /**
     * One joint. {@code measured} is false where the bone or the bone before it has no cubes;
     * {@code welded} where their geometry is joined by shared corners, so it bends rather than
     * collides. {@code side} is the smaller of the two sideways limits.
     */
    public record Joint(boolean measured, boolean welded, double side, double sidePos, double sideNeg,
                        double up, double down) {}

    /** The joints of every bone of every chain, by bone index; the first bone of a chain measures against its parent. */
    public static Map<Integer, Joint> of(Rig rig, Model model, List<List<Integer>> chains) {
        boolean[][] welds = welds(model, rig.size());
        Map<Integer, Joint> out = new HashMap<>();
        for (List<Integer> chain : chains) {
            for (int k = 0; k < chain.size(); k++) {
                int bone = chain.get(k);
                int before = k > 0 ? chain.get(k - 1) : rig.bone(bone).parent();
                out.put(bone, measure(rig, model, bone, before, welds));
            }
        }
        return out;
    }

    private static Joint measure(Rig rig, Model model, int bone, int before, boolean[][] welds) {
        boolean welded = before >= 0 && (welds[bone][before] || welds[before][bone]);
        if (before < 0 || !model.hasCubes(bone) || !model.hasCubes(before)) {
            return new Joint(false, welded, 0, 0, 0, 0, 0);
        }
        RigBone b = rig.bone(bone);
        double[] pivot = {b.pivotX() / 16.0, b.pivotY() / 16.0, b.pivotZ() / 16.0};
        double[] mine = box(model, bone);
        double[] other = box(model, before);
        double sidePos = sweep(mine, other, pivot, 1, 1);
        double sideNeg = sweep(mine, other, pivot, 1, -1);
        double up = sweep(mine, other, pivot, 0, -1);
        double down = sweep(mine, other, pivot, 0, 1);
        return new Joint(true, welded, Math.min(sidePos, sideNeg), sidePos, sideNeg, up, down);
    }

    /** The bone's rest bounds in blocks: min x, y, z then max x, y, z. */
    private static double[] box(Model model, int bone) {
        double[] out = new double[6];
        for (int i = 0; i < 6; i++) out[i] = model.extent(bone, i);
        return out;
    }

    /**
     * The first angle (turning {@code sign} about {@code axis}, 0 for x, 1 for y) at which the
     * turned box reaches into the other box deeper than it did at rest; {@link #MAX} if none.
     */
    private static double sweep(double[] box, double[] other, double[] pivot, int axis, int sign) {
        double rest = overlap(turned(box, pivot, axis, 0), other);
        for (double a = STEP; a <= MAX + 1e-9; a += STEP) {
            if (overlap(turned(box, pivot, axis, sign * a), other) > rest + SKIN) return a - STEP;
        }
        return MAX;
    }

    /** The axis-aligned bounds of the box's eight corners turned about the pivot. */
    private static double[] turned(double[] box, double[] pivot, int axis, double angle) {
        double c = Math.cos(angle), s = Math.sin(angle);
        double[] out = {Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE,
                -Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
        for (int k = 0; k < 8; k++) {
            double x = ((k & 1) != 0 ? box[3] : box[0]) - pivot[0];
            double y = ((k & 2) != 0 ? box[4] : box[1]) - pivot[1];
            double z = ((k & 4) != 0 ? box[5] : box[2]) - pivot[2];
            double tx = x, ty = y, tz = z;
            if (axis == 0) {
                ty = y * c - z * s;
                tz = y * s + z * c;
            } else {
                tx = x * c + z * s;
                tz = -x * s + z * c;
            }
            double[] p = {tx + pivot[0], ty + pivot[1], tz + pivot[2]};
            for (int i = 0; i < 3; i++) {
                out[i] = Math.min(out[i], p[i]);
                out[3 + i] = Math.max(out[3 + i], p[i]);
            }
        }
        return out;
    }

    /** The volume two boxes share. */
    private static double overlap(double[] a, double[] b) {
        double v = 1.0;
        for (int i = 0; i < 3; i++) {
            double d = Math.min(a[3 + i], b[3 + i]) - Math.max(a[i], b[i]);
            if (d <= 0) return 0.0;
            v *= d;
        }
        return v;
    }

    /** {@code welds[a][b]}: some cube of bone a has a corner that follows bone b. */
    private static boolean[][] welds(Model model, int bones) {
        boolean[][] out = new boolean[bones][bones];
        for (int c = 0; c < model.cubes(); c++) {
            int owner = model.boneOf(c);
            if (owner < 0 || owner >= bones) continue;
            for (int k = 0; k < 8; k++) {
                int follow = model.follow(model.cubeCorner(c, k));
                if (follow >= 0 && follow < bones && follow != owner) out[owner][follow] = true;
            }
        }
        return out;
    }
}

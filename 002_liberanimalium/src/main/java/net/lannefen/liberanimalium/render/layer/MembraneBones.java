package net.lannefen.liberanimalium.render.layer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import mod.azure.azurelib.common.model.AzBone;
import mod.azure.azurelib.common.model.AzBoneSnapshot;

import net.lannefen.liberanimalium.anim.rig.BoneMatrices;
import net.lannefen.liberanimalium.render.BonePalettes;
import net.lannefen.liberanimalium.render.membrane.MembraneDefinitions;
import net.lannefen.liberanimalium.render.membrane.MembranePanel;
import net.lannefen.liberanimalium.render.membrane.MembraneSeams;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * The per-frame resolution of a membrane species onto the baked rig: which
 * bone indices carry the library, their rest pivots, and the species' local
 * seam map classified against them.
 */
final class MembraneBones {

    /**
     * One resolution per baked layout, weakly held so it goes with the layout. A new species on
     * the same layout replaces it.
     */
    private final Map<BoneMatrices, Resolved> resolved =
            Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * Fill the species' captured-bone matrices and pivot positions under
     * {@code root} from the entity's frozen bone palette; null while the
     * entity has no palette frame. The resolution itself is cached per
     * layout and rebuilt when the species changes.
     */
    Resolved fill(int entityId, MembraneDefinitions.Species def, Matrix4f root) {
        final BonePalettes.Frame frame = BonePalettes.frame(entityId);
        if (frame == null) {
            return null;
        }
        final Resolved r = resolve(frame.layout(), def);
        final Matrix4f[] pose = frame.pose();
        // The arrays of the shared Resolved are overwritten in place. Every entity on this layout
        // writes into the same objects, so use the result before the next fill.
        for (int k = 0; k < r.index.length; k++) {
            final Matrix4f mat = r.mat[k];
            // Root first, then the bone's palette matrix. Pose is indexed by layout bone index.
            mat.set(root).mul(pose[r.index[k]]);
            mat.transformPosition(r.pos[k].set(
                    r.pivot[k * 3], r.pivot[k * 3 + 1], r.pivot[k * 3 + 2]));
        }
        return r;
    }

    /**
     * Resolve {@code def} onto {@code layout}: the captured bones present in
     * it, their rest pivots, and the species' seam pins classified against them.
     */
    Resolved resolve(BoneMatrices layout, MembraneDefinitions.Species def) {
        final Resolved cached = resolved.get(layout);
        // The identity check is the cheap path; equals catches an equal species object that has
        // been rebuilt.
        if (cached != null && (cached.def == def || def.equals(cached.def))) {
            return cached;
        }
        final List<Integer> idx = new ArrayList<>();
        final List<String> names = new ArrayList<>();
        // Captured bones missing from the layout are dropped. Slot k follows capturedBones order
        // among the bones that were found.
        for (String name : def.capturedBones()) {
            final int i = layout.indexOf(name);
            if (i >= 0) {
                idx.add(i);
                names.add(name);
            }
        }
        final Resolved r = new Resolved(idx.size());
        for (int k = 0; k < idx.size(); k++) {
            r.index[k] = idx.get(k);
            final AzBone bone = layout.bone(r.index[k]);
            // Rest pivots are converted from pixels to blocks.
            r.pivot[k * 3] = bone.getPivotX() / 16.0f;
            r.pivot[k * 3 + 1] = bone.getPivotY() / 16.0f;
            r.pivot[k * 3 + 2] = bone.getPivotZ() / 16.0f;
            // The maps hold the same Vector3f and Matrix4f objects as pos and mat, so each fill
            // updates them too.
            r.positions.put(names.get(k), r.pos[k]);
            r.mats.put(names.get(k), r.mat[k]);
        }
        // A name absent from this map yields null through rest::get.
        final Map<String, Vector3f> rest = new HashMap<>();
        for (int k = 0; k < idx.size(); k++) {
            rest.put(names.get(k), new Vector3f(r.pivot[k * 3], r.pivot[k * 3 + 1], r.pivot[k * 3 + 2]));
        }
        r.pins = MembraneSeams.of(def.panels(), rest::get);
        r.upSide = new float[def.panels().size()];
        for (int i = 0; i < r.upSide.length; i++) {
            r.upSide[i] = upSide(layout, def.panels().get(i));
        }
        r.def = def;
        resolved.put(layout, r);
        return r;
    }

    /**
     * +1 or -1: the panel's local dorsal direction turned by the rest-pose
     * rotations of the anchor bone and its parents, classified by its Y.
     * +1 when the anchor bone or the dorsal direction is missing.
     */
    static float upSide(BoneMatrices layout, MembranePanel panel) {
        final int anchor = layout.indexOf(panel.dorsalAnchor());
        final float[] d = panel.localDorsal();
        if (anchor < 0 || d == null) {
            return 1;
        }
        final Quaternionf turn = new Quaternionf();
        // Walks from the anchor up to the root and stops when parentOf gives a negative index.
        // premul puts each parent's rotation outside the child's.
        for (int b = anchor; b >= 0; b = layout.parentOf(b)) {
            final AzBoneSnapshot rest = layout.bone(b).getInitialAzSnapshot();
            if (rest != null) {
                // Each bone's rest rotation is Z·Y·X, so X acts on the vector first.
                turn.premul(new Quaternionf()
                        .rotateZ(rest.getRotZ()).rotateY(rest.getRotY()).rotateX(rest.getRotX()));
            }
        }
        // A Y of exactly 0 counts as +1.
        return turn.transform(new Vector3f(d[0], d[1], d[2])).y() < 0 ? -1 : 1;
    }

    /** A species captured against one baked layout. */
    static final class Resolved {
        final int[] index;
        final float[] pivot;
        final Vector3f[] pos;
        final Matrix4f[] mat;
        final Map<String, Vector3f> positions = new HashMap<>();
        final Map<String, Matrix4f> mats = new HashMap<>();
        MembraneSeams.Pins pins;
        float[] upSide;
        MembraneDefinitions.Species def;

        Resolved(int n) {
            index = new int[n];
            pivot = new float[n * 3];
            pos = new Vector3f[n];
            mat = new Matrix4f[n];
            for (int k = 0; k < n; k++) {
                pos[k] = new Vector3f();
                mat[k] = new Matrix4f();
            }
        }
    }
}

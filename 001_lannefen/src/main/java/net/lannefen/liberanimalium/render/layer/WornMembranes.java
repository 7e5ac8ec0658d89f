package net.lannefen.liberanimalium.render.layer;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.lannefen.liberanimalium.anim.core.model.Model;
import net.lannefen.liberanimalium.anim.core.model.ModelMath;
import net.lannefen.liberanimalium.anim.core.model.membrane.MembranePanel;
import net.lannefen.liberanimalium.anim.core.rig.Bone;
import net.lannefen.liberanimalium.anim.core.rig.Rig;
import net.lannefen.liberanimalium.anim.core.rig.Skeleton;
import net.lannefen.liberanimalium.anim.rig.BoneMatrices;
import net.lannefen.liberanimalium.chassis.FaunaAnimator;
import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.render.BonePalettes;
import net.lannefen.liberanimalium.render.ModelAssets;
import net.lannefen.liberanimalium.render.RenderContext;
import net.lannefen.liberanimalium.render.membrane.MembraneFlex;
import net.lannefen.liberanimalium.render.membrane.MembraneMesher;
import net.lannefen.liberanimalium.render.membrane.MembraneProfiles;
import net.minecraft.util.RandomSource;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Membrane worn over the living limb: emits each model membrane profile as a surface whose rim
 * is the drawn limb's own cuboid corners and whose interior follows the crease flex drive.
 *
 * <p>Geometry comes from the same per-bone matrices, the same
 * {@link ModelMath#membraneCorners rim corners} and the same
 * {@link MembraneFlex#creaseHeight flex drive}, meshed through {@link MembraneMesher}.
 * Membranes are enumerated from the model itself ({@link Model.Profile}); which flaps count as
 * "worn" is decided by the caller's predicate.
 */
public final class WornMembranes {
    /**
     * One mesher instance serves every draw call of every wearer.
     */
    private static final MembraneMesher MESHER = new MembraneMesher();

    private WornMembranes() {}

    /**
     * Draw every worn profile flap of the entity's model through the shared
     * {@link MembraneMesher}. {@link #upwardPoints} samples the same surface.
     *
     * @param context the skin draw frame
     * @param worn per-panel gate: which flaps are drawn
     * @param lift membrane offset toward the panel's up side
     * @param out the vertex buffer to draw into
     */
    public static <T extends FaunaBase> void draw(RenderContext<T> context, Predicate<MembranePanel> worn, float lift,
        VertexConsumer out, int light, int overlay) {
        T body = context.animatable();
        Skeleton skeleton = context.skeleton();
        // A missing skeleton leaves the model null, so the check below also covers it.
        Model model = skeleton == null ? null : ModelAssets.modelOf(skeleton.rig());
        BonePalettes.Frame frame = BonePalettes.frame(body.getId());
        // Nothing is drawn until the model has profiles and this entity's id has a palette frame.
        if (model == null || model.profiles().length == 0 || frame == null) {
            return;
        }
        // The skeleton is non-null here, because a null skeleton leaves the model null.
        Rig rig = skeleton.rig();
        // The rows carry the renderer's model render translation, so the rims land where the limb
        // cuboids are drawn.
        Matrix4fc[] rows = rows(frame, context.renderer().modelRenderTranslations());
        // The panels are index-aligned with model.profiles(): panel p belongs to profile p.
        MembranePanel[] panels = panels(model, rig);
        MembraneFlex.FrameParams fp = MembraneFlex.beginFrame(body, context.partialTick());
        // These four corners are reused for every panel; membraneCorners overwrites them each
        // pass.
        Vector3f[] corners = { new Vector3f(), new Vector3f(), new Vector3f(), new Vector3f() };
        Map<String, Matrix4f> anchors = new HashMap<>();
        for (int p = 0; p < panels.length; p++) {
            if (!worn.test(panels[p])) {
                continue;
            }
            Model.Profile profile = model.profiles()[p];
            float height = height(model, rig, rows, profile, fp);
            ModelMath.membraneCorners(model, profile.cube(), rows, corners);
            // The map is cleared per panel so that one panel's anchor never reaches the next
            // panel's mesh.
            anchors.clear();
            if (profile.anchor() >= 0) {
                // The anchor row is handed over as a copy, so the shared row stays untouched.
                anchors.put(panels[p].dorsalAnchor(), new Matrix4f(rows[profile.anchor()]));
            }
            MESHER.drawOver(panels[p], anchors, corners[0], corners[1], corners[2], corners[3], height,
                false, false, upSide(frame.layout(), panels[p]), lift, out, light, overlay);
        }
    }

    /**
     * Scatter about {@code perPanel} points per panel over the membrane surface of every worn,
     * up-facing flap, offset by {@code body}.
     *
     * <p>The matrices are the bone palette frame pre-multiplied by the entity's model-to-world
     * matrix, and corners, drive and interior point come from the same ModelMath/MembraneFlex
     * calls the draw uses.
     *
     * @param minUp panels whose side-corrected dorsal y is below this emit nothing
     */
    public static void upwardPoints(FaunaBase entity, float partialTick, Predicate<MembranePanel> worn, float lift,
            float minUp, float perPanel, net.minecraft.world.phys.Vec3 body, RandomSource random,
            Consumer<net.minecraft.world.phys.Vec3> out) {
        FaunaAnimator<?> animator = entity.getAnimatorOrNull();
        Skeleton skeleton = animator == null ? null : animator.skeleton();
        Model model = skeleton == null ? null : ModelAssets.modelOf(skeleton.rig());
        BonePalettes.Frame frame = BonePalettes.frame(entity.getId());
        Matrix4f toWorld = BonePalettes.modelToWorld(entity.getId());
        if (model == null || model.profiles().length == 0 || frame == null || toWorld == null) {
            return;
        }
        Rig rig = skeleton.rig();
        Matrix4fc[] rows = rows(frame, toWorld);
        MembranePanel[] panels = panels(model, rig);
        MembraneFlex.FrameParams fp = MembraneFlex.beginFrame(entity, partialTick);
        Vector3f[] corners = { new Vector3f(), new Vector3f(), new Vector3f(), new Vector3f() };
        Vector3f dorsal = new Vector3f();
        Vector3f point = new Vector3f();
        for (int p = 0; p < panels.length; p++) {
            Model.Profile profile = model.profiles()[p];
            // Stochastic rounding. With perPanel 2.3 this gives 2, plus 1 thirty percent of the
            // time, so 2.3 on average. The draw happens before the worn gate, so every panel
            // consumes one random value.
            int count = (int) perPanel + (random.nextFloat() < perPanel - (int) perPanel ? 1 : 0);
            if (count == 0 || !worn.test(panels[p])) {
                continue;
            }
            float height = height(model, rig, rows, profile, fp);
            ModelMath.membraneCorners(model, profile.cube(), rows, corners);
            ModelMath.dorsal(profile, rows, corners[0], corners[1], corners[3], dorsal);
            float side = upSide(frame.layout(), panels[p]);
            // The side flips the dorsal of panels whose rest pose faces down, so minUp always
            // tests the true up side.
            if (dorsal.y() * side < minUp) {
                continue;
            }
            for (int k = 0; k < count; k++) {
                // The lift is multiplied by the side so the offset always points to the panel's up
                // side.
                ModelMath.membranePoint(profile, corners, dorsal, height, side * lift,
                    random.nextFloat(), random.nextFloat(), point);
                out.accept(new net.minecraft.world.phys.Vec3(
                    body.x + point.x(), body.y + point.y(), body.z + point.z()));
            }
        }
    }

    /**
     * Each bone's palette row pre-multiplied by {@code root}; missing rows stay null.
     */
    private static Matrix4fc[] rows(BonePalettes.Frame frame, Matrix4fc root) {
        Matrix4fc[] local = MembraneProfiles.rows(frame);
        Matrix4fc[] rows = new Matrix4fc[local.length];
        for (int i = 0; i < local.length; i++) {
            // The root is copied before the multiply, so the result is root * local and root is
            // never mutated. Null rows are kept so that indices stay bone indices.
            rows[i] = local[i] == null ? null : new Matrix4f(root).mul(local[i]);
        }
        return rows;
    }

    /**
     * The flex drive's height for one panel this frame, from three cube corners and, when the
     * profile declares them, its fold-reference points, scaled by the profile's peak scale.
     */
    private static float height(Model model, Rig rig, Matrix4fc[] rows, Model.Profile profile,
            MembraneFlex.FrameParams fp) {
        int cube = profile.cube();
        // Only corners 0, 1 and 3 feed the drive; corner 2 is not needed.
        Vector3f p1 = ModelMath.corner(model, model.cubeCorner(cube, 0), rows, new Vector3f());
        Vector3f p2 = ModelMath.corner(model, model.cubeCorner(cube, 1), rows, new Vector3f());
        Vector3f p4 = ModelMath.corner(model, model.cubeCorner(cube, 3), rows, new Vector3f());
        Vector3f fa = null;
        Vector3f fb = null;
        Vector3f fd = null;
        // Without a foldRef, null fold points go to creaseHeight.
        if (profile.foldRef() != null) {
            fa = ModelMath.point(rig, rows, profile.foldRef()[0], new Vector3f());
            fb = ModelMath.point(rig, rows, profile.foldRef()[1], new Vector3f());
            fd = ModelMath.point(rig, rows, profile.foldRef()[2], new Vector3f());
        }
        return MembraneFlex.creaseHeight(profile.phase(), profile.restRatio(),
            p1, p2, p4, fa, fb, fd, fp) * profile.peakScale();
    }

    /**
     * Which side of the panel is up: the sign of the local dorsal's Y after rotating it through
     * the rest rotations of the anchor bone and its parents. Returns 1 when the anchor is
     * unknown or the panel has no dorsal.
     */
    static float upSide(BoneMatrices layout, MembranePanel panel) {
        int anchor = layout.indexOf(panel.dorsalAnchor());
        float[] d = panel.localDorsal();
        if (anchor < 0 || d == null) {
            return 1f;
        }
        Quaternionf turn = new Quaternionf();
        // The walk runs from the anchor up to the root and stops when parentOf gives a negative
        // index.
        for (int b = anchor; b >= 0; b = layout.parentOf(b)) {
            Bone rest = layout.bone(b);
            // premul puts each parent's rotation in front, so the child's rotation is applied
            // first. Each bone applies X, then Y, then Z.
            turn.premul(new Quaternionf().rotateZ(rest.restZ()).rotateY(rest.restY()).rotateX(rest.restX()));
        }
        // A y of exactly zero counts as up.
        return turn.transform(new Vector3f(d[0], d[1], d[2])).y() < 0f ? -1f : 1f;
    }

    /** Panels built once per model and shared by every wearer. */
    private static final Map<Model, MembranePanel[]> PANELS = Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * Derive each profile's {@link MembranePanel}: rim bone names from the model's corner
     * follow bones, top and bottom face uv from the model, fold-reference names, fingertip flag
     * and dorsal anchor name.
     */
    static MembranePanel[] panels(Model model, Rig rig) {
        return PANELS.computeIfAbsent(model, m -> {
            Model.Profile[] profiles = m.profiles();
            MembranePanel[] out = new MembranePanel[profiles.length];
            for (int p = 0; p < profiles.length; p++) {
                Model.Profile profile = profiles[p];
                String[] corners = new String[4];
                float[][] top = new float[4][2];
                float[][] bottom = new float[4][2];
                for (int k = 0; k < 4; k++) {
                    int follow = m.follow(m.cubeCorner(profile.cube(), k));
                    // A follow index outside the rig gives an empty name, which never matches a
                    // bone.
                    corners[k] = follow < rig.size() ? rig.bone(follow).name() : "";
                    // Faces 4 and 5 supply the top and bottom uv of each rim corner.
                    top[k][0] = m.u(profile.cube(), 4, k);
                    top[k][1] = m.v(profile.cube(), 4, k);
                    bottom[k][0] = m.u(profile.cube(), 5, k);
                    bottom[k][1] = m.v(profile.cube(), 5, k);
                }
                String[] fold = null;
                if (profile.foldRef() != null) {
                    fold = new String[3];
                    for (int k = 0; k < 3; k++) {
                        fold[k] = ModelMath.pointName(rig, profile.foldRef()[k]);
                    }
                }
                boolean tip = false;
                for (String c : corners) {
                    // Locale.ROOT keeps the lowercasing independent of the user's locale. Any one
                    // corner bone named as a fingertip marks the panel.
                    tip |= c.toLowerCase(Locale.ROOT).contains("fingertip");
                }
                out[p] = new MembranePanel(corners, top, bottom,
                    new float[] { profile.dorsalX(), profile.dorsalY(), profile.dorsalZ() },
                    profile.restRatio(), fold, tip,
                    profile.anchor() < 0 ? corners[0] : rig.bone(profile.anchor()).name(),
                    profile.creasePeak(), profile.uStart(), profile.uEnd());
            }
            return out;
        });
    }
}

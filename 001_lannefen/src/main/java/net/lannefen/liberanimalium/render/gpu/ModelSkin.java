package net.lannefen.liberanimalium.render.gpu;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.lannefen.liberanimalium.anim.core.model.Model;
import net.lannefen.liberanimalium.anim.core.rig.Rig;
import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.platform.Logs;
import net.lannefen.liberanimalium.render.BonePalettes;
import net.lannefen.liberanimalium.render.membrane.MembraneProfiles;
import net.minecraft.client.renderer.RenderType;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.slf4j.Logger;

/**
 * Draws a body model and its worn pieces through the GPU skinning paths: the direct cube shaders
 * where they apply, otherwise {@link ModelFeedback}.
 *
 * <p>When neither path can serve a body, the body is not drawn and the reason is named: logged once
 * per species and reason, and passed to {@link DrawRefusals} every time.
 */
public final class ModelSkin {
    private ModelSkin() {}

    private static final Logger LOGGER = Logs.get();

    /** One log line per (species, failure). */
    private static final Set<String> REPORTED = ConcurrentHashMap.newKeySet();

    /**
     * Draw an entity's body and its attachments, or none of them.
     *
     * <p>Returns {@code false} when the body is refused.
     */
    public static boolean draw(
            FaunaBase body,
            float partialTick,
            Model model,
            List<Model> worn,
            Rig rig,
            RenderType type,
            PoseStack root,
            int packedLight,
            int packedOverlay,
            float red,
            float green,
            float blue,
            float alpha,
            int layer) {
        // Every public draw may be deferred. Only the outline path passes false.
        return draw(body, partialTick, model, worn, rig, type, root, packedLight, packedOverlay, red, green, blue, alpha, layer, true);
    }

    /**
     * @param mayDefer whether the feedback path may record this draw for the species flush. The
     *     outline pass passes {@code false}; every other caller gets the default.
     */
    private static boolean draw(
            FaunaBase body,
            float partialTick,
            Model model,
            List<Model> worn,
            Rig rig,
            RenderType type,
            PoseStack root,
            int packedLight,
            int packedOverlay,
            float red,
            float green,
            float blue,
            float alpha,
            int layer,
            boolean mayDefer) {
        // No render type: nothing is drawn, and it is not a refusal.
        if (type == null) {
            return true;
        }
        BonePalettes.Frame frame = BonePalettes.frame(body.getId());
        if (frame == null) {
            return refuse(body, "no pose this frame");
        }
        // The palette rows are indexed by the model's bones, so a pose with a different bone count
        // is refused.
        if (frame.pose().length != model.bones()) {
            return refuse(body, "the pose is not the model's rig");
        }
        boolean[] draw = GpuSkin.drawMask(frame.layout());
        boolean[] helperDraw = helperMask(rig, draw);
        Matrix4f rootPose = new Matrix4f(root.last().pose());
        Matrix3f rootNormal = new Matrix3f(root.last().normal());
        // The direct cube shaders take layered draws outside a shader pack when a shader exists for
        // the type; everything else goes through transform feedback.
        boolean direct = layer >= 0
                && !FaunaShaders.packActive()
                && GpuSkin.shaderFor(type) != null
                && FaunaShaders.cubes() != null
                && FaunaShaders.cubesCutout() != null;
        if (direct) {
            // The model-view with the root pose applied.
            Matrix4f modelView = new Matrix4f(RenderSystem.getModelViewMatrix()).mul(rootPose);
            // Read once so the body and its worn pieces all batch or all draw at once.
            boolean batch = SpeciesBatches.deferring();
            drawDirect(body, partialTick, model, rig, frame, draw, helperDraw, type, modelView, rootNormal, batch, packedLight, packedOverlay, red, green, blue, alpha, layer);
            for (Model piece : worn) {
                drawDirect(body, partialTick, piece, rig, frame, draw, helperDraw, type, modelView, rootNormal, batch, packedLight, packedOverlay, red, green, blue, alpha, layer);
            }
            ModelCheck.run(body, model, rig, frame, draw, helperDraw, partialTick);
            return true;
        }
        // Refusal applies only to the feedback path; the direct path has already returned.
        if (!ModelFeedback.available()) {
            return refuse(body, ModelFeedback.unavailableBecause());
        }
        // The return value is not needed because availability was checked just above.
        ModelFeedback.draw(
                ModelTables.of(model),
                type,
                rootPose,
                rootNormal,
                frame,
                draw,
                helperDraw,
                MembraneProfiles.heights(body, partialTick, model, rig, frame),
                packedLight,
                packedOverlay,
                red,
                green,
                blue,
                alpha,
                mayDefer);
        // Worn pieces reuse the body's frame and masks, but each gets its own membrane heights.
        for (Model piece : worn) {
            ModelFeedback.draw(
                    ModelTables.of(piece),
                    type,
                    rootPose,
                    rootNormal,
                    frame,
                    draw,
                    helperDraw,
                    MembraneProfiles.heights(body, partialTick, piece, rig, frame),
                    packedLight,
                    packedOverlay,
                    red,
                    green,
                    blue,
                    alpha,
                    mayDefer);
        }
        ModelCheck.run(body, model, rig, frame, draw, helperDraw, partialTick);
        return true;
    }

    /** Record one direct-domain draw for the species flush, or draw it at once. */
    private static void drawDirect(
            FaunaBase body,
            float partialTick,
            Model model,
            Rig rig,
            BonePalettes.Frame frame,
            boolean[] draw,
            boolean[] helperDraw,
            RenderType type,
            Matrix4f modelView,
            Matrix3f rootNormal,
            boolean batch,
            int packedLight,
            int packedOverlay,
            float red,
            float green,
            float blue,
            float alpha,
            int layer) {
        ModelTables tables = ModelTables.of(model);
        float[] heights = MembraneProfiles.heights(body, partialTick, model, rig, frame);
        if (batch) {
            ModelBatches.enqueue(type, tables, frame, draw, helperDraw, heights, modelView, rootNormal, packedLight, packedOverlay, red, green, blue, alpha, layer);
        } else {
            ModelBatches.drawNow(type, tables, frame, draw, helperDraw, heights, modelView, rootNormal, packedLight, packedOverlay, red, green, blue, alpha, layer);
        }
    }

    /**
     * The outline pass: the body drawn in its team colour with the outline render type, through the
     * feedback path and never deferred.
     */
    public static boolean outline(
            FaunaBase body,
            float partialTick,
            Model model,
            List<Model> worn,
            Rig rig,
            RenderType outline,
            PoseStack root,
            int packedLight,
            int packedOverlay) {
        int colour = body.getTeamColor();
        // The team colour is 0xRRGGBB. For example, 0xFF5555 gives r = 1.0 and g = b ≈ 0.333.
        float r = ((colour >> 16) & 0xFF) / 255.0F;
        float g = ((colour >> 8) & 0xFF) / 255.0F;
        float b = (colour & 0xFF) / 255.0F;
        // Layer -1 keeps the outline out of the direct path, and false stops deferral.
        return draw(body, partialTick, model, worn, rig, outline, root, packedLight, packedOverlay, r, g, b, 1.0F, -1, false);
    }

    /** Forgets which refusals were already logged. */
    static void forgetRefusals() {
        REPORTED.clear();
    }

    /** Which helpers draw: a helper draws only when its host bone does. */
    static boolean[] helperMask(Rig rig, boolean[] draw) {
        boolean[] out = new boolean[rig.helpers().size()];
        for (int h = 0; h < out.length; h++) {
            int bone = rig.helpers().get(h).bone();
            // A helper whose host bone is outside the mask counts as hidden rather than failing.
            out[h] = bone < draw.length && draw[bone];
        }
        return out;
    }

    /** Refuse a body's draw, naming why, on every frame it occurs and once in the log. */
    private static boolean refuse(FaunaBase body, String why) {
        // add returns true only the first time for a species and reason, so the log line appears
        // once. DrawRefusals still hears about every refusal.
        if (REPORTED.add(body.speciesId() + ":" + why)) {
            LOGGER.error("[Model] {} is not drawn: {}", body.speciesId(), why);
        }
        DrawRefusals.say(body.speciesId(), why);
        // Every refusal is counted as NO_SHADER, whatever the reason.
        GpuSkin.note(GpuSkin.Decline.NO_SHADER);
        return false;
    }
}

package net.lannefen.liberanimalium.render.layer;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import mod.azure.azurelib.common.model.AzBakedModel;
import mod.azure.azurelib.common.model.AzBone;
import mod.azure.azurelib.common.render.AzRendererPipelineContext;
import mod.azure.azurelib.common.render.layer.AzRenderLayer;

import net.lannefen.liberanimalium.anim.rig.BoneMatrices;
import net.lannefen.liberanimalium.body.BabyArt;
import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.render.FaunaRenderTypes;
import net.lannefen.liberanimalium.render.FaunaRendererAz;
import net.lannefen.liberanimalium.render.FaunaRendererPipeline;
import net.lannefen.liberanimalium.render.gpu.LayeredConsumer;
import net.lannefen.liberanimalium.render.gpu.SpeciesBatches;
import net.lannefen.liberanimalium.render.membrane.MembraneDefinitions;
import net.lannefen.liberanimalium.render.membrane.MembraneFlex;
import net.lannefen.liberanimalium.render.membrane.MembraneMesher;
import net.lannefen.liberanimalium.render.membrane.MembranePanel;
import net.lannefen.liberanimalium.render.membrane.MembraneSeams;
import net.lannefen.liberanimalium.util.PerfClock;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Draws the species' stretched skin during the body render: a mesh over the bones' real
 * (skinned) positions.
 */
public class WingMembraneLayer<T extends FaunaBase> implements AzRenderLayer<UUID, T>, BoneAudience {

    /** The species panel table resolved once per frame in {@link #preRender}, read by render. */
    private final ThreadLocal<MembraneDefinitions.Species> frameDef = new ThreadLocal<>();
    /**
     * One mesher serves every body drawn by this layer.
     */
    private final MembraneMesher mesher = new MembraneMesher();

    /* Bones whose name contains this (in any case) are the model's canvas cubes; they are
     * hidden while this layer draws the membrane in their place. */
    private static final String CANVAS = "canvas";

    /** True when the name contains {@code canvas}, ignoring case. */
    static boolean isCanvas(String name) {
        // When the name is shorter than "canvas", n is negative and the loop never runs.
        // "LeftCanvas2" matches.
        for (int i = 0, n = name.length() - CANVAS.length(); i <= n; i++) {
            if (name.regionMatches(true, i, CANVAS, 0, CANVAS.length())) return true;
        }
        return false;
    }

    public void preRender(AzRendererPipelineContext<UUID, T> context) {
        // Set on every preRender, so render reads this frame's table on the same thread. A null
        // table means no bones are hidden and render draws nothing.
        frameDef.set(panelsOf(context.animatable()));
        AzBakedModel model = context.bakedModel();
        if (model != null && frameDef.get() != null) {
            // Hide the canvas bones; the mesh draws the membrane instead.
            for (String name : BoneNames.matching(model, CANVAS, WingMembraneLayer::isCanvas)) {
                // Bones are only ever hidden here, never shown again.
                AzBone bone = model.getBoneOrNull(name);
                if (bone != null && !bone.isHidden()) bone.setHidden(true);
            }
        }
    }

    /** Adds no bones of its own. */
    @Override
    public void wantedBones(AzRendererPipelineContext<UUID, ?> context, Set<String> into) {
    }

    /**
     * Adds nothing per bone; the whole membrane is drawn in render.
     */
    @Override
    public void renderForBone(AzRendererPipelineContext<UUID, T> context, AzBone bone) {
    }

    private static final PerfClock.Section CLOCK = PerfClock.client("membrane");
    /** The mesher's share of CLOCK. */
    private static final PerfClock.Section MESH = PerfClock.client("membrane.mesh");
    /** The per-frame bone fill. */
    private static final PerfClock.Section FILL = PerfClock.client("membrane.fill");

    public void render(AzRendererPipelineContext<UUID, T> context) {
        // CLOCK covers the whole draw, including FILL and MESH.
        long clock = CLOCK.start();
        try {
            renderTimed(context);
        } finally {
            CLOCK.end(clock);
        }
    }

    /**
     * Fills the bone positions and matrices the membrane draw reads. Null when the pipeline is
     * not a fauna pipeline or no positions are available; the draw is skipped then.
     */
    private MembraneBones.Resolved fillFromPalette(AzRendererPipelineContext<UUID, T> context, MembraneDefinitions.Species def) {
        // The cast to Object lets the pattern test compile whatever the declared pipeline type is.
        if (!((Object) context.rendererPipeline() instanceof FaunaRendererPipeline<?> entity)) return null;
        long t = FILL.start();
        try {
            return bones.fill(context.animatable().getId(), def, entity.modelRenderTranslations());
        } finally {
            FILL.end(t);
        }
    }

    /** Panel corner/pin math for external consumers. */
    MembraneBones.Resolved resolve(BoneMatrices layout, MembraneDefinitions.Species def) {
        return bones.resolve(layout, def);
    }

    private final MembraneBones bones = new MembraneBones();

    /**
     * The panel table this body wears now: the baby table for young bodies when one exists,
     * else the adult one.
     */
    static MembraneDefinitions.Species panelsOf(FaunaBase body) {
        String species = body.speciesId();
        // For species "x", a young body looks up "x_baby" and falls back to "x" when no such table
        // exists.
        MembraneDefinitions.Species young = BabyArt.young(body) ? MembraneDefinitions.get(species + "_baby") : null;
        return young != null ? young : MembraneDefinitions.get(species);
    }

    private void renderTimed(AzRendererPipelineContext<UUID, T> context) {
        T body = context.animatable();
        if (body.isInvisible()) return;

        MembraneDefinitions.Species def = frameDef.get();
        if (def == null || def.panels().isEmpty()) return;

        /* Draw into the body's own species batch when the body is layered; otherwise into a
         * translucent layer of the body's texture. */
        RenderType bodyType = context.renderType();
        VertexConsumer consumer;
        if (FaunaRenderTypes.isSpecies(bodyType) && context.vertexConsumer() instanceof LayeredConsumer layered) {
            if (SpeciesBatches.deferring()) {
                consumer = SpeciesBatches.membrane(FaunaRenderTypes.speciesOf(bodyType), layered.layer());
            } else {
                // Reuse the layered consumer if it still wraps the current buffer.
                VertexConsumer current = context.multiBufferSource().getBuffer(bodyType);
                // Identity check: a new buffer is wrapped again with the same layer, so the
                // membrane keeps the body's layer.
                consumer = current == layered.builder() ? layered
                        : new LayeredConsumer((BufferBuilder) current, layered.layer());
            }
        } else {
            ResourceLocation tex = FaunaRendererAz.getTextureLocationCached(body);
            consumer = context.multiBufferSource().getBuffer(FaunaRenderTypes.translucent(tex));
        }
        int light = context.packedLight();
        int overlay = context.packedOverlay();

        MembraneBones.Resolved r = fillFromPalette(context, def);
        if (r == null) return; // no bone positions this frame
        Map<String, Vector3f> positions = r.positions;
        Map<String, Matrix4f> mats = r.mats;
        // Computed once and shared by every panel this frame.
        MembraneFlex.FrameParams fp = MembraneFlex.beginFrame(body, context.partialTick());
        MembraneSeams.Pins pins = r.pins;

        List<MembranePanel> panels = def.panels();
        for (int i = 0; i < panels.size(); i++) {
            MembranePanel panel = panels.get(i);
            Vector3f p1 = positions.get(panel.corner()[0]);
            Vector3f p2 = positions.get(panel.corner()[1]);
            Vector3f p3 = positions.get(panel.corner()[2]);
            Vector3f p4 = positions.get(panel.corner()[3]);
            // A panel is skipped when any of its corner bones has no position.
            if (p1 == null || p2 == null || p3 == null || p4 == null) continue;
            float creaseH = MembraneFlex.creaseHeight(panel, positions, p1, p2, p4, fp);
            long t = MESH.start();
            try {
                // The pins arrays are indexed by panel position, so they must line up with
                // def.panels() order.
                mesher.draw(panel, mats, p1, p2, p3, p4, creaseH * pins.scale()[i], pins.u0()[i], pins.u1()[i], consumer, light, overlay);
            } finally {
                MESH.end(t);
            }
        }
    }
}

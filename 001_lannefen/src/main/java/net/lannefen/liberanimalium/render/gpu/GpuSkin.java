package net.lannefen.liberanimalium.render.gpu;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexBuffer;

import java.util.Arrays;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.anim.core.rig.Bone;
import net.lannefen.liberanimalium.anim.core.rig.Skeleton;
import net.lannefen.liberanimalium.anim.rig.BoneMatrices;
import net.lannefen.liberanimalium.render.BonePalettes;
import net.lannefen.liberanimalium.render.FaunaRenderTypes;
import net.lannefen.liberanimalium.util.PerfClock;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;

/**
 * Skins species meshes on the GPU, sampling a bone palette texture per
 * vertex. Draws go instanced, immediate, or through the feedback path under a
 * compat pack, and the reasons a draw is declined are tallied per frame.
 */
public final class GpuSkin {
    private GpuSkin() {}

    /**
     * Timers for palette assembly and for the skinned drawing.
     */
    private static final PerfClock.Section PALETTE = PerfClock.client("gpu.palette");

    private static final PerfClock.Section DRAW = PerfClock.client("gpu.draw");

    /**
     * Read by why() to decline with SWITCHED_OFF; the flag is volatile, so a write from any thread
     * is seen by the next read.
     */
    private static volatile boolean enabled = true;

    /**
     * The draw calls this frame, for the perf HUD. Resets when the frame id
     * changes.
     */
    private static int drawn;

    public static boolean enabled() {
        return enabled;
    }

    public static void setEnabled(boolean value) {
        enabled = value;
    }

    /**
     * Starts at a value the frame id is assumed never to take, so the first countDrawn() always
     * resets the count.
     */
    private static int drawnFrame = Integer.MIN_VALUE;

    /**
     * Resets lazily, on the first draw of a new frame id. A frame that draws nothing leaves the
     * previous frame's count in place.
     */
    private static void countDrawn() {
        int frameId = PerfClock.frameId();
        if (frameId != drawnFrame) {
            drawnFrame = frameId;
            drawn = 0;
        }
        drawn++;
    }

    /**
     * This is the running count of the latest frame that drew. It only becomes last frame's total
     * once the next frame draws.
     */
    public static int drawnLastFrame() {
        return drawn;
    }

    /**
     * How this entity was drawn this frame, kept so the overlay layers can
     * draw over it at the same placement.
     */
    private static final class Drawn {
        /**
         * Starts below any real frame id, so a fresh entry never matches the current frame in
         * drawOver().
         */
        int frame = Integer.MIN_VALUE;

        /** How it was drawn. */
        enum Mode { INSTANCED, IMMEDIATE, FEEDBACK }

        Mode mode;
        SkinnedMesh mesh;

        /** The instance, for {@link InstancedBatches#overlay}. */
        RenderType batchType;
        int instance;

        final org.joml.Matrix4f root = new org.joml.Matrix4f();
        final org.joml.Matrix3f rootNormal = new org.joml.Matrix3f();
    }

    /**
     * Entries persist across frames until forget() or clear(). A stale entry is ignored through
     * its frame stamp, not removed.
     */
    private static final java.util.Map<Integer, Drawn> DRAWN = new java.util.HashMap<>();

    /**
     * Note a single-entity draw so its overlay layers can ride it. Called from
     * all three draw paths.
     */
    private static Drawn remember(int entityId, Drawn.Mode mode, SkinnedMesh mesh, PoseStack root) {
        Drawn d = DRAWN.computeIfAbsent(entityId, id -> new Drawn());
        d.frame = PerfClock.frameId();
        d.mode = mode;
        d.mesh = mesh;
        // Cleared on every path so a previous frame's batch slot can't be reused. Only the
        // instanced path sets these again afterwards.
        d.batchType = null;
        d.instance = -1;
        // The matrices are copied because the PoseStack keeps changing after the draw returns.
        d.root.set(root.last().pose());
        d.rootNormal.set(root.last().normal());
        return d;
    }

    public static void forget(int entityId) {
        DRAWN.remove(entityId);
    }

    /**
     * Forget every remembered body.
     */
    public static void clear() {
        DRAWN.clear();
    }

    private static int overlays;

    private static int overlaysFrame = Integer.MIN_VALUE;

    /** Overlay draws this frame, for the perf HUD. */
    public static int overlaysLastFrame() {
        return overlays;
    }

    /**
     * Draw a layer over this frame's body, at the body's pose, posed by the
     * body's palette. False when the body was not drawn on the GPU this frame.
     */
    public static boolean drawOverlay(int entityId, RenderType type, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
        return drawOver(entityId, null, type, packedLight, packedOverlay, red, green, blue, alpha);
    }

    /**
     * The same overlay, over a mesh built for the worn model's skeleton against
     * the body's bone layout. False when no palette frame or mesh is available,
     * or the body drew some other way.
     */
    public static boolean drawWorn(int entityId, net.lannefen.liberanimalium.anim.core.rig.Skeleton worn, RenderType type, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
        BonePalettes.Frame frame = BonePalettes.frame(entityId);
        if (frame == null || worn == null) {
            return false;
        }
        SkinnedMesh mesh = SkinnedMesh.worn(worn, frame.layout());
        return mesh != null && drawOver(entityId, mesh, type, packedLight, packedOverlay, red, green, blue, alpha);
    }

    /**
     * @param worn the mesh to use instead of the body's own, or null for it.
     */
    private static boolean drawOver(int entityId, @javax.annotation.Nullable SkinnedMesh worn, RenderType type, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
        Drawn d = DRAWN.get(entityId);
        // An overlay rides only a body drawn in the current frame. Any older placement would be
        // wrong.
        if (d == null || d.frame != PerfClock.frameId()) {
            return false;
        }
        SkinnedMesh mesh = worn != null ? worn : d.mesh;

        boolean shown;
        switch (d.mode) {
            case INSTANCED:
                shown = InstancedBatches.overlay(d.batchType, d.instance, worn, type, red, green, blue, alpha);
                break;
            case IMMEDIATE: {
                ShaderInstance program = FaunaShaders.overlay();
                if (program == null) {
                    return false;
                }
                // Uploads the palette again for the mesh actually drawn, which may be the worn
                // mesh. Its bone count must match the frame.
                int texture = paletteFor(entityId, mesh);
                if (texture < 0) {
                    return false;
                }
                // Rebuilds model-view from the current model-view matrix and the stored root, the
                // same way draw() builds it.
                org.joml.Matrix4f modelView = new org.joml.Matrix4f(RenderSystem.getModelViewMatrix()).mul(d.root);
                // Bone base 0, because this mesh samples its own palette from the start.
                drawOverlayMesh(mesh, type, modelView, texture, 0, red, green, blue, alpha);
                shown = true;
                break;
            }
            case FEEDBACK: {
                int texture = paletteFor(entityId, mesh);
                shown = texture >= 0 && SkinnedFeedback.draw(mesh, type, d.root, d.rootNormal, texture, packedLight, packedOverlay, red, green, blue, alpha);
                break;
            }
            default:
                shown = false;
                break;
        }
        // Only shown overlays count, with the same lazy per-frame reset as countDrawn().
        if (shown) {
            int frameId = PerfClock.frameId();
            if (frameId != overlaysFrame) {
                overlaysFrame = frameId;
                overlays = 0;
            }
            overlays++;
        }
        return shown;
    }

    /** The palette texture a mesh samples. -1 when there is no matching frame. */
    private static int paletteFor(int entityId, SkinnedMesh mesh) {
        BonePalettes.Frame frame = BonePalettes.frame(entityId);
        // A frame whose bone count differs from the mesh would index the palette wrongly, so
        // nothing is uploaded.
        if (frame == null || frame.pose().length != mesh.bones()) {
            return -1;
        }
        long t0 = PALETTE.start();
        try {
            return BonePaletteTexture.upload(frame.pose(), frame.normals(), drawMask(frame.layout()));
        } finally {
            PALETTE.end(t0);
        }
    }

    /**
     * Draw a mesh through the overlay program, with the given palette texture
     * and bone base. Does nothing when the overlay program is unavailable.
     */
    static void drawOverlayMesh(SkinnedMesh mesh, RenderType type, org.joml.Matrix4f modelView, int palette, int boneBase, float red, float green, float blue, float alpha) {
        ShaderInstance program = FaunaShaders.overlay();
        if (program == null) {
            return;
        }
        long t1 = DRAW.start();
        try {
            type.setupRenderState();
            // The palette is bound to unit 3, and unit 3 is reset to 0 below so later draws don't
            // sample it.
            RenderSystem.setShaderTexture(3, palette);
            program.safeGetUniform("VertexColor").set(red, green, blue, alpha);
            program.safeGetUniform("BoneBase").set(boneBase);
            VertexBuffer buffer = mesh.buffer();
            buffer.bind();
            buffer.drawWithShader(modelView, RenderSystem.getProjectionMatrix(), program);
            // Teardown runs in reverse order of setup: unbind the buffer, clear unit 3, then clear
            // the render type's state.
            VertexBuffer.unbind();
            RenderSystem.setShaderTexture(3, 0);
            type.clearRenderState();
        } finally {
            DRAW.end(t1);
        }
    }

    /**
     * Why a layer was not drawn on the GPU path.
     */
    public enum Decline {
        NONE,
        SWITCHED_OFF,
        NO_SHADER,
        RE_RENDER,
        RENDER_TYPE,
        OUTLINE,
        TEXTURE_OVERRIDE,
        NO_MODEL,
        NO_PALETTE,
        NO_MESH,
        NO_LAYER
    }

    /**
     * Indexed by ordinal, so both arrays size themselves to the enum and a new reason needs no
     * other change.
     */
    private static final int[] TALLY = new int[Decline.values().length];

    private static final int[] LAST = new int[Decline.values().length];

    private static int tallyFrame = Integer.MIN_VALUE;

    /**
     * Count an outcome. When the frame id changes, the running counts become
     * last frame's and start over.
     */
    public static void note(Decline reason) {
        int frame = PerfClock.frameId();
        if (frame != tallyFrame) {
            // The copy has to come before the fill. LAST then holds the latest frame that noted
            // anything, even when frame ids are skipped.
            System.arraycopy(TALLY, 0, LAST, 0, TALLY.length);
            Arrays.fill(TALLY, 0);
            tallyFrame = frame;
        }
        TALLY[reason.ordinal()]++;
    }

    /**
     * Last frame's counts, one entry per reason that occurred.
     */
    public static String tally() {
        StringBuilder out = new StringBuilder();
        for (Decline d : Decline.values()) {
            int n = LAST[d.ordinal()];
            if (n > 0) {
                if (out.length() > 0) {
                    out.append(" | ");
                }
                out.append(d.name().toLowerCase(java.util.Locale.ROOT)).append(' ').append(n);
            }
        }
        // An empty LAST means no frame has finished with a noted outcome yet.
        return out.length() == 0 ? "nothing drawn yet" : out.toString();
    }

    /**
     * The skinned program this layer draws with, or null when there is none.
     */
    public static ShaderInstance shaderFor(RenderType type) {
        if (!FaunaRenderTypes.isSpecies(type)) {
            return null;
        }
        switch (FaunaRenderTypes.kindOf(type)) {
            case BODY:
                return FaunaShaders.skinned();
            case HURT:
                return FaunaShaders.skinnedCutout();
            default:
                return null;
        }
    }

    /**
     * Why a draw of this layer would be declined, or {@link Decline#NONE} when
     * nothing stops it.
     */
    public static Decline why(int entityId, Skeleton model, RenderType type) {
        if (!enabled) {
            return Decline.SWITCHED_OFF;
        }
        if (!FaunaShaders.available()) {
            return Decline.NO_SHADER;
        }
        if (FaunaShaders.packActive()) {
            // Under a compat pack only known layer kinds can be taken.
            FaunaRenderTypes.Kind kind = FaunaRenderTypes.isBody(type) ? FaunaRenderTypes.Kind.BODY : FaunaRenderTypes.kindOf(type);
            if (kind == FaunaRenderTypes.Kind.OTHER) {
                return Decline.RENDER_TYPE;
            }
        } else if (shaderFor(type) == null) {
            // Body layers without a skinned program are reported as NO_LAYER, everything else as
            // RENDER_TYPE.
            return FaunaRenderTypes.isBody(type) ? Decline.NO_LAYER : Decline.RENDER_TYPE;
        }
        if (model == null) {
            return Decline.NO_MODEL;
        }
        // The checks run in this order, so only the first reason that applies is reported.
        if (BonePalettes.frame(entityId) == null) {
            return Decline.NO_PALETTE;
        }
        if (SkinnedMesh.of(model) == null) {
            return Decline.NO_MESH;
        }
        return Decline.NONE;
    }

    /**
     * Draw one layer of the species mesh with the skinned shader.
     *
     * <p>Returns true when the draw was taken; false leaves the layer to the
     * caller.
     */
    public static boolean draw(int entityId, @Nullable Skeleton model, RenderType type, PoseStack root, int packedLight, int packedOverlay, float red, float green, float blue, float alpha, int layer) {
        // Under a compat pack the layer goes through the feedback path instead.
        boolean feedback = FaunaShaders.packActive();
        ShaderInstance shader = feedback ? null : shaderFor(type);
        // A negative layer declines only on the shader path. The feedback path ignores the layer.
        if (!feedback && layer < 0) {
            return false;
        }
        BonePalettes.Frame frame = BonePalettes.frame(entityId);
        SkinnedMesh mesh = SkinnedMesh.of(model);
        if ((!feedback && shader == null) || frame == null || mesh == null) {
            return false;
        }
        org.joml.Matrix4f[] pose = frame.pose();
        org.joml.Matrix3f[] normals = frame.normals();
        // Declines instead of drawing with a palette that doesn't fit the mesh's bone count.
        if (pose.length != mesh.bones()) {
            return false;
        }

        /*
         * Fast path: queue the body into the per-species instanced batch. Falls
         * through to the per-body path below when the batch does not take it.
         */
        if (!feedback && SpeciesBatches.deferring()) {
            org.joml.Matrix4f modelView = new org.joml.Matrix4f(RenderSystem.getModelViewMatrix()).mul(root.last().pose());
            String species = FaunaRenderTypes.speciesOf(type);
            // A type without a species yields -1 and falls through to the per-body path.
            int instance = species == null
                    ? -1
                    : InstancedBatches.enqueue(type, species, mesh, frame.layout(), frame, drawMask(frame.layout()), modelView, root.last().normal(), packedLight, packedOverlay, red, green, blue, alpha, layer);
            if (instance >= 0) {
                Drawn d = remember(entityId, Drawn.Mode.INSTANCED, mesh, root);
                d.batchType = type;
                d.instance = instance;

                countDrawn();
                return true;
            }
        }

        // One upload serves both the feedback path and the immediate path below.
        long t0 = PALETTE.start();
        int texture;
        try {
            texture = BonePaletteTexture.upload(pose, normals, drawMask(frame.layout()));
        } finally {
            PALETTE.end(t0);
        }

        if (feedback) {
            boolean shown = SkinnedFeedback.draw(mesh, type, root, texture, packedLight, packedOverlay, red, green, blue, alpha);
            if (shown) {
                remember(entityId, Drawn.Mode.FEEDBACK, mesh, root);
                countDrawn();
            }
            return shown;
        }

        long t1 = DRAW.start();
        try {
        type.setupRenderState();
        RenderSystem.setShaderTexture(3, texture);

        org.joml.Matrix4f modelView = new org.joml.Matrix4f(RenderSystem.getModelViewMatrix()).mul(root.last().pose());
        // The normal matrix is copied rather than passing the stack's own instance.
        shader.safeGetUniform("NormalMat").set(new org.joml.Matrix3f(root.last().normal()));
        shader.safeGetUniform("VertexColor").set(red, green, blue, alpha);
        // Packed lightmap and packed overlay, split into their low and high 16 bits.
        shader.safeGetUniform("LightUV").set(packedLight & 0xFFFF, packedLight >> 16 & 0xFFFF);
        shader.safeGetUniform("OverlayUV").set(packedOverlay & 0xFFFF, packedOverlay >> 16 & 0xFFFF);
        shader.safeGetUniform("Layer").set(layer);
        shader.safeGetUniform("IViewRotMat").set(net.lannefen.liberanimalium.compat.ClientFrame.inverseViewRotation());

        VertexBuffer buffer = mesh.buffer();
        buffer.bind();
        buffer.drawWithShader(modelView, RenderSystem.getProjectionMatrix(), shader);
        VertexBuffer.unbind();

        RenderSystem.setShaderTexture(3, 0);
        type.clearRenderState();
        } finally {
            DRAW.end(t1);
        }
        // The draw is recorded only after it has run, so drawOver() never rides a body that failed
        // earlier.
        remember(entityId, Drawn.Mode.IMMEDIATE, mesh, root);
        countDrawn();
        return true;
    }

    /**
     * Per-bone draw flags for the palette: a bone is drawn when it is
     * reachable, not hidden and not scaled to zero.
     */
    public static boolean[] drawMask(BoneMatrices layout) {
        int n = layout.size();
        boolean[] draw = new boolean[n];
        boolean[] reachable = reachableMask(layout);
        for (int i = 0; i < n; i++) {
            Bone bone = layout.bone(i);
            // A bone can be reachable yet still not drawn: hidden bones and fully collapsed bones
            // are dropped here.
            draw[i] = reachable[i] && !bone.isHidden() && !collapsed(bone);
        }
        return draw;
    }

    /**
     * Whether each bone is reached walking down from the roots, stopping below
     * parents that hide their children or are collapsed without being hidden.
     * Parents precede children in the layout, so a single forward pass
     * resolves the chain.
     */
    public static boolean[] reachableMask(BoneMatrices layout) {
        int n = layout.size();
        boolean[] reachable = new boolean[n];
        for (int i = 0; i < n; i++) {
            int p = layout.parentOf(i);
            if (p < 0) {
                reachable[i] = true;
            } else {
                Bone parent = layout.bone(p);
                // A hidden parent still passes its children through even when it is collapsed. A
                // visible collapsed parent, or one hiding children, cuts off its whole subtree.
                reachable[i] = reachable[p] && !parent.isHidingChildren() && (parent.isHidden() || !collapsed(parent));
            }
        }
        return reachable;
    }

    private static boolean collapsed(Bone bone) {
        // All three axes must be exactly zero. A bone flattened on one or two axes still counts as
        // drawn.
        return bone.getScaleX() == 0f && bone.getScaleY() == 0f && bone.getScaleZ() == 0f;
    }
}

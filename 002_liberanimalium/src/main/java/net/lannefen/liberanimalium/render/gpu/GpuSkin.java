package net.lannefen.liberanimalium.render.gpu;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexBuffer;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;

import mod.azure.azurelib.common.model.AzBakedModel;
import mod.azure.azurelib.common.model.AzBone;

import net.lannefen.liberanimalium.anim.rig.BoneMatrices;
import net.lannefen.liberanimalium.compat.ClientFrame;
import net.lannefen.liberanimalium.render.BonePalettes;
import net.lannefen.liberanimalium.render.FaunaRenderTypes;
import net.lannefen.liberanimalium.util.PerfClock;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * Draws a body-layer model through the GPU skinning path. {@link #shaderFor} says whether a
 * render type has a skinned shader, and {@link #draw} either draws the body or declines.
 *
 * {@link #why} reports the reason a body would be declined, and {@link #note} tallies those
 * reasons per frame for the debug readout.
 */
public final class GpuSkin {

    /** Not instantiable. */
    private GpuSkin() {}

    /** Timers for the palette upload and the draw itself. */
    private static final PerfClock.Section PALETTE = PerfClock.client("gpu.palette");
    private static final PerfClock.Section DRAW = PerfClock.client("gpu.draw");

    /**
     * Whether an eligible animal actually takes the GPU path. Defaults on; when off,
     * {@link #why} reports {@link Decline#SWITCHED_OFF} rather than a real decline.
     */
    private static volatile boolean enabled = true;

    /** True when eligible animals are deformed here rather than by the renderer. */
    public static boolean enabled() {
        return enabled;
    }

    /**
     * Takes effect at the next call to why or draw. The field is volatile, so a change made on
     * another thread is seen there.
     */
    public static void setEnabled(boolean value) {
        enabled = value;
    }

    /** Bodies drawn during the current frame. */
    private static int drawnFrame = Integer.MIN_VALUE;
    /**
     * Reset lazily by countDrawn when the first body of a new frame is counted, not at frame
     * start.
     */
    private static int drawn;

    private static void countDrawn() {
        int frame = PerfClock.frameId();
        if (frame != drawnFrame) {
            drawnFrame = frame;
            drawn = 0;
        }
        drawn++;
    }

    /** Bodies this path drew during the frame now being rendered. */
    public static int drawnLastFrame() {
        // A frame that draws no body never resets the count, so this keeps returning the count of
        // the last frame that did draw.
        return drawn;
    }

    /** Everything {@link #drawOverlay} needs to re-use a body that was drawn just now. */
    private static final class Drawn {
        enum Mode { INSTANCED, IMMEDIATE, FEEDBACK }

        int frame = Integer.MIN_VALUE;
        Mode mode;
        SkinnedMesh mesh;
        RenderType batchType;
        int instance;
        final Matrix4f root = new Matrix4f();
        final Matrix3f rootNormal = new Matrix3f();
    }

    /** The last drawn body of each animal, keyed by entity id. */
    private static final Map<Integer, Drawn> DRAWN = new HashMap<>();

    private static int overlays;
    private static int overlaysFrame = Integer.MIN_VALUE;

    /** Overlays this path drew during the frame now being rendered. */
    public static int overlaysLastFrame() {
        return overlays;
    }

    /** Forget an animal's remembered body. */
    public static void forget(int entityId) {
        DRAWN.remove(entityId);
    }

    /** Forget every remembered body. */
    public static void clear() {
        DRAWN.clear();
    }

    /**
     * Draw an overlay over an animal whose body {@link #draw} skinned this frame, using the same
     * mesh deformed by the same pose.
     *
     * @return {@code false} when the overlay was not drawn, e.g. because this animal's body was
     *         not skinned this frame.
     */
    public static boolean drawOverlay(int entityId, RenderType type, int packedLight, int packedOverlay,
            float red, float green, float blue, float alpha) {
        return drawOver(entityId, null, type, packedLight, packedOverlay, red, green, blue, alpha);
    }

    /**
     * Draw worn gear over an animal whose body {@link #draw} skinned this frame. The gear is
     * another model, so it gets its own boned mesh against the body's layout, and is deformed by
     * the body's pose and palette.
     *
     * @return {@code false} when the gear was not drawn, e.g. because this animal's body was not
     *         skinned this frame.
     */
    public static boolean drawWorn(int entityId, AzBakedModel worn, RenderType type, int packedLight,
            int packedOverlay, float red, float green, float blue, float alpha) {
        BonePalettes.Frame frame = BonePalettes.frame(entityId);
        if (frame == null || worn == null) {
            return false;
        }
        SkinnedMesh mesh = SkinnedMesh.worn(worn, frame.layout());
        return mesh != null
                && drawOver(entityId, mesh, type, packedLight, packedOverlay, red, green, blue, alpha);
    }

    /**
     * A null worn mesh means the overlay reuses the body's own mesh. Otherwise the gear mesh is
     * drawn against the body's pose.
     */
    private static boolean drawOver(int entityId, @Nullable SkinnedMesh worn, RenderType type, int packedLight,
            int packedOverlay, float red, float green, float blue, float alpha) {
        Drawn d = DRAWN.get(entityId);
        if (d == null || d.frame != PerfClock.frameId()) {
            return false;
        }
        SkinnedMesh mesh = worn != null ? worn : d.mesh;
        boolean shown = switch (d.mode) {
            // The overlay joins the body's instance in its batch, so it needs the batch type and
            // instance index that remember stored.
            case INSTANCED -> InstancedBatches.overlay(d.batchType, d.instance, worn, type,
                    red, green, blue, alpha);
            case IMMEDIATE -> {
                ShaderInstance program = FaunaShaders.overlay();
                if (program == null) {
                    yield false;
                }
                // The immediate path keeps no palette texture from the body draw, so the live pose
                // is uploaded again here.
                int texture = paletteFor(entityId, mesh);
                if (texture < 0) {
                    yield false;
                }
                // The root transform stored at draw time is combined with the current model-view
                // matrix, not a PoseStack that may have moved since.
                Matrix4f modelView = new Matrix4f(RenderSystem.getModelViewMatrix()).mul(d.root);
                // Bone base 0: this palette holds one animal, so its bones start at the first row.
                drawOverlayMesh(mesh, type, modelView, texture, 0, red, green, blue, alpha);
                yield true;
            }
            case FEEDBACK -> {
                int texture = paletteFor(entityId, mesh);
                yield texture >= 0 && SkinnedFeedback.draw(mesh, type, d.root, d.rootNormal, texture,
                        packedLight, packedOverlay, red, green, blue, alpha);
            }
        };
        if (shown) {
            int frame = PerfClock.frameId();
            if (frame != overlaysFrame) {
                overlaysFrame = frame;
                overlays = 0;
            }
            overlays++;
        }
        return shown;
    }

    /** Upload an animal's live palette for an overlay, or -1 when it has none matching the mesh. */
    private static int paletteFor(int entityId, SkinnedMesh mesh) {
        BonePalettes.Frame frame = BonePalettes.frame(entityId);
        // A palette whose bone count differs from the mesh's would index the wrong rows, so the
        // overlay is refused instead.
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
     * Bind an overlay mesh and draw it, against a palette bound to texture unit 3.
     */
    static void drawOverlayMesh(SkinnedMesh mesh, RenderType type, Matrix4f modelView,
            int palette, int boneBase, float red, float green, float blue, float alpha) {
        ShaderInstance program = FaunaShaders.overlay();
        if (program == null) {
            return;
        }
        long t1 = DRAW.start();
        try {
            type.setupRenderState();
            // The skinned shaders read the bone palette from texture unit 3. The unit is cleared
            // afterwards so later render types do not sample it.
            RenderSystem.setShaderTexture(3, palette);
            program.safeGetUniform("VertexColor").set(red, green, blue, alpha);
            program.safeGetUniform("BoneBase").set(boneBase);
            VertexBuffer buffer = mesh.buffer();
            buffer.bind();
            buffer.drawWithShader(modelView, RenderSystem.getProjectionMatrix(), program);
            VertexBuffer.unbind();
            RenderSystem.setShaderTexture(3, 0);
            type.clearRenderState();
        } finally {
            DRAW.end(t1);
        }
    }

    /** Why a body was not drawn on the GPU. */
    public enum Decline {
        /** Not declined: this body took the GPU path. */
        NONE,
        /** The flag is off. Deliberate rather than broken, so counted apart from every other cause. */
        SWITCHED_OFF,
        NO_SHADER,
        RE_RENDER,
        /** A render type the skinned pipeline cannot draw. */
        RENDER_TYPE,
        OUTLINE,
        TEXTURE_OVERRIDE,
        NO_MODEL,
        NO_PALETTE,
        NO_MESH,
        NO_LAYER
    }

    /** Declines counted during the current frame. */
    private static final int[] TALLY = new int[Decline.values().length];

    /** {@link #TALLY} as of the frame that just finished, so the readout holds still. */
    private static final int[] LAST = new int[Decline.values().length];
    private static int tallyFrame = Integer.MIN_VALUE;

    /** Record the outcome of an eligible-looking body's trip to the GPU. */
    public static void note(Decline reason) {
        int frame = PerfClock.frameId();
        // The rollover into LAST happens at the first note of a new frame. A frame with no notes
        // leaves LAST showing the frame before it.
        if (frame != tallyFrame) {
            System.arraycopy(TALLY, 0, LAST, 0, TALLY.length);
            Arrays.fill(TALLY, 0);
            tallyFrame = frame;
        }
        // TALLY and LAST are sized by Decline.values().length, so each ordinal has a slot.
        TALLY[reason.ordinal()]++;
    }

    /** What {@link #note} counted during the last finished frame, as one readable line. */
    public static String tally() {
        StringBuilder out = new StringBuilder();
        for (Decline d : Decline.values()) {
            int n = LAST[d.ordinal()];
            if (n > 0) {
                if (out.length() > 0) {
                    out.append(" | ");
                }
                out.append(d.name().toLowerCase(Locale.ROOT)).append(' ').append(n);
            }
        }
        return out.length() == 0 ? "nothing drawn yet" : out.toString();
    }

    /**
     * The skinned shader matching a render type's kind, or {@code null} for a type the skinned
     * pipeline cannot draw.
     */
    public static ShaderInstance shaderFor(RenderType type) {
        if (!FaunaRenderTypes.isSpecies(type)) {
            return null;
        }
        return switch (FaunaRenderTypes.kindOf(type)) {
            case BODY -> FaunaShaders.skinned();
            case HURT -> FaunaShaders.skinnedCutout();
            default -> null;
        };
    }

    /** Why a model would not be drawn by the GPU path, or {@link Decline#NONE} if it would. */
    public static Decline why(int entityId, AzBakedModel model, RenderType type) {
        if (!enabled) {
            return Decline.SWITCHED_OFF;
        }
        if (!FaunaShaders.available()) {
            return Decline.NO_SHADER;
        }
        // With a shaderpack active the body goes through the feedback path, which takes any
        // known kind rather than needing a skinned shader.
        if (FaunaShaders.packActive()) {
            // isBody is checked first, so a body type counts as BODY whatever kindOf reports for
            // it.
            FaunaRenderTypes.Kind kind = FaunaRenderTypes.isBody(type)
                    ? FaunaRenderTypes.Kind.BODY
                    : FaunaRenderTypes.kindOf(type);
            if (kind == FaunaRenderTypes.Kind.OTHER) {
                return Decline.RENDER_TYPE;
            }
        } else if (shaderFor(type) == null) {
            // A body type without a skinned shader is reported as a missing layer. Any other type
            // is an unsupported render type.
            return FaunaRenderTypes.isBody(type) ? Decline.NO_LAYER : Decline.RENDER_TYPE;
        }
        if (model == null) {
            return Decline.NO_MODEL;
        }
        if (BonePalettes.frame(entityId) == null) {
            return Decline.NO_PALETTE;
        }
        if (SkinnedMesh.of(model) == null) {
            return Decline.NO_MESH;
        }
        return Decline.NONE;
    }

    /**
     * Draw one body layer with the deformed mesh, if this model can be.
     *
     * @return {@code false} when this draw cannot be skinned here, so the caller falls back
     *         to its own path rather than drawing nothing.
     */
    public static boolean draw(int entityId, AzBakedModel model, RenderType type, PoseStack root,
            int packedLight, int packedOverlay, float red, float green, float blue, float alpha,
            int layer) {
        // With a shaderpack active, no skinned shader is looked up. The feedback path draws with
        // the pack's own pipeline.
        boolean feedback = FaunaShaders.packActive();
        ShaderInstance shader = feedback ? null : shaderFor(type);
        // Without a shaderpack a negative layer cannot be drawn.
        if (!feedback && layer < 0) {
            return false;
        }
        BonePalettes.Frame frame = BonePalettes.frame(entityId);
        SkinnedMesh mesh = SkinnedMesh.of(model);
        if ((!feedback && shader == null) || frame == null || mesh == null) {
            return false;
        }
        Matrix4f[] pose = frame.pose();
        Matrix3f[] normals = frame.normals();
        // The palette must hold exactly one matrix per mesh bone, or the vertices' bone indices
        // would not line up with it.
        if (pose.length != mesh.bones()) {
            return false;
        }
        if (!feedback) {
            // While species batches are deferred, queue the body for the instanced pass instead
            // of drawing it now; fall through to an immediate draw if it cannot be queued.
            if (SpeciesBatches.deferring()) {
                Matrix4f modelView = new Matrix4f(
                        RenderSystem.getModelViewMatrix()).mul(root.last().pose());
                String species = FaunaRenderTypes.speciesOf(type);
                // A type with no species cannot join a batch. It is given -1, so the body falls
                // through to the immediate draw below.
                int instance = species == null ? -1
                        : InstancedBatches.enqueue(type, species, mesh,
                                frame.layout(), frame, drawMask(frame.layout()), modelView,
                                root.last().normal(), packedLight, packedOverlay,
                                red, green, blue, alpha, layer);
                if (instance >= 0) {
                    // The instance index is kept so overlays drawn later this frame can attach to
                    // the same batched body.
                    Drawn d = remember(entityId, Drawn.Mode.INSTANCED, mesh, root);
                    d.batchType = type;
                    d.instance = instance;
                    countDrawn();
                    return true;
                }
            }
        }

        // Both the feedback and the immediate path need the palette texture, so it is uploaded
        // once for either.
        long t0 = PALETTE.start();
        int texture;
        try {
            texture = BonePaletteTexture.upload(pose, normals, drawMask(frame.layout()));
        } finally {
            PALETTE.end(t0);
        }

        if (feedback) {
            boolean shown = SkinnedFeedback.draw(mesh, type, root, texture,
                    packedLight, packedOverlay, red, green, blue, alpha);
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

            Matrix4f modelView = new Matrix4f(RenderSystem.getModelViewMatrix()).mul(root.last().pose());
            shader.safeGetUniform("NormalMat").set(new Matrix3f(root.last().normal()));
            shader.safeGetUniform("VertexColor").set(red, green, blue, alpha);
            // Packed light and overlay coordinates, split into their two 16-bit halves.
            shader.safeGetUniform("LightUV").set(packedLight & 0xffff, packedLight >> 16 & 0xffff);
            shader.safeGetUniform("OverlayUV").set(packedOverlay & 0xffff, packedOverlay >> 16 & 0xffff);
            shader.safeGetUniform("Layer").set(layer);
            // The inverse view rotation is read fresh from ClientFrame for every body.
            shader.safeGetUniform("IViewRotMat").set(ClientFrame.inverseViewRotation());
            VertexBuffer buffer = mesh.buffer();
            buffer.bind();
            buffer.drawWithShader(modelView, RenderSystem.getProjectionMatrix(), shader);
            VertexBuffer.unbind();

            RenderSystem.setShaderTexture(3, 0);
            type.clearRenderState();
        } finally {
            DRAW.end(t1);
        }
        remember(entityId, Drawn.Mode.IMMEDIATE, mesh, root);
        countDrawn();
        return true;
    }

    /** Remember everything an overlay needs to keep pace with the body just drawn. */
    private static Drawn remember(int entityId, Drawn.Mode mode, SkinnedMesh mesh, PoseStack root) {
        // One record per entity is reused across frames. Batch fields are reset so a non-instanced
        // draw never carries a previous frame's instance.
        Drawn d = DRAWN.computeIfAbsent(entityId, id -> new Drawn());
        d.frame = PerfClock.frameId();
        d.mode = mode;
        d.mesh = mesh;
        d.batchType = null;
        d.instance = -1;
        // The matrices are copied, because the PoseStack entry is pushed and popped after this
        // call returns.
        d.root.set(root.last().pose());
        d.rootNormal.set(root.last().normal());
        return d;
    }

    /**
     * The bones this pose draws: those reachable from the root that are neither hidden nor
     * scaled to zero.
     */
    public static boolean[] drawMask(BoneMatrices layout) {
        int n = layout.size();
        boolean[] draw = new boolean[n];
        boolean[] reachable = reachableMask(layout);
        for (int i = 0; i < n; i++) {
            AzBone bone = layout.bone(i);
            draw[i] = reachable[i] && !bone.isHidden() && !collapsed(bone);
        }
        return draw;
    }

    /**
     * Whether each bone is reachable from the root: a bone hiding its children, or a visible
     * bone scaled to zero, cuts off everything underneath it.
     */
    public static boolean[] reachableMask(BoneMatrices layout) {
        int n = layout.size();
        boolean[] reachable = new boolean[n];
        // Parents must come before their children in the layout. A parent index above i would
        // still read false here and cut off the child.
        for (int i = 0; i < n; i++) {
            int p = layout.parentOf(i);
            if (p < 0) {
                reachable[i] = true;
                continue;
            }
            AzBone parent = layout.bone(p);
            reachable[i] = reachable[p] && !parent.isHidingChildren()
                    && (parent.isHidden() || !collapsed(parent));
        }
        return reachable;
    }

    private static boolean collapsed(AzBone bone) {
        // Only an exact zero on all three axes collapses a bone. Scale 0 on one axis alone still
        // draws it.
        return bone.getScaleX() == 0 && bone.getScaleY() == 0 && bone.getScaleZ() == 0;
    }
}

package net.lannefen.liberanimalium.render.gpu;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexBuffer;

import java.util.ArrayList;
import java.util.List;

import net.lannefen.liberanimalium.anim.core.model.Model;
import net.lannefen.liberanimalium.render.BonePalettes;
import net.lannefen.liberanimalium.render.FaunaRenderTypes;
import net.lannefen.liberanimalium.util.PerfClock;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;

import org.joml.Matrix3f;
import org.joml.Matrix3fc;
import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

/**
 * The direct cube draw of a compiled {@link Model}: its {@link ModelTables} expanded to triangles by
 * the {@code fauna_cubes} shaders, posed by one palette of instance rows. Draws are made at once,
 * or queued while the species batches defer and drawn in the order queued at the flush.
 *
 * <p>The instance rows, {@link BonePaletteTexture#ROW_FLOATS} floats each: one per bone at the
 * bone's model index, then one per helper, then one per membrane profile carrying its crease height
 * in the first float. A bone or helper left out of the draw gets the degenerate row, which folds
 * its vertices onto one point.</p>
 */
public final class ModelBatches {
    private ModelBatches() {}

    public static final PerfClock.Section CLOCK_DRAW = PerfClock.client("gpu.models.direct.draw");

    private static final int ROW = BonePaletteTexture.ROW_FLOATS;

    /** Rows one draw of {@code model} at this frame needs: bones, helpers, then profiles. */
    public static int instanceRows(BonePalettes.Frame frame, Model model) {
        return frame.pose().length + frame.helpers().length + model.profiles().length;
    }

    /**
     * Writes the instance rows of one draw into {@code out}, starting at row {@code firstRow}.
     * {@code heights} may be null when the model has no profiles; a missing height is zero.
     */
    public static void pack(BonePalettes.Frame frame, boolean[] draw, boolean[] helperDraw, float[] heights,
                            Model model, float[] out, int firstRow) {
        Matrix4f[] pose = frame.pose();
        Matrix3f[] normals = frame.normals();
        for (int i = 0; i < pose.length; i++) {
            int row = firstRow + frame.layout().bone(i).index();
            row(pose[i], normals[i], draw == null || draw[i], out, row * ROW);
        }
        int helperBase = firstRow + pose.length;
        Matrix4f[] helpers = frame.helpers();
        Matrix3f[] helperNormals = frame.helperNormals();
        for (int h = 0; h < helpers.length; h++) {
            boolean drawn = helperDraw == null || (h < helperDraw.length && helperDraw[h]);
            row(helpers[h], helperNormals[h], drawn, out, (helperBase + h) * ROW);
        }
        int profileBase = helperBase + helpers.length;
        int profiles = model.profiles().length;
        for (int p = 0; p < profiles; p++) {
            int o = (profileBase + p) * ROW;
            for (int k = 0; k < ROW; k++) out[o + k] = 0f;
            out[o] = heights != null && p < heights.length ? heights[p] : 0f;
        }
    }

    /** One matrix row in the palette layout: model matrix, then the normal matrix as three padded columns. */
    private static void row(Matrix4fc m, Matrix3fc n, boolean drawn, float[] out, int o) {
        for (int k = 0; k < ROW; k++) out[o + k] = 0f;
        if (!drawn) {
            // Only m33 stays one, so every position maps to the origin.
            out[o + 15] = 1f;
            return;
        }
        m.get(out, o);
        out[o + 16] = n.m00(); out[o + 17] = n.m01(); out[o + 18] = n.m02();
        out[o + 20] = n.m10(); out[o + 21] = n.m11(); out[o + 22] = n.m12();
        out[o + 24] = n.m20(); out[o + 25] = n.m21(); out[o + 26] = n.m22();
    }

    /** A queued draw. The rows are packed at queue time, so later frames cannot change them. */
    private record Queued(RenderType type, ModelTables tables, float[] rows, int count, int profileRow,
                          Matrix4f modelView, Matrix3f rootNormal, int light, int overlay,
                          float red, float green, float blue, float alpha, int layer) {}

    private static final List<Queued> QUEUE = new ArrayList<>();

    /** Empty vertex array; the cube shaders read no attributes but a core profile needs one bound. */
    private static int vao;

    /** Records a draw for {@link #flush}. The matrices are copied. */
    public static void enqueue(RenderType type, ModelTables tables, BonePalettes.Frame frame, boolean[] draw,
                               boolean[] helperDraw, float[] heights, Matrix4f modelView, Matrix3f rootNormal,
                               int packedLight, int packedOverlay, float red, float green, float blue, float alpha,
                               int layer) {
        QUEUE.add(queued(type, tables, frame, draw, helperDraw, heights, modelView, rootNormal,
                packedLight, packedOverlay, red, green, blue, alpha, layer));
    }

    /** Draws at once. */
    public static void drawNow(RenderType type, ModelTables tables, BonePalettes.Frame frame, boolean[] draw,
                               boolean[] helperDraw, float[] heights, Matrix4f modelView, Matrix3f rootNormal,
                               int packedLight, int packedOverlay, float red, float green, float blue, float alpha,
                               int layer) {
        draw(queued(type, tables, frame, draw, helperDraw, heights, modelView, rootNormal,
                packedLight, packedOverlay, red, green, blue, alpha, layer));
    }

    private static Queued queued(RenderType type, ModelTables tables, BonePalettes.Frame frame, boolean[] draw,
                                 boolean[] helperDraw, float[] heights, Matrix4f modelView, Matrix3f rootNormal,
                                 int packedLight, int packedOverlay, float red, float green, float blue, float alpha,
                                 int layer) {
        Model model = tables.model();
        int count = instanceRows(frame, model);
        float[] rows = new float[count * ROW];
        pack(frame, draw, helperDraw, heights, model, rows, 0);
        int profileRow = frame.pose().length + frame.helpers().length;
        return new Queued(type, tables, rows, count, profileRow, new Matrix4f(modelView), new Matrix3f(rootNormal),
                packedLight, packedOverlay, red, green, blue, alpha, layer);
    }

    /** Draws every queued draw, in the order queued, and empties the queue. */
    static void flush() {
        for (Queued q : QUEUE) {
            draw(q);
        }
        QUEUE.clear();
    }

    /** Drops the queued draws undrawn. */
    static void discard() {
        QUEUE.clear();
    }

    /** Drops the queue and the vertex array. */
    public static void release() {
        QUEUE.clear();
        if (vao != 0) {
            GL30.glDeleteVertexArrays(vao);
            vao = 0;
        }
    }

    /** The cube program for the type: the cutout one for hurt draws. Null when it did not load. */
    private static ShaderInstance shaderFor(RenderType type) {
        return FaunaRenderTypes.kindOf(type) == FaunaRenderTypes.Kind.HURT
                ? FaunaShaders.cubesCutout() : FaunaShaders.cubes();
    }

    private static void draw(Queued q) {
        ShaderInstance shader = shaderFor(q.type());
        if (shader == null) {
            return;
        }
        Model model = q.tables().model();
        long t0 = CLOCK_DRAW.start();
        try {
            int palette = BonePaletteTexture.uploadRows(q.rows(), q.count());
            RenderPasses.drew(FaunaShaders.shadowPass());
            q.type().setupRenderState();
            RenderSystem.setShaderTexture(BonePaletteTexture.PALETTE_UNIT, palette);
            q.tables().bind();

            if (shader.MODEL_VIEW_MATRIX != null) shader.MODEL_VIEW_MATRIX.set(q.modelView());
            if (shader.PROJECTION_MATRIX != null) shader.PROJECTION_MATRIX.set(RenderSystem.getProjectionMatrix());
            shader.safeGetUniform("NormalMat").set(q.rootNormal());
            shader.safeGetUniform("VertexColor").set(q.red(), q.green(), q.blue(), q.alpha());
            shader.safeGetUniform("LightUV").set(q.light() & 0xFFFF, q.light() >> 16 & 0xFFFF);
            shader.safeGetUniform("OverlayUV").set(q.overlay() & 0xFFFF, q.overlay() >> 16 & 0xFFFF);
            shader.safeGetUniform("Layer").set(q.layer());
            shader.safeGetUniform("ProfileRow").set(q.profileRow());

            VertexBuffer.unbind();
            if (vao == 0) {
                vao = GL30.glGenVertexArrays();
            }
            GL30.glBindVertexArray(vao);
            // One draw per non-empty range; the shader turns each vertex id into its cube corner.
            for (int r = 0; r < 4; r++) {
                int cubes = model.rangeCount(r);
                if (cubes == 0) {
                    continue;
                }
                shader.safeGetUniform("Range").set(r);
                shader.safeGetUniform("CubeBase").set(model.rangeStart(r));
                shader.apply();
                GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, cubes * ModelTables.triangleVertices(r));
            }
            shader.clear();
            VertexBuffer.unbind();
            ModelTables.release();
            RenderSystem.setShaderTexture(BonePaletteTexture.PALETTE_UNIT, 0);
            q.type().clearRenderState();
        } finally {
            CLOCK_DRAW.end(t0);
        }
    }
}

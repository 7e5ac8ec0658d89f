/*
 * Skins one model's cubes on the GPU and draws the result with the body's render type. compile
 * builds a vertex-only program whose outputs are captured by transform feedback, and draw and
 * readBack return early while it is not built. Each ModelTables instance gets one cached Output
 * buffer. draw packs the frame's bone rows and either records the draw for flushDeferred or calls
 * drawNow. skin fills the Output with points under rasterizer discard, and drawNow or readBack
 * then uses those captured vertices. All state is static, including the program, the uniform
 * locations, the empty VAO, the output cache and the deferred list.
 */
package net.lannefen.liberanimalium.render.gpu;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.lannefen.liberanimalium.anim.core.model.Model;
import net.lannefen.liberanimalium.compat.Meshes;
import net.lannefen.liberanimalium.mixin.VertexBufferAccessor;
import net.lannefen.liberanimalium.platform.Logs;
import net.lannefen.liberanimalium.render.BonePalettes;
import net.lannefen.liberanimalium.util.PerfClock;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceProvider;

import org.joml.Matrix3f;
import org.joml.Matrix3fc;
import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL42;
import org.slf4j.Logger;

/**
 * The per-cube draw: one entity's {@link ModelTables} flattened to quads, skinned on the GPU by
 * {@code fauna_cubes_feedback.vsh}, captured through transform feedback into a {@link VertexBuffer},
 * then drawn with the body's own {@link RenderType}.
 *
 * <p>The cubes are skinned in four ranges, one draw per non-empty range.
 */
public final class ModelFeedback {
    private ModelFeedback() {}

    private static final Logger LOGGER = Logs.get();

    /**
     * Timers for the two halves of a draw: CLOCK_SKIN covers the capture pass and CLOCK_DRAW
     * covers the render-type draw.
     */
    public static final PerfClock.Section CLOCK_SKIN = PerfClock.client("gpu.models.feedback.skin");
    public static final PerfClock.Section CLOCK_DRAW = PerfClock.client("gpu.models.feedback.draw");

    /**
     * GL program name; 0 means not built, and available, draw and readBack all test for that.
     */
    private static int program;
    /** Why the program is not built, when it is not. */
    private static String failure;

    /**
     * Uniform locations, looked up again after each successful link and only meaningful while
     * program is non-zero.
     */
    private static int uRootPose;
    private static int uRootNormal;
    private static int uVertexColor;
    private static int uLightUV;
    private static int uOverlayUV;
    private static int uEntityInfo;
    private static int uProfileRow;
    private static int uRange;
    private static int uCubeBase;

    /**
     * Vertex array object bound during the capture draws; it is created lazily in skin and release
     * never deletes it.
     */
    private static int vao;

    /** Builds the feedback program, releasing the previous one and every output first. */
    public static void compile(ResourceProvider provider) {
        // Releasing first means a failed rebuild leaves program at 0, so available() turns false
        // instead of keeping the old program.
        release();
        failure = null;
        try {
            String source = read(
                    provider,
                    ResourceLocation.fromNamespaceAndPath("faunaengine", "shaders/core/fauna_cubes_feedback.vsh"));
            int shader = GL20.glCreateShader(GL20.GL_VERTEX_SHADER);
            GL20.glShaderSource(shader, source);
            GL20.glCompileShader(shader);
            if (GL20.glGetShaderi(shader, GL20.GL_COMPILE_STATUS) == GL11.GL_FALSE) {
                String log = GL20.glGetShaderInfoLog(shader, 4096);
                GL20.glDeleteShader(shader);
                throw new IllegalStateException("fauna_cubes_feedback.vsh did not compile: " + log);
            }
            int prog = GL20.glCreateProgram();
            GL20.glAttachShader(prog, shader);
            // The captured varyings are interleaved in the order of IrisEntityFormat.VARYINGS, which
            // the output buffers' FORMAT has to match.
            GL30.glTransformFeedbackVaryings(prog, IrisEntityFormat.VARYINGS, GL30.GL_INTERLEAVED_ATTRIBS);
            // glTransformFeedbackVaryings only takes effect at link time, so the link has to
            // follow it.
            GL20.glLinkProgram(prog);
            // Deleting the attached shader only flags it; GL frees it once the program is deleted.
            GL20.glDeleteShader(shader);
            if (GL20.glGetProgrami(prog, GL20.GL_LINK_STATUS) == GL11.GL_FALSE) {
                String log = GL20.glGetProgramInfoLog(prog, 4096);
                GL20.glDeleteProgram(prog);
                throw new IllegalStateException("the model feedback program did not link: " + log);
            }
            // Assigned only after a successful link, so a program that failed to link never makes
            // available() true.
            program = prog;
            uRootPose = GL20.glGetUniformLocation(prog, "RootPose");
            uRootNormal = GL20.glGetUniformLocation(prog, "RootNormal");
            uVertexColor = GL20.glGetUniformLocation(prog, "VertexColor");
            uLightUV = GL20.glGetUniformLocation(prog, "LightUV");
            uOverlayUV = GL20.glGetUniformLocation(prog, "OverlayUV");
            uEntityInfo = GL20.glGetUniformLocation(prog, "EntityInfo");
            uProfileRow = GL20.glGetUniformLocation(prog, "ProfileRow");
            uRange = GL20.glGetUniformLocation(prog, "Range");
            uCubeBase = GL20.glGetUniformLocation(prog, "CubeBase");
            // Fixed sampler units: the bone palette is bound on unit 3 in skin, the tables on 4 to 7.
            int previous = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
            // glUniform1i writes to the bound program, so the caller's program is saved and
            // restored around the sampler setup.
            GL20.glUseProgram(prog);
            GL20.glUniform1i(GL20.glGetUniformLocation(prog, "Sampler3"), 3);
            GL20.glUniform1i(GL20.glGetUniformLocation(prog, "CornerTable"), 4);
            GL20.glUniform1i(GL20.glGetUniformLocation(prog, "CubeTable"), 5);
            GL20.glUniform1i(GL20.glGetUniformLocation(prog, "FaceTable"), 6);
            GL20.glUniform1i(GL20.glGetUniformLocation(prog, "ProfileTable"), 7);
            GL20.glUseProgram(previous);
        } catch (Exception e) {
            // String.valueOf turns a null message into the text "null", keeping failure non-null
            // so unavailableBecause still reports a failure.
            failure = String.valueOf(e.getMessage());
            program = 0;
            LOGGER.error(
                    "The compiled models' feedback program would not build; those bodies are not drawn outside the herd's own draw. {}",
                    failure);
        }
    }

    private static String read(ResourceProvider provider, ResourceLocation location) throws Exception {
        Optional<Resource> resource = provider.getResource(location);
        if (resource.isEmpty()) {
            throw new IllegalStateException(location + " is missing");
        }
        // The stream is closed even when reading throws.
        try (InputStream in = resource.get().open()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Why the program is not built, or {@code null} when it is. */
    public static String unavailableBecause() {
        // A recorded failure takes precedence, so a failed build is never reported as merely not
        // built yet.
        if (failure != null) {
            return "model feedback program: " + failure;
        }
        if (program == 0) {
            return "model feedback program not built yet";
        }
        return null;
    }

    public static boolean available() {
        return program != 0;
    }

    /**
     * Keyed by ModelTables identity, not equals, so each tables instance owns one buffer until
     * releaseOutputs or release clears the map.
     */
    private static final Map<ModelTables, Output> OUTPUTS = new IdentityHashMap<>();

    /** One model's captured quads and the vanilla buffer that draws them. Sized once per model. */
    private static final class Output implements AutoCloseable {
        final VertexBuffer buffer;
        /**
         * Raw GL buffer name behind the VertexBuffer; skin binds it as the feedback target and
         * readBack reads from it.
         */
        final int vbo;
        /**
         * quadVertexCount of the tables, used for sizing and for the readBack loop.
         */
        final int vertices;

        Output(VertexBuffer buffer, int vbo, int vertices) {
            this.buffer = buffer;
            this.vbo = vbo;
            this.vertices = vertices;
        }

        @Override
        public void close() {
            // Only the VertexBuffer is closed; vbo is that buffer's own name, so nothing else is
            // deleted.
            buffer.close();
        }
    }

    private static Output outputFor(ModelTables tables) {
        Output out = OUTPUTS.get(tables);
        if (out != null) {
            return out;
        }
        // On the first request, a placeholder array of quadVertexCount vertices is built in FORMAT
        // by stepping through one element per varying for each vertex. Uploading it gives the
        // VertexBuffer storage and a QUADS setup for that many vertices, and skin then overwrites
        // the contents through transform feedback.
        int vertices = tables.quadVertexCount();
        Meshes.Vertices zeros = new Meshes.Vertices(IrisEntityFormat.FORMAT, vertices);
        for (int v = 0; v < vertices; v++) {
            for (int e = 0; e < IrisEntityFormat.VARYINGS.length; e++) {
                zeros.nextElement();
            }
            zeros.nextVertex();
        }
        VertexBuffer buffer = new VertexBuffer(VertexBuffer.Usage.DYNAMIC);
        // The buffer must be bound while Meshes.upload fills it, and it is unbound afterwards.
        buffer.bind();
        Meshes.upload(buffer, VertexFormat.Mode.QUADS, zeros);
        VertexBuffer.unbind();
        // The accessor exposes the VBO name that VertexBuffer keeps private.
        out = new Output(buffer, ((VertexBufferAccessor) buffer).liberanimalium$vertexBufferId(), vertices);
        OUTPUTS.put(tables, out);
        return out;
    }

    /** Close every output. */
    public static void releaseOutputs() {
        for (Output out : OUTPUTS.values()) {
            out.close();
        }
        OUTPUTS.clear();
    }

    /** Closes the outputs and the program. */
    static void drop() {
        release();
    }

    private static void release() {
        releaseOutputs();
        if (program != 0) {
            GL20.glDeleteProgram(program);
            program = 0;
        }
    }

    /**
     * Scratch arrays reused by each skin call to pass the root matrices to glUniformMatrix.
     */
    private static final float[] MAT4 = new float[16];
    private static final float[] MAT3 = new float[9];

    /**
     * Skins and draws one model, or records the draw for {@link #flushDeferred} when a species batch
     * is open, no shader pack is active and the caller allows deferring. Returns {@code false} only
     * when the program is not built.
     */
    public static boolean draw(
            ModelTables tables,
            RenderType type,
            Matrix4fc rootPose,
            Matrix3fc rootNormal,
            BonePalettes.Frame frame,
            boolean[] draw,
            boolean[] helperDraw,
            float[] heights,
            int packedLight,
            int packedOverlay,
            float red,
            float green,
            float blue,
            float alpha,
            boolean mayDefer) {
        // When the program is missing, nothing is packed or recorded.
        if (program == 0) {
            return false;
        }
        int count = ModelBatches.instanceRows(frame, tables.model());
        // Each instance row takes 32 floats, so count rows need count * 32 floats. The array is
        // fresh on every call, which lets a deferred record keep it.
        float[] packed = new float[count * 32];
        ModelBatches.pack(frame, draw, helperDraw, heights, tables.model(), packed, 0);
        // The profile rows follow the bone and helper rows.
        int profileRow = frame.pose().length + frame.helpers().length;
        // Deferring needs all three conditions: the caller allows it, a species batch is open, and
        // no shader pack is active. Otherwise the model is skinned and drawn immediately.
        if (mayDefer && SpeciesBatches.deferring() && !FaunaShaders.packActive()) {
            // The matrices are copied because the caller's matrices and the modelview can change
            // before flushDeferred replays this draw.
            DEFERRED.add(new Deferred(
                    tables,
                    type,
                    new Matrix4f(rootPose),
                    new Matrix3f(rootNormal),
                    new Matrix4f(RenderSystem.getModelViewMatrix()),
                    packed,
                    count,
                    profileRow,
                    packedLight,
                    packedOverlay,
                    red,
                    green,
                    blue,
                    alpha));
            // Recording and drawing both report success.
            return true;
        }
        drawNow(
                tables,
                type,
                rootPose,
                rootNormal,
                RenderSystem.getModelViewMatrix(),
                packed,
                count,
                profileRow,
                packedLight,
                packedOverlay,
                red,
                green,
                blue,
                alpha);
        return true;
    }

    /**
     * A deferred draw is stamped with the modelview it was recorded under, so the flush replays it
     * under that transform rather than whatever the stack holds then.
     */
    private record Deferred(
            ModelTables tables,
            RenderType type,
            Matrix4fc rootPose,
            Matrix3fc rootNormal,
            Matrix4fc modelView,
            float[] rows,
            int count,
            int profileRow,
            int light,
            int overlay,
            float red,
            float green,
            float blue,
            float alpha) {}

    /**
     * Filled by draw while a batch defers, and emptied by flushDeferred or discardDeferred.
     */
    private static final List<Deferred> DEFERRED = new ArrayList<>();

    /** One skin and one draw per recorded draw, each under its own recorded matrices. */
    static void flushDeferred() {
        // Replays run in recording order, each with its own skin pass into its model's shared
        // Output before its draw.
        for (Deferred d : DEFERRED) {
            drawNow(
                    d.tables(),
                    d.type(),
                    d.rootPose(),
                    d.rootNormal(),
                    d.modelView(),
                    d.rows(),
                    d.count(),
                    d.profileRow(),
                    d.light(),
                    d.overlay(),
                    d.red(),
                    d.green(),
                    d.blue(),
                    d.alpha());
        }
        // Cleared only after every replay, so each recorded draw runs exactly once per flush.
        DEFERRED.clear();
    }

    /** Drops the recorded draws without drawing them. */
    static void discardDeferred() {
        DEFERRED.clear();
    }

    private static void drawNow(
            ModelTables tables,
            RenderType type,
            Matrix4fc rootPose,
            Matrix3fc rootNormal,
            Matrix4fc modelView,
            float[] packed,
            int count,
            int profileRow,
            int packedLight,
            int packedOverlay,
            float red,
            float green,
            float blue,
            float alpha) {
        Output out =
                skin(tables, rootPose, rootNormal, packed, count, profileRow, packedLight, packedOverlay, red, green, blue, alpha);
        // Tells RenderPasses a draw happened, passing whether the shadow pass is current.
        RenderPasses.drew(FaunaShaders.shadowPass());
        long t1 = CLOCK_DRAW.start();
        try {
            // setupRenderState runs before the draw because drawWithShader uses whatever shader
            // RenderSystem holds at that moment.
            type.setupRenderState();
            out.buffer.bind();
            // The stored modelview is a read-only Matrix4fc, so a mutable copy is handed to
            // drawWithShader.
            out.buffer.drawWithShader(new Matrix4f(modelView), RenderSystem.getProjectionMatrix(), RenderSystem.getShader());
            VertexBuffer.unbind();
            type.clearRenderState();
        } finally {
            // The draw timer stops even if the draw throws.
            CLOCK_DRAW.end(t1);
        }
    }

    /**
     * Runs {@link #skin} and reads the captured vertices back. Returns their positions, three floats
     * per vertex, or null when the program is not built.
     */
    static float[] readBack(
            ModelTables tables,
            Matrix4fc rootPose,
            Matrix3fc rootNormal,
            BonePalettes.Frame frame,
            boolean[] draw,
            boolean[] helperDraw,
            float[] heights) {
        if (program == 0) {
            return null;
        }
        int count = ModelBatches.instanceRows(frame, tables.model());
        float[] packed = new float[count * 32];
        ModelBatches.pack(frame, draw, helperDraw, heights, tables.model(), packed, 0);
        // Only positions are read back, so white colour and zero light and overlay are passed.
        Output out = skin(tables, rootPose, rootNormal, packed, count, frame.pose().length + frame.helpers().length, 0, 0, 1f, 1f, 1f, 1f);
        // 100 bytes per captured vertex, the position first.
        ByteBuffer bytes = ByteBuffer.allocateDirect(out.vertices * 100).order(ByteOrder.nativeOrder());
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, out.vbo);
        // Reads the whole buffer of out.vertices * 100 bytes.
        GL15.glGetBufferSubData(GL15.GL_ARRAY_BUFFER, 0, bytes);
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, 0);
        float[] positions = new float[out.vertices * 3];
        // For example, vertex 2 starts at byte 200, with x, y and z at bytes 200, 204 and 208.
        for (int v = 0; v < out.vertices; v++) {
            int at = v * 100;
            positions[v * 3] = bytes.getFloat(at);
            positions[v * 3 + 1] = bytes.getFloat(at + 4);
            positions[v * 3 + 2] = bytes.getFloat(at + 8);
        }
        return positions;
    }

    /** Runs the skinning pass; the caller draws from the returned buffer. */
    private static Output skin(
            ModelTables tables,
            Matrix4fc rootPose,
            Matrix3fc rootNormal,
            float[] packed,
            int count,
            int profileRow,
            int packedLight,
            int packedOverlay,
            float red,
            float green,
            float blue,
            float alpha) {
        // The first skin of a tables instance allocates its Output; later calls reuse and
        // overwrite it.
        Output out = outputFor(tables);
        Model model = tables.model();
        long t0 = CLOCK_SKIN.start();
        try {
            // Uploads the packed rows as a texture and returns its name, which is bound to unit 3
            // below.
            int palette = BonePaletteTexture.uploadRows(packed, count);
            // Returns the previously bound program, which releaseProgram restores at the end.
            int previousProgram = SkinnedFeedback.useProgram(program);

            rootPose.get(MAT4);
            GL20.glUniformMatrix4fv(uRootPose, false, MAT4);
            rootNormal.get(MAT3);
            GL20.glUniformMatrix3fv(uRootNormal, false, MAT3);
            GL20.glUniform4f(uVertexColor, red, green, blue, alpha);
            // Packed light and overlay split into their low and high 16 bits.
            GL20.glUniform2i(uLightUV, packedLight & 0xFFFF, (packedLight >> 16) & 0xFFFF);
            GL20.glUniform2i(uOverlayUV, packedOverlay & 0xFFFF, (packedOverlay >> 16) & 0xFFFF);
            GL20.glUniform3i(
                    uEntityInfo,
                    SkinnedFeedback.Iris.entity(),
                    SkinnedFeedback.Iris.blockEntity(),
                    SkinnedFeedback.Iris.item());
            GL20.glUniform1i(uProfileRow, profileRow);

            // The active texture unit is switched to 3 only to bind the palette, then restored so
            // later texture calls hit the unit they expect.
            int previousUnit = GlStateManager._getActiveTexture();
            GlStateManager._activeTexture(GL13.GL_TEXTURE3);
            GlStateManager._bindTexture(palette);
            GlStateManager._activeTexture(previousUnit);
            // Binds the tables' own samplers for the capture pass; ModelTables.release undoes it
            // below.
            tables.bind();

            if (vao == 0) {
                vao = GL30.glGenVertexArrays();
            }
            GL30.glBindVertexArray(vao);
            // With rasterization off, the point draws produce no fragments and only their captured
            // varyings matter.
            GL11.glEnable(GL30.GL_RASTERIZER_DISCARD);
            GL30.glBindBufferBase(GL30.GL_TRANSFORM_FEEDBACK_BUFFER, 0, out.vbo);
            // The capture primitive matches the GL_POINTS draws, so each shader invocation writes
            // exactly one vertex into the buffer.
            GL30.glBeginTransformFeedback(GL11.GL_POINTS);
            // Within one begin/end pair, each range's output is appended after the previous
            // range's, so the buffer holds ranges 0 to 3 back to back. Empty ranges contribute
            // nothing.
            for (int r = 0; r < 4; r++) {
                int cubes = model.rangeCount(r);
                if (cubes == 0) {
                    continue;
                }
                GL20.glUniform1i(uRange, r);
                GL20.glUniform1i(uCubeBase, model.rangeStart(r));
                // For example, 10 cubes at 24 quad vertices per cube gives 240 points. CubeBase
                // and Range tell the shader which cubes these points belong to.
                GL11.glDrawArrays(GL11.GL_POINTS, 0, cubes * ModelTables.quadVertices(r));
            }
            GL30.glEndTransformFeedback();
            // The captured buffer is read next as vertex data.
            if (FaunaShaders.hasFeedbackBarrier()) {
                GL42.glMemoryBarrier(GL42.GL_TRANSFORM_FEEDBACK_BARRIER_BIT | GL42.GL_VERTEX_ATTRIB_ARRAY_BARRIER_BIT);
            }

            // State is undone in reverse order so the following vanilla draw sees rasterization on
            // and no feedback target bound.
            GL30.glBindBufferBase(GL30.GL_TRANSFORM_FEEDBACK_BUFFER, 0, 0);
            GL11.glDisable(GL30.GL_RASTERIZER_DISCARD);
            VertexBuffer.unbind();
            ModelTables.release();
            SkinnedFeedback.releaseProgram(previousProgram);
        } finally {
            CLOCK_SKIN.end(t0);
        }
        return out;
    }
}

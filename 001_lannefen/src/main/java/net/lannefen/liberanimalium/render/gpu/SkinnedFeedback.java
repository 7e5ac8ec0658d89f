package net.lannefen.liberanimalium.render.gpu;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.InputStream;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.nio.charset.StandardCharsets;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.lannefen.liberanimalium.compat.Meshes;
import net.lannefen.liberanimalium.mixin.ShaderInstanceAccessor;
import net.lannefen.liberanimalium.mixin.VertexBufferAccessor;
import net.lannefen.liberanimalium.platform.Logs;
import net.lannefen.liberanimalium.util.PerfClock;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceProvider;

import org.joml.Matrix3fc;
import org.joml.Matrix4fc;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL42;
import org.slf4j.Logger;

/**
 * Skins a mesh in a vertex shader, captures the result with transform feedback
 * into a buffer in Iris's entity vertex format, and then draws that buffer with
 * the render type's current shader.
 *
 * @see SkinnedRenderer
 * @see IrisEntityFormat
 */
public final class SkinnedFeedback {

    private SkinnedFeedback() {}

    private static final Logger LOGGER = Logs.get();

    /** Running the feedback work. */
    public static final PerfClock.Section CLOCK_SKIN  = PerfClock.client("gpu.feedback.skin");
    /** Drawing the captured output with the render type's shader. */
    public static final PerfClock.Section CLOCK_DRAW  = PerfClock.client("gpu.feedback.draw");

    private static int program;
    /** Why the program failed to build; {@code null} unless the last build failed. */
    private static String failure;

    private static int uRootPose;
    private static int uRootNormal;
    private static int uVertexColor;
    private static int uLightUV;
    private static int uOverlayUV;
    private static int uEntityInfo;
    private static int uSampler3;

    /**
     * Build the feedback program on the render thread, releasing any previous one.
     *
     * <p>A shader failure here is logged and recorded rather than thrown.</p>
     */
    public static void compile(ResourceProvider provider) {
        // Releasing first means a rebuild also drops the old program and every output buffer.
        release();
        // Clearing this lets a successful rebuild forget an earlier failure.
        failure = null;
        try {
            String source = read(provider, ResourceLocation.fromNamespaceAndPath(
                "faunaengine", "shaders/core/fauna_feedback.vsh"));

            int shader = GL20.glCreateShader(GL20.GL_VERTEX_SHADER);
            GL20.glShaderSource(shader, source);
            GL20.glCompileShader(shader);
            if (GL20.glGetShaderi(shader, GL20.GL_COMPILE_STATUS) == GL11.GL_FALSE) {
                // The log is cut at 4096 characters.
                String log = GL20.glGetShaderInfoLog(shader, 4096);
                GL20.glDeleteShader(shader);
                throw new IllegalStateException("fauna_feedback.vsh did not compile: " + log);
            }

            int prog = GL20.glCreateProgram();
            GL20.glAttachShader(prog, shader);

            // Bind attribute locations in the input format's element order before linking.
            List<String> names = SkinnedFormat.FORMAT.getElementAttributeNames();
            // Locations must be bound before linking to take effect. Location i is element i of
            // SkinnedFormat, so the mesh buffer's attributes feed the right inputs.
            for (int i = 0; i < names.size(); i++)
                GL20.glBindAttribLocation(prog, i, names.get(i));

            // Interleaved capture: every varying goes into the one output buffer.
            GL30.glTransformFeedbackVaryings(prog, IrisEntityFormat.VARYINGS,
                GL30.GL_INTERLEAVED_ATTRIBS);

            // Varyings take effect only at link, which is why they are set above. Their order
            // fixes the captured interleaved layout, which must equal IrisEntityFormat.FORMAT, the
            // format the output is drawn with.
            GL20.glLinkProgram(prog);
            // The shader is only flagged for deletion and stays alive while it is attached to the
            // program.
            GL20.glDeleteShader(shader);
            if (GL20.glGetProgrami(prog, GL20.GL_LINK_STATUS) == GL11.GL_FALSE) {
                String log = GL20.glGetProgramInfoLog(prog, 4096);
                GL20.glDeleteProgram(prog);
                throw new IllegalStateException("the feedback program did not link: " + log);
            }

            // The program is assigned only after a clean link, so a failed build never leaves a
            // half-made program.
            program = prog;
            // A name the program lacks gives -1, and glUniform on -1 does nothing.
            uRootPose   = GL20.glGetUniformLocation(program, "RootPose");
            uRootNormal = GL20.glGetUniformLocation(program, "RootNormal");
            uVertexColor = GL20.glGetUniformLocation(program, "VertexColor");
            uLightUV    = GL20.glGetUniformLocation(program, "LightUV");
            uOverlayUV  = GL20.glGetUniformLocation(program, "OverlayUV");
            uEntityInfo = GL20.glGetUniformLocation(program, "EntityInfo");
            uSampler3   = GL20.glGetUniformLocation(program, "Sampler3");
        } catch (Exception e) {
            // valueOf keeps failure non-null even for an exception without a message, since null
            // here means success.
            failure = String.valueOf(e.getMessage());
            program = 0;
            LOGGER.error("The feedback skinning program would not build; bodies draw "
                + "on the CPU path under a shader pack. {}", failure);
        }
    }

    private static String read(ResourceProvider provider, ResourceLocation location)
            throws Exception {
        Optional<Resource> resource = provider.getResource(location);
        if (resource.isEmpty()) throw new IllegalStateException(location + " is missing");
        try (InputStream in = resource.get().open()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Whether the feedback path may run: the program is built and Iris is present
     * in the shape this build expects.
     *
     * @return a reason it may not run, or {@code null} if it may
     */
    public static String unavailableBecause() {
        // failure is checked first so that a failed build reports its cause rather than "not built
        // yet".
        if (failure != null) return "feedback program: " + failure;
        if (program == 0)    return "feedback program not built yet";
        // The first call runs the one-time reflective lookup.
        String iris = Iris.problem();
        if (iris != null)    return iris;
        return null;
    }

    public static boolean available() { return unavailableBecause() == null; }

    /** The captured output buffer per mesh, created on first draw and reused. */
    private static final Map<SkinnedMesh, Output> OUTPUTS = new IdentityHashMap<>();

    private static final class Output implements AutoCloseable {
        final VertexBuffer buffer;
        final int vbo;
        final int vertices;
        Output(VertexBuffer buffer, int vbo, int vertices) {
            this.buffer = buffer; this.vbo = vbo; this.vertices = vertices;
        }
        @Override public void close() { buffer.close(); }
    }

    private static Output outputFor(SkinnedMesh mesh) {
        Output out = OUTPUTS.get(mesh);
        if (out != null) return out;

        // Size the output with zeroed entity-format vertices; the feedback pass
        // overwrites them.
        int vertices = mesh.quads() * 4;
        Meshes.Vertices zeros = new Meshes.Vertices(IrisEntityFormat.FORMAT, vertices);
        for (int v = 0; v < vertices; v++) {
            // One element per varying means each zero vertex fills the whole entity format.
            for (int e = 0; e < IrisEntityFormat.VARYINGS.length; e++) zeros.nextElement();
            zeros.nextVertex();
        }

        // DYNAMIC, since transform feedback rewrites the buffer on every draw.
        VertexBuffer buffer = new VertexBuffer(VertexBuffer.Usage.DYNAMIC);
        buffer.bind();
        Meshes.upload(buffer, VertexFormat.Mode.QUADS, zeros);
        VertexBuffer.unbind();

        // glBindBufferBase needs the raw GL buffer name.
        out = new Output(buffer, ((VertexBufferAccessor) buffer).liberanimalium$vertexBufferId(), vertices);
        OUTPUTS.put(mesh, out);
        return out;
    }

    /** Free every output buffer. */
    public static void releaseOutputs() {
        for (Output out : OUTPUTS.values()) out.close();
        OUTPUTS.clear();
    }

    /** Free the program and every output. */
    static void drop() { release(); }

    private static void release() {
        releaseOutputs();
        if (program != 0) { GL20.glDeleteProgram(program); program = 0; }
    }

    /**
     * These are shared scratch arrays, so draw is not reentrant and must stay on one thread.
     */
    private static final float[] MAT4 = new float[16];
    private static final float[] MAT3 = new float[9];

    /**
     * Skin {@code mesh} through the feedback program, capture the result, and draw
     * it with {@code type}'s render state and current shader.
     *
     * @return {@code false} if there is no program to run
     */
    public static boolean draw(SkinnedMesh mesh, RenderType type, PoseStack root,
                               int palette, int packedLight, int packedOverlay,
                               float red, float green, float blue, float alpha) {
        return draw(mesh, type, root.last().pose(), root.last().normal(), palette,
            packedLight, packedOverlay, red, green, blue, alpha);
    }

    /**
     * {@link #draw(SkinnedMesh, RenderType, PoseStack, int, int, int, float, float,
     * float, float)} with the root matrices given directly.
     *
     * @param rootPose   the root pose matrix
     * @param rootNormal its normal matrix
     */
    public static boolean draw(SkinnedMesh mesh, RenderType type,
                               Matrix4fc rootPose, Matrix3fc rootNormal, int palette,
                               int packedLight, int packedOverlay,
                               float red, float green, float blue, float alpha) {
        // This returns before touching any GL state, so the caller can fall back.
        if (program == 0) return false;

        Output out = outputFor(mesh);

        // --- stage 1: run the skinning stage, capture its output -------------------
        long t0 = CLOCK_SKIN.start();
        try {
            int previousProgram = useProgram(program);

            rootPose.get(MAT4);
            GL20.glUniformMatrix4fv(uRootPose, false, MAT4);
            rootNormal.get(MAT3);
            GL20.glUniformMatrix3fv(uRootNormal, false, MAT3);
            GL20.glUniform4f(uVertexColor, red, green, blue, alpha);
            // The low 16 bits go first, then the high: 0x00F000F0 gives (240, 240). The mask makes
            // the signed shift harmless.
            GL20.glUniform2i(uLightUV, packedLight & 0xFFFF, (packedLight >> 16) & 0xFFFF);
            GL20.glUniform2i(uOverlayUV, packedOverlay & 0xFFFF, (packedOverlay >> 16) & 0xFFFF);

            // Iris's current entity, block entity and item ids.
            GL20.glUniform3i(uEntityInfo, Iris.entity(), Iris.blockEntity(), Iris.item());

            // The palette texture, on unit 3.
            GL20.glUniform1i(uSampler3, 3);
            // The palette is bound through GlStateManager so its cached bindings stay correct, and
            // the active unit is restored afterwards.
            int previousUnit = GlStateManager._getActiveTexture();
            GlStateManager._activeTexture(GL13.GL_TEXTURE3);
            GlStateManager._bindTexture(palette);
            GlStateManager._activeTexture(previousUnit);

            // The mesh's vertices feed the attribute locations bound at compile.
            mesh.buffer().bind();

            // Nothing is rasterized because this pass only captures output. Discard must be
            // disabled again before any real draw.
            GL11.glEnable(GL30.GL_RASTERIZER_DISCARD);
            GL30.glBindBufferBase(GL30.GL_TRANSFORM_FEEDBACK_BUFFER, 0, out.vbo);
            // The point mode must match the draw mode. Each input vertex becomes one output
            // vertex, in order, so output i is input i.
            GL30.glBeginTransformFeedback(GL11.GL_POINTS);
            // This draws out.vertices, so the mesh buffer must hold at least quads × 4 vertices.
            GL11.glDrawArrays(GL11.GL_POINTS, 0, out.vertices);
            GL30.glEndTransformFeedback();

            // The captured writes must land before the buffer is read as vertices.
            if (FaunaShaders.hasFeedbackBarrier()) {
                GL42.glMemoryBarrier(GL42.GL_VERTEX_ATTRIB_ARRAY_BARRIER_BIT | GL42.GL_TRANSFORM_FEEDBACK_BARRIER_BIT);
            }

            // The feedback buffer is unbound before it is read as vertex data in stage 2.
            GL30.glBindBufferBase(GL30.GL_TRANSFORM_FEEDBACK_BUFFER, 0, 0);
            GL11.glDisable(GL30.GL_RASTERIZER_DISCARD);

            VertexBuffer.unbind();
            // This restores the caller's program and makes the game rebind its own.
            releaseProgram(previousProgram);
        } finally {
            CLOCK_SKIN.end(t0);
        }

        // --- stage 2: draw with the render type's shader ---------------------------
        long t1 = CLOCK_DRAW.start();
        try {
            // This sets the render type's shader, which getShader() then returns.
            type.setupRenderState();

            out.buffer.bind();
            out.buffer.drawWithShader(RenderSystem.getModelViewMatrix(),
                RenderSystem.getProjectionMatrix(), RenderSystem.getShader());
            VertexBuffer.unbind();
            type.clearRenderState();
        } finally {
            CLOCK_DRAW.end(t1);
        }
        return true;
    }

    /**
     * Bind {@code program} and return the program bound before it. The previous
     * binding is queried from GL only while a shader pack is active; otherwise it
     * is {@code 0}.
     */
    static int useProgram(int program) {
        // Without a pack the GL query is skipped and 0 is restored instead. The cleared program
        // cache makes the game bind its shader again anyway.
        int previous = FaunaShaders.packActive() ? GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM) : 0;
        GL20.glUseProgram(program);
        return previous;
    }

    /**
     * Restore {@code previous} and clear the cached last program id, so the next
     * shader the game applies is bound again.
     */
    static void releaseProgram(int previous) {
        GL20.glUseProgram(previous);
        // -1 matches no program, so the next shader apply rebinds.
        ShaderInstanceAccessor.liberanimalium$setLastProgramId(-1);
    }

    /**
     * The entity, block-entity and item ids Iris captures, read by reflection.
     *
     * <p>Resolved by name, once, and cached. Without Iris the handles stay
     * {@code null} and every read is {@code 0}.</p>
     */
    static final class Iris {

        /** {@code true} once {@link #look()} has run, successfully or not. */
        private static boolean looked;
        /**
         * null means Iris matched.
         */
        private static String problem;

        private static MethodHandle entity, blockEntity, item;
        /** The {@code CapturedRenderingState} singleton. */
        private static Object state;

        private static void look() {
            if (looked) return;
            // This is set before trying, so a failed lookup is not retried every frame.
            looked = true;
            try {
                Class<?> formats = Class.forName("net.irisshaders.iris.vertices.IrisVertexFormats");
                VertexFormat theirs = (VertexFormat) formats.getField("ENTITY").get(null);
                List<String> names = theirs.getElementAttributeNames();
                // The output is drawn as IrisEntityFormat, so Iris's entity element names must
                // match it exactly and in order.
                if (!names.equals(IrisEntityFormat.IRIS_ENTITY_NAMES)) {
                    problem = "Iris's entity vertex is " + names + ", not the one this build twins";
                    return;
                }

                Class<?> captured = Class.forName("net.irisshaders.iris.uniforms.CapturedRenderingState");
                state = captured.getField("INSTANCE").get(null);
                // publicLookup finds public members only.
                MethodHandles.Lookup lookup = MethodHandles.publicLookup();
                MethodType intOf = MethodType.methodType(int.class);
                entity      = lookup.findVirtual(captured, "getCurrentRenderedEntity", intOf);
                blockEntity = lookup.findVirtual(captured, "getCurrentRenderedBlockEntity", intOf);
                item        = lookup.findVirtual(captured, "getCurrentRenderedItem", intOf);
            } catch (Throwable t) {
                // LinkageError included: it is what a changed Iris looks like here.
                problem = "Iris/Oculus is not present or not the shape this build knows: " + t;
            }
        }

        /** Why the feedback path cannot run, or {@code null} if it can. */
        static String problem() { look(); return problem; }

        static int entity()      { return call(entity); }
        static int blockEntity() { return call(blockEntity); }
        static int item()        { return call(item); }

        private static int call(MethodHandle handle) {
            if (handle == null) return 0;
            // invoke is used rather than invokeExact because state is typed Object. Any failure
            // reads as 0.
            try { return (int) handle.invoke(state); }
            catch (Throwable t) { return 0; }
        }
    }
}

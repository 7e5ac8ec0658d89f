package net.lannefen.liberanimalium.render.gpu;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.logging.LogUtils;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.lannefen.liberanimalium.compat.Meshes;
import net.lannefen.liberanimalium.mixin.ShaderInstanceAccessor;
import net.lannefen.liberanimalium.mixin.VertexBufferAccessor;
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
import org.slf4j.Logger;

/**
 * Skins a {@link SkinnedMesh} on the GPU with transform feedback into a buffer in
 * {@link IrisEntityFormat}, then draws that buffer with the body's {@link RenderType}.
 */
public final class SkinnedFeedback {
	private SkinnedFeedback() {}

	private static final Logger LOGGER = LogUtils.getLogger();

	public static final PerfClock.Section CLOCK_SKIN = PerfClock.client("gpu.feedback.skin");
	public static final PerfClock.Section CLOCK_DRAW = PerfClock.client("gpu.feedback.draw");

	// -- the feedback program ---------------------------------------------------------------

	private static int program;
	/** Why {@link #program} could not be built, or {@code null}. */
	private static String failure;
	// Uniform locations in the feedback program.
	private static int uRootPose, uRootNormal, uVertexColor, uLightUV, uOverlayUV, uEntityInfo, uSampler3;

	/**
	 * Compiles and links the feedback vertex shader, capturing {@link IrisEntityFormat#VARYINGS}.
	 * Any earlier program and output buffers are released first. On failure the reason is kept
	 * and logged, and the program stays unbuilt.
	 */
	public static void compile(ResourceProvider provider) {
		// Deletes the old program and drops every cached output, so a recompile starts with
		// nothing left over from the last one.
		release();
		failure = null;

		try {
			String source = read(provider, ResourceLocation.fromNamespaceAndPath("liberanimalium", "shaders/core/fauna_feedback.vsh"));
			int shader = GL20.glCreateShader(GL20.GL_VERTEX_SHADER);
			GL20.glShaderSource(shader, source);
			GL20.glCompileShader(shader);
			if (GL20.glGetShaderi(shader, GL20.GL_COMPILE_STATUS) == GL11.GL_FALSE) {
				// The info log is cut off at 4096 characters.
				String log = GL20.glGetShaderInfoLog(shader, 4096);
				GL20.glDeleteShader(shader);
				throw new IllegalStateException("fauna_feedback.vsh did not compile: " + log);
			}

			int prog = GL20.glCreateProgram();
			GL20.glAttachShader(prog, shader);
			// Pin the attributes to the SkinnedFormat's own element order instead of letting
			// the driver assign them.
			java.util.List<String> names = SkinnedFormat.FORMAT.getElementAttributeNames();
			// Must come before linking, since GL applies attribute bindings at link time. Index i
			// is the element's position in SkinnedFormat.FORMAT.
			for (int i = 0; i < names.size(); i++) GL20.glBindAttribLocation(prog, i, names.get(i));
			// Also only takes effect at the next link. Interleaved capture writes every varying
			// into the one buffer bound at index 0 in draw.
			GL30.glTransformFeedbackVaryings(prog, IrisEntityFormat.VARYINGS, GL30.GL_INTERLEAVED_ATTRIBS);
			GL20.glLinkProgram(prog);
			// The shader stays attached and usable by the linked program; only the handle is
			// released here.
			GL20.glDeleteShader(shader);
			if (GL20.glGetProgrami(prog, GL20.GL_LINK_STATUS) == GL11.GL_FALSE) {
				String log = GL20.glGetProgramInfoLog(prog, 4096);
				GL20.glDeleteProgram(prog);
				throw new IllegalStateException("the feedback program did not link: " + log);
			}

			program = prog;
			// A uniform the shader lacks gets location -1, and GL ignores uniform calls made at
			// -1.
			uRootPose = GL20.glGetUniformLocation(prog, "RootPose");
			uRootNormal = GL20.glGetUniformLocation(prog, "RootNormal");
			uVertexColor = GL20.glGetUniformLocation(prog, "VertexColor");
			uLightUV = GL20.glGetUniformLocation(prog, "LightUV");
			uOverlayUV = GL20.glGetUniformLocation(prog, "OverlayUV");
			uEntityInfo = GL20.glGetUniformLocation(prog, "EntityInfo");
			uSampler3 = GL20.glGetUniformLocation(prog, "Sampler3");
		} catch (Exception e) {
			// Not fatal: the reason is kept and the program stays unbuilt.
			failure = String.valueOf(e.getMessage());
			program = 0;
			LOGGER.error("The feedback skinning program would not build; bodies draw on the CPU path under a shader pack. {}", failure);
		}
	}

	private static String read(ResourceProvider provider, ResourceLocation location) throws Exception {
		java.util.Optional<Resource> resource = provider.getResource(location);
		if (resource.isEmpty()) throw new IllegalStateException(location + " is missing");
		try (java.io.InputStream in = resource.get().open()) {
			return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
		}
	}

	/** Why feedback draws nothing right now, or {@code null} when it draws. */
	public static String unavailableBecause() {
		if (failure != null) return "feedback program: " + failure;
		if (program == 0) return "feedback program not built yet";
		String iris = Iris.problem();
		if (iris != null) return iris;
		return null;
	}

	public static boolean available() { return unavailableBecause() == null; }

	// -- per-mesh output buffers ------------------------------------------------------------

	/**
	 * One mesh's feedback output: a {@link VertexBuffer} in {@link IrisEntityFormat}, and the
	 * raw buffer id transform feedback captures into.
	 */
	private static final class Output implements AutoCloseable {
		/**
		 * close frees only the VertexBuffer; vbo is that buffer's own id, not a second buffer.
		 */
		final VertexBuffer buffer;
		final int vbo;
		final int vertices;

		Output(VertexBuffer buffer, int vbo, int vertices) {
			this.buffer = buffer;
			this.vbo = vbo;
			this.vertices = vertices;
		}

		@Override
		public void close() { buffer.close(); }
	}

	/**
	 * Keyed by identity, not equals. An entry lives until releaseOutputs or compile clears it.
	 */
	private static final Map<SkinnedMesh, Output> OUTPUTS = new IdentityHashMap<>();

	private static Output outputFor(SkinnedMesh mesh) {
		Output out = OUTPUTS.get(mesh);
		if (out != null) return out;

		// Upload zeroed vertices once so the buffer has the right size and layout;
		// transform feedback fills in the data.
		int vertices = mesh.quads() * 4;
		Meshes.Vertices zeros = new Meshes.Vertices(IrisEntityFormat.FORMAT, vertices);
		for (int v = 0; v < vertices; v++) {
			// Steps over one element per varying and leaves every value zero.
			for (int e = 0; e < IrisEntityFormat.VARYINGS.length; e++) zeros.nextElement();
			zeros.nextVertex();
		}
		VertexBuffer buffer = new VertexBuffer(VertexBuffer.Usage.DYNAMIC);
		buffer.bind();
		Meshes.upload(buffer, VertexFormat.Mode.QUADS, zeros);
		VertexBuffer.unbind();

		// The same GL buffer that drawWithShader reads, so captured vertices are drawn without a
		// copy.
		out = new Output(buffer, ((VertexBufferAccessor) buffer).liberanimalium$vertexBufferId(), vertices);
		OUTPUTS.put(mesh, out);
		return out;
	}

	/** Frees every output buffer. */
	public static void releaseOutputs() {
		for (Output out : OUTPUTS.values()) out.close();
		OUTPUTS.clear();
	}

	private static void release() {
		releaseOutputs();
		if (program != 0) {
			GL20.glDeleteProgram(program);
			program = 0;
		}
	}

	// -- drawing ----------------------------------------------------------------------------

	/** Scratch arrays for a {@code mat4} and a {@code mat3}, column-major. */
	private static final float[] MAT4 = new float[16];
	private static final float[] MAT3 = new float[9];

	/**
	 * Skins {@code mesh} on the GPU and draws the captured vertices with {@code type}.
	 *
	 * @return {@code false} when the feedback program is not built, otherwise {@code true}
	 */
	public static boolean draw(SkinnedMesh mesh, RenderType type, PoseStack root,
							   int palette, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
		return draw(mesh, type, root.last().pose(), root.last().normal(), palette, packedLight, packedOverlay, red, green, blue, alpha);
	}

	/** The underlying draw, with the root matrices given directly. */
	public static boolean draw(SkinnedMesh mesh, RenderType type, Matrix4fc rootPose, Matrix3fc rootNormal,
							   int palette, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
		// Only the program is checked here; Iris state is not.
		if (program == 0) return false;
		Output out = outputFor(mesh);

		long t0 = CLOCK_SKIN.start();
		try {
			// Switch to the feedback program, remembering the previous one.
			int previousProgram = useProgram(program);

			rootPose.get(MAT4);
			GL20.glUniformMatrix4fv(uRootPose, false, MAT4);
			rootNormal.get(MAT3);
			GL20.glUniformMatrix3fv(uRootNormal, false, MAT3);
			GL20.glUniform4f(uVertexColor, red, green, blue, alpha);
			// Packed light holds u in the low 16 bits and v in the high 16, e.g. 0x00F000F0 gives
			// (240, 240). The mask undoes sign extension from the shift.
			GL20.glUniform2i(uLightUV, packedLight & 0xFFFF, packedLight >> 16 & 0xFFFF);
			GL20.glUniform2i(uOverlayUV, packedOverlay & 0xFFFF, packedOverlay >> 16 & 0xFFFF);
			// Each value is 0 when Iris's state cannot be read.
			GL20.glUniform3i(uEntityInfo, Iris.entity(), Iris.blockEntity(), Iris.item());

			// The palette texture goes on unit 3; the active unit is restored afterwards.
			GL20.glUniform1i(uSampler3, 3);
			// GlStateManager tracks the active unit, so it is restored through the same calls.
			int previousUnit = GlStateManager._getActiveTexture();
			GlStateManager._activeTexture(GL13.GL_TEXTURE3);
			GlStateManager._bindTexture(palette);
			GlStateManager._activeTexture(previousUnit);

			mesh.buffer().bind();
			// No fragments are produced during the skinning draw; only the captured vertices
			// matter. It is disabled again before the real draw.
			GL11.glEnable(GL30.GL_RASTERIZER_DISCARD);
			GL30.glBindBufferBase(GL30.GL_TRANSFORM_FEEDBACK_BUFFER, 0, out.vbo);
			// Points in, points out: each source vertex yields one captured vertex, in order, so
			// out.vertices (quads × 4) vertices are read from the mesh buffer.
			GL30.glBeginTransformFeedback(GL11.GL_POINTS);
			GL11.glDrawArrays(GL11.GL_POINTS, 0, out.vertices);
			GL30.glEndTransformFeedback();
			// Unbound before the same buffer is used as a vertex source.
			GL30.glBindBufferBase(GL30.GL_TRANSFORM_FEEDBACK_BUFFER, 0, 0);
			GL11.glDisable(GL30.GL_RASTERIZER_DISCARD);
			VertexBuffer.unbind();

			releaseProgram(previousProgram);
		} finally {
			CLOCK_SKIN.end(t0);
		}

		long t1 = CLOCK_DRAW.start();
		try {
			// setupRenderState selects the shader that RenderSystem.getShader returns below.
			type.setupRenderState();
			out.buffer.bind();
			// Draw the captured vertices with the shader the render type set up.
			out.buffer.drawWithShader(RenderSystem.getModelViewMatrix(), RenderSystem.getProjectionMatrix(), RenderSystem.getShader());
			VertexBuffer.unbind();
			type.clearRenderState();
		} finally {
			CLOCK_DRAW.end(t1);
		}
		return true;
	}

	// -- program binding --------------------------------------------------------------------

	/**
	 * Binds {@code program} and returns the program to restore: the one bound before while a
	 * shader pack is active, otherwise 0.
	 */
	static int useProgram(int program) {
		// The current program is only queried while a pack is active. Otherwise 0 is restored,
		// leaving no program bound.
		int previous = FaunaShaders.packActive() ? GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM) : 0;
		GL20.glUseProgram(program);
		return previous;
	}

	/** Restores {@code previous} and resets the cached last program id of {@code ShaderInstance}. */
	static void releaseProgram(int previous) {
		GL20.glUseProgram(previous);
		// -1 matches no real program id, so the cached id no longer claims any program is still
		// bound.
		ShaderInstanceAccessor.liberanimalium$setLastProgramId(-1);
	}

	// -- what Iris is rendering, read defensively --------------------------------------------

	/**
	 * Iris's {@code CapturedRenderingState}, read by reflection, after checking that Iris's
	 * entity vertex format has the attribute names {@link IrisEntityFormat} expects. Any read
	 * that cannot be made yields 0.
	 */
	static final class Iris {
		private static boolean looked;
		private static String problem;
		private static MethodHandle entity, blockEntity, item;
		private static Object state;

		private static void look() {
			// Set before the lookup, so a failed lookup is never retried and its problem stays.
			if (looked) return;
			looked = true;
			try {
				Class<?> formats = Class.forName("net.irisshaders.iris.vertices.IrisVertexFormats");
				VertexFormat theirs = (VertexFormat) formats.getField("ENTITY").get(null);
				List<String> names = theirs.getElementAttributeNames();
				// Compared as ordered lists: names and order must match exactly.
				if (!names.equals(IrisEntityFormat.IRIS_ENTITY_NAMES)) {
					problem = "Iris's entity vertex is " + names + ", not the one this build twins";
					return;
				}
				Class<?> captured = Class.forName("net.irisshaders.iris.uniforms.CapturedRenderingState");
				state = captured.getField("INSTANCE").get(null);
				// publicLookup finds only public members: no-argument methods returning int.
				MethodHandles.Lookup lookup = MethodHandles.publicLookup();
				MethodType intOf = MethodType.methodType(int.class);
				entity = lookup.findVirtual(captured, "getCurrentRenderedEntity", intOf);
				blockEntity = lookup.findVirtual(captured, "getCurrentRenderedBlockEntity", intOf);
				item = lookup.findVirtual(captured, "getCurrentRenderedItem", intOf);
			} catch (Throwable t) {
				// Throwable also covers missing classes and linkage errors when Iris is absent.
				problem = "Iris/Oculus is not present or not the shape this build knows: " + t;
			}
		}

		/** Why Iris's state cannot be read, or {@code null} when it can. */
		static String problem() {
			look();
			return problem;
		}

		static int entity() { return call(entity); }
		static int blockEntity() { return call(blockEntity); }
		static int item() { return call(item); }

		private static int call(MethodHandle handle) {
			// Handles stay null until problem() has run look(), and after a failed look. Reads
			// then give 0.
			if (handle == null) return 0;
			try {
				return (int) handle.invoke(state);
			} catch (Throwable t) {
				return 0;
			}
		}
	}
}

package net.lannefen.liberanimalium.render.gpu;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL30;
import org.lwjgl.system.MemoryUtil;

/**
 * Packs skeletal bone matrices into a float texture the skinned vertex shader reads, one row per
 * bone.
 * <p>
 * Each bone occupies {@link #ROW_FLOATS} consecutive floats, {@link #ROW_TEXELS} RGBA32F texels, in
 * its row: the model matrix, then the normal matrix as three padded columns, then one zero texel.
 */
public final class BonePaletteTexture {

	/** RGBA texels in one bone's row. */
	public static final int ROW_TEXELS = 8;

	/**
	 * Floats one bone occupies: a 16-float model matrix, a 9-float normal matrix stored as three
	 * float4 columns, and four floats of zero padding.
	 */
	public static final int ROW_FLOATS = 32;

	/** GL object backing the palette, or -1 before first use. */
	private static int textureId = -1;
	/** Rows the current allocation holds; grown (reallocated) when a model out-bones it. */
	private static int allocatedRows;
	/** Direct storage the GL upload reads from. */
	private static ByteBuffer storage;
	/**
	 * Float view over storage; it is rebuilt whenever storage is reallocated, because the old view
	 * may point at a freed block.
	 */
	private static FloatBuffer floats;

	/** Texture unit the palette binds to. */
	public static final int PALETTE_UNIT = 3;

	private BonePaletteTexture() {
	}

	/**
	 * Writes each bone's model and normal matrix into row {@code i} of {@code out}, the row the
	 * per-vertex bone id reads.
	 */
	public static void pack(Matrix4f[] pose, Matrix3f[] normals, boolean[] draw, float[] out) {
		pack(pose, normals, draw, out, 0);
	}

	/**
	 * The offset-aware form: writes this batch's bones starting at row {@code firstRow}, so several
	 * models can share one palette.
	 */
	public static void pack(Matrix4f[] pose, Matrix3f[] normals, boolean[] draw, float[] out,
			int firstRow) {
		// pose.length sets the bone count, so normals, and draw when non-null, need at least that
		// many entries, and out needs (firstRow + pose.length) * ROW_FLOATS floats.
		for (int i = 0; i < pose.length; i++) {
			// Row start in floats: firstRow 2 and bone 1 give (2 + 1) * 32 = 96.
			int o = (firstRow + i) * ROW_FLOATS;
			// A bone excluded from this draw gets a degenerate matrix, collapsing any vertex
			// assigned to it so it does not reach the screen.
			if (draw != null && !draw[i]) {
				for (int k = 0; k < ROW_FLOATS; k++) {
					out[o + k] = 0f;
				}
				// Only m33 stays one, so every position maps to (0, 0, 0, 1) and the bone's
				// triangles shrink to a single point.
				out[o + 15] = 1f;
				continue;
			}
			// JOML writes the 16 floats column-major, filling o to o + 15.
			pose[i].get(out, o);

			// The normal matrix sits in three column texels, each padded to float4 so the shader
			// reassembles it with three fetches; the last texel of the row stays zero.
			Matrix3f n = normals[i];
			out[o + 16] = n.m00(); out[o + 17] = n.m01(); out[o + 18] = n.m02(); out[o + 19] = 0f;
			out[o + 20] = n.m10(); out[o + 21] = n.m11(); out[o + 22] = n.m12(); out[o + 23] = 0f;
			out[o + 24] = n.m20(); out[o + 25] = n.m21(); out[o + 26] = n.m22(); out[o + 27] = 0f;
			out[o + 28] = 0f; out[o + 29] = 0f; out[o + 30] = 0f; out[o + 31] = 0f;
		}
	}

	/**
	 * Uploads this frame's bone matrices and returns the palette texture, ready to bind.
	 * A thin wrapper over {@link #pack} + {@link #uploadRows} for the single-model path.
	 */
	public static int upload(Matrix4f[] pose, Matrix3f[] normals, boolean[] draw) {
		RenderSystem.assertOnRenderThread();

		int rows = pose.length;
		// The same scratch array is reused across calls and may be longer than needed; only the
		// first rows * ROW_FLOATS floats are packed and uploaded.
		float[] scratch = rowScratch(rows);
		pack(pose, normals, draw, scratch);
		return uploadRows(scratch, rows);
	}

	/**
	 * Uploads a pre-packed block of texels in one {@code glTexSubImage2D}.
	 * @param rows packed bone rows in the {@link #pack} layout, possibly a reused scratch buffer
	 * @param packedRows how many leading rows of {@code rows} hold bone data
	 */
	public static int uploadRows(float[] rows, int packedRows) {
		RenderSystem.assertOnRenderThread();

		ensure(packedRows);

		// Stage this frame's bones into the reused float view rather than allocating per frame.
		floats.clear();
		// ensure ran first, so floats can hold packedRows rows; rows must hold at least packedRows
		// * ROW_FLOATS floats.
		floats.put(rows, 0, packedRows * ROW_FLOATS);
		floats.flip();

		// The active unit is restored afterwards, but the palette stays bound on PALETTE_UNIT.
		int prevUnit = GlStateManager._getActiveTexture();
		GlStateManager._activeTexture(GL13.GL_TEXTURE0 + PALETTE_UNIT);
		GlStateManager._bindTexture(textureId);
		unpackTightly();

		// Writes rows 0 to packedRows - 1, each ROW_TEXELS texels wide; rows beyond that keep
		// whatever they last held.
		GL11.glTexSubImage2D(GL11.GL_TEXTURE_2D, 0, 0, 0,
				ROW_TEXELS, packedRows, GL11.GL_RGBA, GL11.GL_FLOAT, floats);

		GlStateManager._activeTexture(prevUnit);
		return textureId;
	}

	/**
	 * Resets the unpack state before every upload rather than trusting whatever another renderer
	 * left behind.
	 */
	private static void unpackTightly() {
		GlStateManager._pixelStore(GL11.GL_UNPACK_ROW_LENGTH, 0);
		GlStateManager._pixelStore(GL11.GL_UNPACK_SKIP_ROWS, 0);
		GlStateManager._pixelStore(GL11.GL_UNPACK_SKIP_PIXELS, 0);
		// A row is 8 RGBA32F texels, 128 bytes, so no padding falls between rows.
		GlStateManager._pixelStore(GL11.GL_UNPACK_ALIGNMENT, 4);
	}

	/** Scratch the per-frame pack writes into, regrown on demand and never shrunk. */
	private static float[] scratch = new float[0];

	private static float[] rowScratch(int rows) {
		int need = rows * ROW_FLOATS;
		if (scratch.length < need) {
			scratch = new float[need];
		}
		return scratch;
	}

	/**
	 * Creates or grows the palette so it can hold {@code rows} bones. Growth reallocates the
	 * storage and redefines the texture at the larger height.
	 */
	private static void ensure(int rows) {
		// The texture is created lazily on first use and again after release.
		if (textureId == -1) {
			textureId = GlStateManager._genTexture();
			allocatedRows = 0;
		}

		// The height is a power of two, at least 64: rows 1 to 64 give 64, and rows 65, 100 or 128
		// give 128. A count of zero returns here without defining any storage.
		if (rows <= allocatedRows) {
			return;
		}

		// Grow in powers of two, at least 64 rows, so a run of increasing counts reallocates a
		// handful of times, not every frame.
		int want = Math.max(64, Integer.highestOneBit(rows - 1) * 2);

		// The upload needs a direct buffer.
		int bytes = want * ROW_FLOATS * 4;
		// Reallocating can move the block, so any view of the old buffer is invalid after this
		// line.
		storage = (storage == null) ? allocate(bytes) : reallocate(storage, bytes);
		floats = storage.asFloatBuffer();

		int prevUnit = GlStateManager._getActiveTexture();
		GlStateManager._activeTexture(GL13.GL_TEXTURE0 + PALETTE_UNIT);
		GlStateManager._bindTexture(textureId);
		// Nearest filtering and edge clamping make each fetch return one exact stored float4,
		// never a blend of neighbouring columns or bones.
		GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
		GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
		GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
		GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
		// With a single level, the texture is complete without mipmaps.
		GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL12.GL_TEXTURE_BASE_LEVEL, 0);
		GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL12.GL_TEXTURE_MAX_LEVEL, 0);

		unpackTightly();

		// A null pointer only allocates storage. Redefining the texture drops its earlier
		// contents, so the next upload has to rewrite every row it uses.
		GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL30.GL_RGBA32F, ROW_TEXELS, want, 0,
				GL11.GL_RGBA, GL11.GL_FLOAT, (FloatBuffer) null);
		GlStateManager._activeTexture(prevUnit);

		// Capacity is recorded only after the texture is defined at the new height.
		allocatedRows = want;
	}

	/** Deletes the palette texture. */
	public static void release() {
		// Repeated calls do nothing. Afterwards the next ensure creates a fresh texture and
		// regrows it from zero rows.
		if (textureId != -1) {
			GlStateManager._deleteTexture(textureId);
			textureId = -1;
			allocatedRows = 0;
		}
	}

	/** Bones the backing palette currently holds, for capacity checks. */
	public static int rows() {
		return allocatedRows;
	}

	private static ByteBuffer allocate(int bytes) {
		long address = MemoryUtil.getAllocator(false).malloc(bytes);
		// The allocator signals failure with a zero address, which is turned into an error here.
		if (address == 0L) {
			throw new OutOfMemoryError("Failed to allocate " + bytes + " bytes");
		}
		return MemoryUtil.memByteBuffer(address, bytes);
	}

	/**
	 * Grows {@code buffer}, carrying its contents over.
	 */
	private static ByteBuffer reallocate(ByteBuffer buffer, int bytes) {
		long address = MemoryUtil.getAllocator(false)
				.realloc(MemoryUtil.memAddress0(buffer), bytes);
		if (address == 0L) {
			throw new OutOfMemoryError("Failed to resize buffer from " + buffer.capacity()
					+ " bytes to " + bytes + " bytes");
		}
		return MemoryUtil.memByteBuffer(address, bytes);
	}
}

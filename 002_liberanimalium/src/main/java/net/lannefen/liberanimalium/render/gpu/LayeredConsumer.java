package net.lannefen.liberanimalium.render.gpu;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormatElement;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteOrder;

import net.lannefen.liberanimalium.mixin.BufferBuilderAccessor;
import net.minecraft.util.FastColor;
import net.minecraft.util.Mth;

import org.lwjgl.system.MemoryUtil;

/**
 * A {@link VertexConsumer} over a {@link BufferBuilder} in {@link LayeredEntityFormat} that
 * also writes a layer id into every vertex.
 *
 * <p>Stock {@code BufferBuilder} internals are reached through {@link BufferBuilderAccessor},
 * or by reflection when that mixin is not applied.
 */
public final class LayeredConsumer implements VertexConsumer {
	/**
	 * Held as a short so it can be stored straight into the two-byte layer slot. Ids above 65535
	 * wrap, e.g. 65536 is kept as 0.
	 */
	private final BufferBuilder builder;
	private final short layer;

	public LayeredConsumer(BufferBuilder builder, int layer) {
		this.builder = builder;
		this.layer = (short) layer;
	}

	/** The backing builder. */
	public BufferBuilder builder() { return this.builder; }

	/**
	 * Reads the stored short back as unsigned: a layer of 65535 is held as -1 and returned as
	 * 65535.
	 */
	public int layer() { return layer & 0xFFFF; }

	@Override
	public void addVertex(float x, float y, float z, int color, float u, float v, int overlay, int light, float nx, float ny, float nz) {
		// One begin, then every element written at its fixed offset in the format.
		long p = beginVertex(builder);
		// These offsets must match LayeredEntityFormat: 12 bytes position, 4 color, 8 UV0, 4 each
		// for UV1 and UV2, 3 normal, 1 padding, then the layer at 36.
		MemoryUtil.memPutFloat(p, x);
		MemoryUtil.memPutFloat(p + 4, y);
		MemoryUtil.memPutFloat(p + 8, z);
		int abgr = FastColor.ABGR32.fromArgb32(color);
		// ABGR32 keeps red in the low byte, so a little-endian int store lays out R, G, B, A in
		// memory. On big-endian hosts the bytes are reversed to keep that same order.
		MemoryUtil.memPutInt(p + 12, LITTLE_ENDIAN ? abgr : Integer.reverseBytes(abgr));
		MemoryUtil.memPutFloat(p + 16, u);
		MemoryUtil.memPutFloat(p + 20, v);
		putPackedUv(p + 24, overlay);
		putPackedUv(p + 28, light);
		// Normals as signed bytes scaled to 127.
		MemoryUtil.memPutByte(p + 32, normalIntValue(nx));
		MemoryUtil.memPutByte(p + 33, normalIntValue(ny));
		MemoryUtil.memPutByte(p + 34, normalIntValue(nz));
		// Same offset as LayeredEntityFormat.LAYER_OFFSET; bytes 38 and 39 stay padding.
		MemoryUtil.memPutShort(p + 36, layer);
	}

	// ----- native byte order, decoded once -----

	private static final boolean LITTLE_ENDIAN = ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN;

	/**
	 * Low 16 bits go first, then the high 16 bits, as two shorts. On little-endian hosts a single
	 * int store gives the same bytes.
	 */
	private static void putPackedUv(long p, int packed) {
		if (LITTLE_ENDIAN) MemoryUtil.memPutInt(p, packed);
		else {
			MemoryUtil.memPutShort(p, (short) (packed & 0xFFFF));
			MemoryUtil.memPutShort(p + 2, (short) ((packed >> 16) & 0xFFFF));
		}
	}

	private static byte normalIntValue(float n) {
		// Clamped to [-1, 1] and truncated toward zero: 1.0 gives 127, -1.0 gives -127, 0.5 gives
		// 63.
		return (byte) ((int) (Mth.clamp(n, -1.0f, 1.0f) * 127.0f) & 0xFF);
	}

	// ----- stock BufferBuilder access, through the accessor mixin or reflection -----

	/** Starts a new vertex and returns the address it is written at. */
	private static long beginVertex(BufferBuilder b) {
		if (b instanceof BufferBuilderAccessor access) return access.liberanimalium$beginVertex();
		return (long) reflect(BEGIN_VERTEX, b);
	}

	private static long beginElement(BufferBuilder b, VertexFormatElement element) {
		if (b instanceof BufferBuilderAccessor access) return access.liberanimalium$beginElement(element);
		return (long) reflect(BEGIN_ELEMENT, b, element);
	}

	private static Object reflect(Method method, BufferBuilder b, Object... args) {
		// A null Method means the lookup at class load failed; that surfaces only here, on first
		// use.
		if (method == null) throw new IllegalStateException("BufferBuilderAccessor is not applied and the builder is unreachable");
		try {
			return method.invoke(b, args);
		} catch (InvocationTargetException e) {
			// Runtime failures of the builder pass through unchanged; anything else is wrapped.
			if (e.getCause() instanceof RuntimeException re) throw re;
			throw new IllegalStateException(e.getCause());
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	private static final Method BEGIN_VERTEX = builderMethod("beginVertex");
	private static final Method BEGIN_ELEMENT = builderMethod("beginElement", VertexFormatElement.class);

	private static Method builderMethod(String name, Class<?>... parameters) {
		try {
			Method m = BufferBuilder.class.getDeclaredMethod(name, parameters);
			m.setAccessible(true);
			return m;
		} catch (ReflectiveOperationException | RuntimeException e) {
			// Any lookup failure yields null instead of throwing, so loading this class never
			// fails because of it.
			return null;
		}
	}

	@Override
	public VertexConsumer addVertex(float x, float y, float z) {
		// The layer is written right after the position call. The setters below pass straight to
		// the builder and add nothing.
		builder.addVertex(x, y, z);
		long p = beginElement(builder, LayeredEntityFormat.ELEMENT_LAYER);
		// A result of -1 is skipped, so nothing is written through that value.
		if (p != -1L) MemoryUtil.memPutShort(p, layer);
		return this;
	}

	public VertexConsumer setColor(int red, int green, int blue, int alpha) {
		builder.setColor(red, green, blue, alpha);
		return this;
	}

	@Override
	public VertexConsumer setUv(float u, float v) {
		builder.setUv(u, v);
		return this;
	}

	@Override
	public VertexConsumer setUv1(int u, int v) {
		builder.setUv1(u, v);
		return this;
	}

	@Override
	public VertexConsumer setUv2(int u, int v) {
		builder.setUv2(u, v);
		return this;
	}

	@Override
	public VertexConsumer setNormal(float x, float y, float z) {
		builder.setNormal(x, y, z);
		return this;
	}
}

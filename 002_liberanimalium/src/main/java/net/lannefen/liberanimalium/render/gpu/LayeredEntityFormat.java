package net.lannefen.liberanimalium.render.gpu;

import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexFormatElement;

import net.lannefen.liberanimalium.compat.Formats;

/**
 * The entity vertex format with a layer id: the vanilla entity layout followed by one
 * unsigned short for the layer and two padding bytes.
 */
public final class LayeredEntityFormat {
	private LayeredEntityFormat() {}

	/** The layer id: one unsigned short. */
	public static final VertexFormatElement ELEMENT_LAYER = Formats.element(3,
			VertexFormatElement.Type.USHORT, VertexFormatElement.Usage.UV, 1);

	/**
	 * Position, color, UV0, UV1, UV2, normal and one padding byte (36 bytes), then the layer
	 * at {@link #LAYER_OFFSET} and two padding bytes, {@link #VERTEX_BYTES} in all.
	 */
	public static final VertexFormat FORMAT = Formats.builder()
			.add("Position", Formats.POSITION)
			.add("Color", Formats.COLOR)
			.add("UV0", Formats.UV0)
			.add("UV1", Formats.UV1)
			.add("UV2", Formats.UV2)
			.add("Normal", Formats.NORMAL)
			.pad("Padding", 1)
			.add("Layer", ELEMENT_LAYER)
			.pad("Padding2", 2)
			.build();

	/**
	 * Kept by hand, not read from FORMAT: 12 position + 4 color + 8 UV0 + 4 UV1 + 4 UV2 + 3 normal
	 * + 1 padding = 36, then 2 layer and 2 padding bytes = 40. LayeredConsumer writes at these
	 * offsets.
	 */
	public static final int VERTEX_BYTES = 40;
	public static final int LAYER_OFFSET = 36;
}

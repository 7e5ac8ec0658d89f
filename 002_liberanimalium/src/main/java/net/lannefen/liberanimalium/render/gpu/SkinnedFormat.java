package net.lannefen.liberanimalium.render.gpu;

import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexFormatElement;

import net.lannefen.liberanimalium.compat.Formats;

/**
 * The vertex format of skinned meshes, read by the feedback skinning pass.
 * {@link #VERTEX_BYTES} bytes per vertex.
 */
public final class SkinnedFormat {
	private SkinnedFormat() {}

	/** Bone data: two unsigned shorts. */
	public static final VertexFormatElement ELEMENT_BONE = Formats.element(3, VertexFormatElement.Type.USHORT, VertexFormatElement.Usage.UV, 2);

	/** The vertex normal as three floats. */
	public static final VertexFormatElement ELEMENT_NORMAL_F = Formats.element(0, VertexFormatElement.Type.FLOAT, VertexFormatElement.Usage.NORMAL, 3);

	/** The face normal as three floats. */
	public static final VertexFormatElement ELEMENT_FACE_NORMAL = Formats.element(4, VertexFormatElement.Type.FLOAT, VertexFormatElement.Usage.UV, 3);

	/** The tangent as four floats. */
	public static final VertexFormatElement ELEMENT_TANGENT = Formats.element(5, VertexFormatElement.Type.FLOAT, VertexFormatElement.Usage.UV, 4);

	/** The texture coordinate at the middle of the face, as two floats. */
	public static final VertexFormatElement ELEMENT_MID_TEX = Formats.element(6, VertexFormatElement.Type.FLOAT, VertexFormatElement.Usage.UV, 2);

	public static final VertexFormat FORMAT = Formats.builder()
			.add("Position", Formats.POSITION)
			.add("UV0", Formats.UV0)
			.add("Normal", ELEMENT_NORMAL_F)
			.add("Bone", ELEMENT_BONE)
			.add("FaceNormal", ELEMENT_FACE_NORMAL)
			.add("Tangent", ELEMENT_TANGENT)
			.add("MidTex", ELEMENT_MID_TEX)
			.build();

	public static final int VERTEX_BYTES = 72;
}

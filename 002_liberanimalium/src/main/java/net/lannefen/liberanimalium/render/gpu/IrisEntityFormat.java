package net.lannefen.liberanimalium.render.gpu;

import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexFormatElement;

import java.util.List;

import net.lannefen.liberanimalium.compat.Formats;

/**
 * The vertex format species bodies are written in for a shaderpack: the entity attributes plus
 * the {@code iris_Entity}, {@code mc_midTexCoord} and {@code at_tangent} inputs a pack reads.
 */
public final class IrisEntityFormat {

    /** Not instantiable. */
    private IrisEntityFormat() {}

    private static final VertexFormatElement POSITION = Formats.POSITION;
    private static final VertexFormatElement COLOR_F = Formats.element(0, VertexFormatElement.Type.FLOAT, VertexFormatElement.Usage.COLOR, 4);
    private static final VertexFormatElement UV0 = Formats.UV0;
    private static final VertexFormatElement UV1_I = Formats.element(1, VertexFormatElement.Type.INT, VertexFormatElement.Usage.UV, 2);
    private static final VertexFormatElement UV2_I = Formats.element(2, VertexFormatElement.Type.INT, VertexFormatElement.Usage.UV, 2);
    private static final VertexFormatElement NORMAL_F = Formats.element(0, VertexFormatElement.Type.FLOAT, VertexFormatElement.Usage.NORMAL, 3);

    /**
     * Locations 11, 12 and 13 sit clear of the vanilla entity attributes at 0 to 2. These are the
     * shaderpack's extra inputs.
     */
    private static final VertexFormatElement ENTITY_I = Formats.element(11, VertexFormatElement.Type.INT, VertexFormatElement.Usage.UV, 3);
    private static final VertexFormatElement MID_TEX = Formats.element(12, VertexFormatElement.Type.FLOAT, VertexFormatElement.Usage.UV, 2);
    private static final VertexFormatElement TANGENT_F = Formats.element(13, VertexFormatElement.Type.FLOAT, VertexFormatElement.Usage.UV, 4);

    /** The attribute names of {@link #FORMAT}, in order and without the padding. */
    public static final List<String> IRIS_ENTITY_NAMES = List.of("Position", "Color",
            "UV0", "UV1", "UV2",
            "Normal", "iris_Entity", "mc_midTexCoord", "at_tangent");

    /**
     * Both pads have zero width, so they reserve names without adding bytes. The order here must
     * match IRIS_ENTITY_NAMES and VARYINGS.
     */
    public static final VertexFormat FORMAT = Formats.builder()
            .add("Position", POSITION).add("Color", COLOR_F).add("UV0", UV0)
            .add("UV1", UV1_I).add("UV2", UV2_I).add("Normal", NORMAL_F).pad("Padding", 0)
            .add("iris_Entity", ENTITY_I).add("mc_midTexCoord", MID_TEX).add("at_tangent", TANGENT_F)
            .pad("Padding2", 0).build();

    /**
     * The byte sum of FORMAT: position 12 + color 16 + UV0 8 + UV1 8 + UV2 8 + normal 12 + entity
     * 12 + mid 8 + tangent 16 = 100. It must change with any element.
     */
    public static final int VERTEX_BYTES = 100;

    /** The transform-feedback output varyings, one per attribute of {@link #FORMAT}. */
    public static final String[] VARYINGS = {
            "outPosition", "outColor", "outUV0", "outUV1", "outUV2", "outNormal",
            "outEntity", "outMidTex", "outTangent"
    };
}

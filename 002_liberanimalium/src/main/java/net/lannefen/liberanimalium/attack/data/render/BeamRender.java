/*
 * Holds a beam's inner and outer RGB color lists; the codec fills in (255,255,255) inside and
 * (200,200,255) outside when either field is absent.
 */
package net.lannefen.liberanimalium.attack.data.render;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;

/** A beam drawn with an inner and an outer RGB color. */
public record BeamRender(List<Integer> innerColor, List<Integer> outerColor) implements RenderConfig {

    public static final Codec<BeamRender> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.INT.listOf().optionalFieldOf("inner_color", List.of(255, 255, 255)).forGetter(BeamRender::innerColor),
            Codec.INT.listOf().optionalFieldOf("outer_color", List.of(200, 200, 255)).forGetter(BeamRender::outerColor)
    ).apply(i, BeamRender::new));

    @Override
    public String type() {
        // RenderConfig.CODEC writes this key and decodes it back through its "beam" case, so the
        // two must match.
        return "beam";
    }
}

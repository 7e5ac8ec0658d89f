package net.lannefen.liberanimalium.attack.client.render.builtin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.lannefen.liberanimalium.attack.client.render.AttackRenderTypes;
import net.lannefen.liberanimalium.attack.client.render.BlendMode;
import net.lannefen.liberanimalium.attack.client.render.QuadSink;
import net.lannefen.liberanimalium.attack.client.render.RenderInput;
import net.lannefen.liberanimalium.attack.client.render.RenderStrategy;
import net.lannefen.liberanimalium.compat.Verts;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * A solid coloured box of side {@code size}, stretched along its forward (Z) axis by
 * {@code elongation}, centred on the input position and turned by the input rotation. It is drawn
 * with the white pixel, so its colour is exactly the input RGBA.
 *
 * <p>Also holds the HSV helpers the renderer uses to pulse a cube's colour around the colour
 * wheel; hue runs over [0, 1).</p>
 */
public class CubeStrategy implements RenderStrategy {

    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("faunaengine", "textures/particle/white_pixel.png");

    private static final RenderType ADDITIVE = AttackRenderTypes.additiveEmissive(TEXTURE);
    private static final RenderType ALPHA = RenderType.entityTranslucentEmissive(TEXTURE);

    /** The strategy holds no state, so one shared instance serves all callers. */
    public static final CubeStrategy INSTANCE = new CubeStrategy();

    /**
     * The six faces as four corner signs each (x, y, z per corner) and the face normal, wound
     * counter-clockwise seen from outside.
     */
    private static final float[][] FACES = {
            {-1, -1, 1, 1, -1, 1, 1, 1, 1, -1, 1, 1, 0, 0, 1},
            {1, -1, -1, -1, -1, -1, -1, 1, -1, 1, 1, -1, 0, 0, -1},
            {1, -1, 1, 1, -1, -1, 1, 1, -1, 1, 1, 1, 1, 0, 0},
            {-1, -1, -1, -1, -1, 1, -1, 1, 1, -1, 1, -1, -1, 0, 0},
            {-1, 1, 1, 1, 1, 1, 1, 1, -1, -1, 1, -1, 0, 1, 0},
            {-1, -1, -1, 1, -1, -1, 1, -1, 1, -1, -1, 1, 0, -1, 0},
    };

    private static final float[] U = {0f, 1f, 1f, 0f};
    private static final float[] V = {1f, 1f, 0f, 0f};

    @Override
    public void emit(QuadSink sink, RenderInput in) {
        PoseStack pose = sink.poseStack();
        pose.pushPose();
        pose.translate(in.px(), in.py(), in.pz());
        pose.mulPose(in.rotation());
        Matrix4f matrix = pose.last().pose();
        Matrix3f normal = pose.last().normal();

        float hx = in.size() / 2.0F;
        float hy = hx;
        float hz = hx * in.elongation();

        VertexConsumer buffer = sink.getBuffer(in.blend() == BlendMode.ADDITIVE ? ADDITIVE : ALPHA);
        float r = in.r(), g = in.g(), b = in.b(), a = in.alpha();
        int uLight = in.uLight(), vLight = in.vLight();
        for (float[] f : FACES) {
            for (int c = 0; c < 4; c++) {
                Verts.entity(buffer, matrix, normal, f[c * 3] * hx, f[c * 3 + 1] * hy, f[c * 3 + 2] * hz,
                        r, g, b, a, U[c], V[c], 0, 10, uLight, vLight, f[12], f[13], f[14]);
            }
        }
        pose.popPose();
    }

    // --- HSV ---

    /** {h, s, v} of an RGB colour with channels in [0, 1]; hue in [0, 1). */
    public static float[] rgbToHsv(float r, float g, float b) {
        float max = Math.max(r, Math.max(g, b));
        float min = Math.min(r, Math.min(g, b));
        float delta = max - min;
        float h = 0f;
        if (delta > 0f) {
            if (max == r) {
                h = ((g - b) / delta) / 6f;
            } else if (max == g) {
                h = ((b - r) / delta + 2f) / 6f;
            } else {
                h = ((r - g) / delta + 4f) / 6f;
            }
            if (h < 0f) h += 1f;
        }
        float s = max > 0f ? delta / max : 0f;
        return new float[]{h, s, max};
    }

    /** Hue from {@code a} toward {@code b} by {@code t}, the short way round the wheel. */
    public static float lerpHue(float a, float b, float t) {
        float d = b - a;
        // A step of more than half the wheel goes the other way round.
        if (d > 0.5f) d -= 1f;
        else if (d < -0.5f) d += 1f;
        float h = a + d * t;
        return h - (float) Math.floor(h);
    }

    /** {r, g, b} in [0, 1] of an HSV colour; hue in [0, 1), wrapped when outside. */
    public static float[] hsvToRgb(float h, float s, float v) {
        float hue = (h - (float) Math.floor(h)) * 6f;
        int sector = (int) hue % 6;
        float f = hue - (int) hue;
        float p = v * (1f - s);
        float q = v * (1f - s * f);
        float t = v * (1f - s * (1f - f));
        return switch (sector) {
            case 0 -> new float[]{v, t, p};
            case 1 -> new float[]{q, v, p};
            case 2 -> new float[]{p, v, t};
            case 3 -> new float[]{p, q, v};
            case 4 -> new float[]{t, p, v};
            default -> new float[]{v, p, q};
        };
    }
}

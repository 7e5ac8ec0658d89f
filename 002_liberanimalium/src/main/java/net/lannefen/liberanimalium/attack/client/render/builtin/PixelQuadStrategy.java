/*
 * Draws a solid coloured square by stretching a one-pixel white texture, so the visible colour
 * comes entirely from the input's vertex colour and alpha. The two possible render types are built
 * once and picked per call by the input's blend mode. Each emit call pushes a pose, applies the
 * input's rotation, writes four corners through a shared vertex helper and pops the pose, so
 * nothing changes for later draws.
 */
package net.lannefen.liberanimalium.attack.client.render.builtin;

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
import org.joml.Vector3f;

public class PixelQuadStrategy implements RenderStrategy {

    /**
     * A white texel multiplied by the vertex colour yields exactly that colour, which is why one
     * texture serves every tint.
     */
    private static final ResourceLocation TEXTURE =
            ResourceLocation.fromNamespaceAndPath("liberanimalium", "textures/particle/white_pixel.png");
    /**
     * Built once at class load and shared by every call, instead of being looked up each frame.
     */
    private static final RenderType ADDITIVE = AttackRenderTypes.additiveEmissive(TEXTURE);
    private static final RenderType ALPHA    = RenderType.entityTranslucentEmissive(TEXTURE);

    public static final PixelQuadStrategy INSTANCE = new PixelQuadStrategy();

    @Override
    public void emit(QuadSink sink, RenderInput in) {
        sink.poseStack().pushPose();
        sink.poseStack().mulPose(in.rotation());

        Matrix4f  matrix       = sink.poseStack().last().pose();
        Matrix3f  normalMatrix = sink.poseStack().last().normal();
        // Any blend mode other than additive takes the emissive translucent type.
        VertexConsumer buffer =
                sink.getBuffer(in.blend() == BlendMode.ADDITIVE ? ADDITIVE : ALPHA);

        // The square spans size units around the rotated origin; size 1 gives corners at ±0.5.
        float h = in.size() / 2.0f;
        Vector3f[] v = {
                new Vector3f(-h, -h, 0f),
                new Vector3f(-h, h, 0f),
                new Vector3f(h, h, 0f),
                new Vector3f(h, -h, 0f)
        };
        float r = in.r(), g = in.g(), b = in.b(), a = in.alpha();
        int uLight = in.uLight(), vLight = in.vLight();

        // Corners go counter-clockwise from bottom-left, with v = 0 on the +y edge, matching the
        // billboard layout.
        vertex(buffer, matrix, normalMatrix, v[0], 0f, 1f, r, g, b, a, uLight, vLight);
        vertex(buffer, matrix, normalMatrix, v[1], 0f, 0f, r, g, b, a, uLight, vLight);
        vertex(buffer, matrix, normalMatrix, v[2], 1f, 0f, r, g, b, a, uLight, vLight);
        vertex(buffer, matrix, normalMatrix, v[3], 1f, 1f, r, g, b, a, uLight, vLight);

        sink.poseStack().popPose();
    }

    /**
     * Fixes the vertex normal to +z in the rotated frame and passes the same constant pair before
     * the light values for every corner.
     */
    private static void vertex(VertexConsumer buf, Matrix4f m,
                                Matrix3f n, Vector3f v,
                                float u, float vv, float r, float g, float b, float a,
                                int uLight, int vLight) {
        Verts.entity(buf, m, n,
                v.x(), v.y(), v.z(),
                r, g, b, a,
                u, vv,
                0, 10,
                uLight,
                vLight,
                0f, 0f, 1f);
    }
}

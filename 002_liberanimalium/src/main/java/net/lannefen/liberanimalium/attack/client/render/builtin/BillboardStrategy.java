/*
 * Draws a single textured square facing the input's rotation, sized by the input and tinted with
 * its colour, alpha and light values. Each strategy instance holds one texture and a self-lit flag
 * that, together with the input's blend mode, picks the render type on every emit call. The quad
 * is built inside a pushed pose so the rotation does not leak to later draws.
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

public class BillboardStrategy implements RenderStrategy {

    private final ResourceLocation texture;
    /**
     * Chooses between the emissive and plain translucent render types; it has no effect when the
     * input asks for additive blending.
     */
    private final boolean          selfLit;

    /**
     * Defaults to self-lit, so the single-argument form uses the emissive translucent type.
     */
    public BillboardStrategy(ResourceLocation texture) {
        this(texture, true);
    }

    public BillboardStrategy(ResourceLocation texture, boolean selfLit) {
        this.texture = texture;
        this.selfLit = selfLit;
    }

    @Override
    public void emit(QuadSink sink, RenderInput in) {
        // Additive blending takes precedence over selfLit, so an additive input always gets the
        // additive emissive type whatever the flag says.
        RenderType renderType = in.blend() == BlendMode.ADDITIVE
                ? AttackRenderTypes.additiveEmissive(texture)
                : selfLit
                ? RenderType.entityTranslucentEmissive(texture)
                : RenderType.entityTranslucent(texture);

        sink.poseStack().pushPose();
        sink.poseStack().mulPose(in.rotation());

        Matrix4f matrix = sink.poseStack().last().pose();
        Matrix3f normalMatrix = sink.poseStack().last().normal();
        VertexConsumer buffer = sink.getBuffer(renderType);

        // Half the size on each side, so the square spans size units; for size 2, h is 1 and the
        // corners lie at ±1 on x and y.
        float h = in.size() / 2.0f;
        Vector3f[] v = {
                new Vector3f(-h, -h, 0f),
                new Vector3f(-h, h, 0f),
                new Vector3f(h, h, 0f),
                new Vector3f(h, -h, 0f)
        };

        float r = in.r(), g = in.g(), b = in.b(), a = in.alpha();
        int uLight = in.uLight(), vLight = in.vLight();

        // Corners go counter-clockwise from bottom-left, with v = 0 at the top (+y) edge so the
        // texture shows upright; every normal is +z in the rotated frame.
        Verts.entity(buffer, matrix, normalMatrix, v[0].x(), v[0].y(), v[0].z(), r, g, b, a, 0.0f, 1.0f, 0, 10, uLight, vLight, 0, 0, 1);
        Verts.entity(buffer, matrix, normalMatrix, v[1].x(), v[1].y(), v[1].z(), r, g, b, a, 0.0f, 0.0f, 0, 10, uLight, vLight, 0, 0, 1);
        Verts.entity(buffer, matrix, normalMatrix, v[2].x(), v[2].y(), v[2].z(), r, g, b, a, 1.0f, 0.0f, 0, 10, uLight, vLight, 0, 0, 1);
        Verts.entity(buffer, matrix, normalMatrix, v[3].x(), v[3].y(), v[3].z(), r, g, b, a, 1.0f, 1.0f, 0, 10, uLight, vLight, 0, 0, 1);

        sink.poseStack().popPose();
    }
}

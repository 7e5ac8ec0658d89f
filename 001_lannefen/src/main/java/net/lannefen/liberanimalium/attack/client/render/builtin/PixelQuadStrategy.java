/*
 * Draws one flat square, centred on the origin in the local XY plane after the input's rotation,
 * tinted by the input's RGBA and lit with its light values. One shared instance serves every call,
 * since it keeps no per-call state.
 */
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
import org.joml.Vector3f;

/**
 * <b>像素实心方块</b>策略:单张白像素贴图 ({@code faunaengine:textures/particle/white_pixel.png})
 * 画成边长 {@code size} 的一个方形 quad,RGBA 由输入指定。
 *
 * <p>色通道经 {@code Verts.entity} 与贴图相乘;{@code uLight}/{@code vLight} 调用方传什么,面就亮成什么。
 */
public class PixelQuadStrategy implements RenderStrategy {

    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("faunaengine", "textures/particle/white_pixel.png");

    /**
     * Both render types are built once when the class loads and are reused for every quad.
     */
    private static final RenderType ADDITIVE = AttackRenderTypes.additiveEmissive(TEXTURE);
    private static final RenderType ALPHA = RenderType.entityTranslucentEmissive(TEXTURE);

    public static final PixelQuadStrategy INSTANCE = new PixelQuadStrategy();

    @Override
    public void emit(QuadSink sink, RenderInput in) {
        PoseStack pose = sink.poseStack();
        pose.pushPose();
        // The rotation goes onto a pushed pose, so it only affects this quad; popPose at the end
        // restores the sink's stack for the next emit.
        pose.mulPose(in.rotation());

        Matrix4f matrix = pose.last().pose();
        Matrix3f normal = pose.last().normal();

        // size is the full edge length, so size 2 puts the corners at ±1.
        float h = in.size() / 2.0F;
        Vector3f[] v = new Vector3f[]{
                new Vector3f(-h, -h, 0),
                new Vector3f(-h, h, 0),
                new Vector3f(h, h, 0),
                new Vector3f(h, -h, 0)
        };

        float r = in.r();
        float g = in.g();
        float b = in.b();
        float a = in.alpha();
        int uLight = in.uLight();
        int vLight = in.vLight();

        // Only ADDITIVE picks the additive type; every other blend mode is drawn translucent
        // emissive.
        var buffer = sink.getBuffer(in.blend() == BlendMode.ADDITIVE ? ADDITIVE : ALPHA);
        // Corners run around the square in order; V is 1 on the -Y edge and 0 on the +Y edge.
        vertex(buffer, matrix, normal, v[0], 0f, 1f, r, g, b, a, uLight, vLight);
        vertex(buffer, matrix, normal, v[1], 0f, 0f, r, g, b, a, uLight, vLight);
        vertex(buffer, matrix, normal, v[2], 1f, 0f, r, g, b, a, uLight, vLight);
        vertex(buffer, matrix, normal, v[3], 1f, 1f, r, g, b, a, uLight, vLight);

        pose.popPose();
    }

    /**
     * Each vertex gets the same colour and light, so the quad is shaded evenly.
     */
    private static void vertex(VertexConsumer buffer, Matrix4f matrix, Matrix3f normal, Vector3f pos, float u, float v, float r, float g, float b, float a, int uLight, int vLight) {
        // 光照完全取调用方传入的值,法线固定朝 z+。
        Verts.entity(buffer, matrix, normal, pos.x(), pos.y(), pos.z(), r, g, b, a, u, v, 0, 10, uLight, vLight, 0.0F, 0.0F, 1.0F);
    }
}

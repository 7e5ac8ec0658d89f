package net.lannefen.liberanimalium.attack.data.render;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;

import net.minecraft.resources.ResourceLocation;

/**
 * 3D 模型渲染配置:零自定义代码的"摔一个标准 3D 模型"路径。
 *
 * <ul>
 *   <li>{@link #model} 模型 id
 *   <li>{@link #texture} 贴图基址,帧 N 取 {@code <base of texture><N>.png}——可加载同
 *       namespace 任意贴图
 *   <li>{@link #frames} / {@link #frameTicks} 帧动画(逐帧换图):
 *       {@code (age / frameTicks) % frames} 选帧
 *   <li>{@link #size} 弹体尺寸 {@code [from, to]},按蓄力系数(0–1)插值:不蓄力为
 *       {@code size[0]},充满为 {@code size[1]}。{@code [1,1]} 即恒定尺寸;{@code [0.6,1.4]}
 *       蓄力越满模型越大。
 *   <li>{@link #blend} blend 模式:{@link #BLEND_EMISSIVE} 半透 emissive(默认)/
 *       {@link #BLEND_ADDITIVE} 线性累加发光(复用 {@link net.lannefen.liberanimalium.attack.client.render.AttackRenderTypes#additiveEmissive})/
 *       {@link #BLEND_CUTOUT} 像素硬切 / {@link #BLEND_GLOW}
 *       {@code entityCutoutNoCull} 像素硬切 + 满光照 + 无背面剔除(自发光感)
 *   <li>{@link #rollSpeed} 沿自身飞行轴的自转 deg/tick
 * </ul>
 */
public record ModelRender(
        String model,
        ResourceLocation texture,
        int frames,
        int frameTicks,
        List<Float> size,
        String blend,
        float rollSpeed
) implements RenderConfig {
    /**
     * These are the recognised "blend" values. The codec accepts any string, and the renderer
     * draws unrecognised ones as translucent emissive.
     */
    public static final String BLEND_EMISSIVE = "emissive";
    public static final String BLEND_ADDITIVE = "additive";
    public static final String BLEND_CUTOUT = "cutout";
    public static final String BLEND_GLOW = "glow";

    /**
     * Only model and texture are required. The defaults give one static frame, a constant size of
     * 1, emissive blend and no roll.
     */
    public static final Codec<ModelRender> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.fieldOf("model").forGetter(ModelRender::model),
            ResourceLocation.CODEC.fieldOf("texture").forGetter(ModelRender::texture),
            Codec.INT.optionalFieldOf("frames", 1).forGetter(ModelRender::frames),
            Codec.INT.optionalFieldOf("frame_ticks", 2).forGetter(ModelRender::frameTicks),
            Codec.FLOAT.listOf().optionalFieldOf("size", List.of(1f, 1f)).forGetter(ModelRender::size),
            Codec.STRING.optionalFieldOf("blend", BLEND_EMISSIVE).forGetter(ModelRender::blend),
            Codec.FLOAT.optionalFieldOf("roll_speed", 0f).forGetter(ModelRender::rollSpeed)
    ).apply(i, ModelRender::new));

    /**
     * 按飞行时长 {@code age} 算当前帧下标(纯函数)。
     */
    public int frameAt(int age) {
        // Non-positive frames or frameTicks are clamped to 1, so the division and the modulo never
        // see zero. For example, with frames 4 and frameTicks 2, age 7 gives frame 3 and age 8
        // wraps to 0.
        int n = Math.max(1, frames);
        int hold = Math.max(1, frameTicks);
        return (age / hold) % n;
    }

    /**
     * 第 {@code frame} 帧贴图:{@code <base of texture><N>.png},base 不含
     * {@code .png},同 namespace 任意路径。
     */
    public ResourceLocation frameTexture(int frame) {
        // The frame number is appended directly to the path, so even a single-frame config needs a
        // file ending in "0.png". For example, path "a/b_" with frame 3 gives "a/b_3.png" in the
        // same namespace.
        return ResourceLocation.fromNamespaceAndPath(
                texture.getNamespace(), texture.getPath() + frame + ".png");
    }

    @Override
    public String type() {
        return "model";
    }
}

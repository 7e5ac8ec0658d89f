// Stand-in for AzureLib's mod.azure.azurelib.common.render.AzRendererPipelineContext: only what this project calls.
package mod.azure.azurelib.common.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.function.Predicate;

import mod.azure.azurelib.common.cache.object.GeoQuad;
import mod.azure.azurelib.common.model.AzBakedModel;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

/** The state of one draw: what is drawn, with which model, where, and with which buffers, light and colour. */
public abstract class AzRendererPipelineContext<K, T> {
    /** Minecraft's "no overlay" packed overlay coordinates. */
    public static final int NO_OVERLAY = 10 << 16;

    private final AzRendererPipeline<K, T> rendererPipeline;

    private T animatable;
    private AzBakedModel bakedModel;
    private MultiBufferSource multiBufferSource;
    private int packedLight;
    private int packedOverlay = NO_OVERLAY;
    private float partialTick;
    private PoseStack poseStack;
    private RenderType renderType;
    private VertexConsumer vertexConsumer;
    private int renderColor = 0xFFFFFFFF;
    private ResourceLocation textureOverride;
    private Predicate<GeoQuad> quadFilter;

    protected AzRendererPipelineContext(AzRendererPipeline<K, T> rendererPipeline) {
        this.rendererPipeline = rendererPipeline;
    }

    /** Fills the context for one draw. Without a consumer one is taken from the buffer source for the render type. */
    public void populate(T animatable, AzBakedModel bakedModel, MultiBufferSource multiBufferSource,
                         int packedLight, float partialTick, PoseStack poseStack, RenderType renderType,
                         VertexConsumer vertexConsumer) {
        this.animatable = animatable;
        this.bakedModel = bakedModel;
        this.multiBufferSource = multiBufferSource;
        this.packedLight = packedLight;
        this.partialTick = partialTick;
        this.poseStack = poseStack;
        this.renderType = renderType;
        if (vertexConsumer == null && renderType != null && multiBufferSource != null) {
            vertexConsumer = multiBufferSource.getBuffer(renderType);
        }
        this.vertexConsumer = vertexConsumer;
    }

    /** The render type to draw with when the caller gave none. */
    public abstract RenderType getDefaultRenderType(T animatable, ResourceLocation texture,
                                                    MultiBufferSource bufferSource, float partialTick,
                                                    RenderType defaultRenderType, float alpha);

    public AzRendererPipeline<K, T> rendererPipeline() { return rendererPipeline; }
    public T animatable() { return animatable; }
    public AzBakedModel bakedModel() { return bakedModel; }
    public MultiBufferSource multiBufferSource() { return multiBufferSource; }
    public int packedLight() { return packedLight; }
    public int packedOverlay() { return packedOverlay; }
    public float partialTick() { return partialTick; }
    public PoseStack poseStack() { return poseStack; }
    public RenderType renderType() { return renderType; }
    public VertexConsumer vertexConsumer() { return vertexConsumer; }
    public int renderColor() { return renderColor; }
    public ResourceLocation getTextureOverride() { return textureOverride; }
    public Predicate<GeoQuad> quadFilter() { return quadFilter; }

    public void setPackedLight(int packedLight) { this.packedLight = packedLight; }
    public void setPackedOverlay(int packedOverlay) { this.packedOverlay = packedOverlay; }
    public void setRenderType(RenderType renderType) { this.renderType = renderType; }
    public void setVertexConsumer(VertexConsumer vertexConsumer) { this.vertexConsumer = vertexConsumer; }
    public void setRenderColor(int renderColor) { this.renderColor = renderColor; }
    public void setTextureOverride(ResourceLocation textureOverride) { this.textureOverride = textureOverride; }
    public void setQuadFilter(Predicate<GeoQuad> quadFilter) { this.quadFilter = quadFilter; }
}

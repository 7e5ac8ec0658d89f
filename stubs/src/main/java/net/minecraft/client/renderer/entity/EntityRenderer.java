// Stand-in for Minecraft's net.minecraft.client.renderer.entity.EntityRenderer: base renderer; name tags are recorded, not drawn.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public abstract class EntityRenderer<T extends Entity> {
    /** Name tags "drawn" since the last {@link #clearNameTags()}: entity id and text. */
    private static final List<String> NAME_TAGS = Collections.synchronizedList(new ArrayList<>());

    protected final EntityRenderDispatcher entityRenderDispatcher;
    private final Font font;
    protected float shadowRadius;
    protected float shadowStrength = 1.0f;

    protected EntityRenderer(EntityRendererProvider.Context context) {
        this.entityRenderDispatcher = context.getEntityRenderDispatcher();
        this.font = context.getFont();
    }

    public static List<String> nameTags() {
        synchronized (NAME_TAGS) {
            return new ArrayList<>(NAME_TAGS);
        }
    }

    public static void clearNameTags() {
        NAME_TAGS.clear();
    }

    public final int getPackedLightCoords(T entity, float partialTick) {
        // Always full brightness here; the game works the value out from the block and sky light
        // at the entity's position.
        return LightTexture.FULL_BRIGHT;
    }

    public boolean shouldRender(T entity, Frustum frustum, double camX, double camY, double camZ) {
        if (!entity.shouldRender(camX, camY, camZ)) return false;
        // Entities with noCulling set are still tested against the frustum here, whereas the game
        // draws them once the entity's own check passes.
        AABB box = entity.getBoundingBoxForCulling().inflate(0.5);
        return frustum.isVisible(box);
    }

    public Vec3 getRenderOffset(T entity, float partialTick) {
        return Vec3.ZERO;
    }

    public void render(T entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        if (shouldShowName(entity)) {
            renderNameTag(entity, entity.getDisplayName(), poseStack, bufferSource, packedLight, partialTick);
        }
    }

    protected boolean shouldShowName(T entity) {
        return entity.shouldShowName() || entity.hasCustomName() && entity == entityRenderDispatcher.crosshairPickEntity;
    }

    public abstract ResourceLocation getTextureLocation(T entity);

    public Font getFont() {
        return font;
    }

    protected void renderNameTag(T entity, Component displayName, PoseStack poseStack, MultiBufferSource bufferSource,
                                 int packedLight, float partialTick) {
        NAME_TAGS.add(entity.getId() + ": " + displayName.getString());
    }

    protected float getShadowRadius(T entity) {
        return shadowRadius;
    }
}

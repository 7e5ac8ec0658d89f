// Stand-in for Minecraft's net.minecraft.client.renderer.entity.EntityRenderDispatcher: finds and runs the renderer of an entity.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

public class EntityRenderDispatcher {
    private final Minecraft minecraft;
    private final Map<EntityType<?>, EntityRendererProvider<?>> providers = new HashMap<>();
    private final Map<EntityType<?>, EntityRenderer<?>> renderers = new HashMap<>();
    private final ItemInHandRenderer itemInHandRenderer;
    private PlayerRenderer playerRenderer;
    public Camera camera;
    public Entity crosshairPickEntity;
    private boolean shouldRenderShadow = true;
    private boolean renderHitBoxes;

    public EntityRenderDispatcher(Minecraft minecraft) {
        this.minecraft = minecraft;
        this.itemInHandRenderer = new ItemInHandRenderer(minecraft);
    }

    public EntityRendererProvider.Context context() {
        return new EntityRendererProvider.Context(this, minecraft.getItemRenderer(), itemInHandRenderer,
                minecraft.getResourceManager(), minecraft.font);
    }

    /** Stand-in hook: what NeoForge's renderer registration does. The renderer is built on first use. */
    public <T extends Entity> void register(EntityType<? extends T> type, EntityRendererProvider<T> provider) {
        providers.put(type, provider);
        renderers.remove(type);
    }

    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T> getRenderer(T entity) {
        if (entity instanceof AbstractClientPlayer) {
            // Every client player gets the same wide-armed renderer here, whatever the skin's
            // model; the game keeps one slim and one wide player renderer and picks by the
            // player's skin.
            if (playerRenderer == null) playerRenderer = new PlayerRenderer(context(), false);
            return (EntityRenderer<? super T>) (EntityRenderer<?>) playerRenderer;
        }
        EntityType<?> type = entity.getType();
        EntityRenderer<?> renderer = renderers.get(type);
        if (renderer == null) {
            EntityRendererProvider<?> provider = providers.get(type);
            if (provider == null) return null;
            renderer = provider.create(context());
            renderers.put(type, renderer);
        }
        return (EntityRenderer<? super T>) renderer;
    }

    public void prepare(Camera camera, Entity crosshairPickEntity) {
        this.camera = camera;
        this.crosshairPickEntity = crosshairPickEntity;
    }

    public double distanceToSqr(Entity entity) {
        // With no prepared camera this gives 0 instead of failing on the missing camera.
        if (camera == null) return 0.0;
        return camera.getPosition().distanceToSqr(entity.position());
    }

    public double distanceToSqr(double x, double y, double z) {
        if (camera == null) return 0.0;
        return camera.getPosition().distanceToSqr(x, y, z);
    }

    public <E extends Entity> void render(E entity, double x, double y, double z, float rotationYaw, float partialTick,
                                          PoseStack poseStack, MultiBufferSource buffers, int packedLight) {
        EntityRenderer<? super E> renderer = getRenderer(entity);
        if (renderer == null) return;
        poseStack.pushPose();
        // Only the given position is applied here; the game also adds the renderer's render offset
        // and draws shadow, fire and hit boxes around this call.
        poseStack.translate(x, y, z);
        renderer.render(entity, rotationYaw, partialTick, poseStack, buffers, packedLight);
        poseStack.popPose();
    }

    public ItemInHandRenderer getItemInHandRenderer() {
        return itemInHandRenderer;
    }

    public void setRenderShadow(boolean renderShadow) {
        this.shouldRenderShadow = renderShadow;
    }

    public void setRenderHitBoxes(boolean renderHitBoxes) {
        this.renderHitBoxes = renderHitBoxes;
    }

    public boolean shouldRenderHitBoxes() {
        return renderHitBoxes;
    }
}

/*
 * Declares the loader-resolved client helpers: factories for key mappings and arm poses, and the
 * sink interfaces that the client registration buses in ClientEvents hand to their Consumer
 * listeners. Content registers renderers, particles, keys, shaders, item colors, menu screens,
 * item properties, hand poses and reload listeners through these sinks, so it never names a
 * loader.
 */
package net.lannefen.liberanimalium.platform.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.IOException;
import java.util.function.Consumer;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.color.item.ItemColor;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.MenuAccess;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.item.ClampedItemPropertyFunction;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;

/**
 * Loader-resolved client helpers and registration sinks.
 *
 * <p>Client content calls these and never names a loader.
 */
public interface ClientServices {

    /** Creates a key mapping active in the given {@link KeyContext}. */
    KeyMapping key(String name, KeyContext context, InputConstants.Type type, int keyCode, String category);

    /** Creates a custom arm pose (see {@link ArmPoses}). */
    HumanoidModel.ArmPose armPose(String name, boolean twoHanded, ArmPoses.Transform transform);

    /**
     * Links a menu type to the screen constructor for it; the bounds tie the screen's menu type M
     * to the registered menu type.
     */
    interface MenuScreenSink {
        <M extends AbstractContainerMenu, U extends Screen & MenuAccess<M>> void register(
                MenuType<? extends M> type, MenuScreens.ScreenConstructor<M, U> constructor);
    }

    /**
     * Generic per call, so a renderer provider for T can be registered against any entity type
     * whose entities are T.
     */
    interface RendererSink {
        <T extends Entity> void registerEntityRenderer(
                EntityType<? extends T> type, EntityRendererProvider<T> renderer);
    }

    @FunctionalInterface
    interface ItemColorSink {
        /**
         * Varargs lets one color handler cover several items or blocks in a single call.
         */
        void register(ItemColor color, ItemLike... items);
    }

    @FunctionalInterface
    interface KeySink {
        void register(KeyMapping mapping);
    }

    @FunctionalInterface
    interface ItemHandSink {
        /**
         * Binds an item to a HandPose; its defaults return no arm pose and apply no transform
         * unless overridden.
         */
        void register(Item item, HandPose pose);
    }

    @FunctionalInterface
    interface ItemPropertySink {
        void register(Item item, ResourceLocation propertyId, ClampedItemPropertyFunction property);
    }

    /**
     * Pairs a particle type with a sprite-set provider for the same options type T.
     */
    interface ParticleSink {
        <T extends ParticleOptions> void registerSpriteSet(
                ParticleType<T> type, ParticleEngine.SpriteParticleRegistration<T> provider);
    }

    @FunctionalInterface
    interface ReloadListenerSink {
        /** Register one client resource-reload listener. */
        void registerReloadListener(PreparableReloadListener listener);
    }

    public interface ShaderSink {
        ResourceProvider getResourceProvider();

        /**
         * May throw IOException, so callers must handle a shader that fails to load; onLoaded
         * receives the resulting ShaderInstance.
         */
        void registerShader(
                ResourceLocation id, VertexFormat format, Consumer<ShaderInstance> onLoaded)
                throws IOException;
    }
}

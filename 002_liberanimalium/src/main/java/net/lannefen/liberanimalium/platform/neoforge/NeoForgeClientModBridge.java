/*
 * Forwards the NeoForge client registration and setup events to the platform-neutral listener
 * lists in ClientEvents. Each handler wraps the event's own register method in the matching
 * ClientServices sink. It then hands that one sink to every consumer in the list, so consumers
 * never touch the NeoForge event type. A consumer must be in its list before NeoForge fires the
 * event, or it is not called for it.
 */
package net.lannefen.liberanimalium.platform.neoforge;

import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.IOException;
import java.util.function.Consumer;

import net.lannefen.liberanimalium.platform.client.ClientServices;
import net.lannefen.liberanimalium.platform.event.ClientEvents;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceProvider;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;

public final class NeoForgeClientModBridge {

    private NeoForgeClientModBridge() {}

    @SubscribeEvent
    public static void onRegisterClientReloadListeners(RegisterClientReloadListenersEvent event) {
        // The method reference binds to this event instance, and every reload-listener consumer
        // registers through that one sink in list order.
        ClientServices.ReloadListenerSink reloadSink = event::registerReloadListener;
        for (var consumer : ClientEvents.CLIENT_RELOAD_LISTENERS.all()) consumer.accept(reloadSink);
    }

    @SubscribeEvent
    public static void onRegisterParticleProviders(RegisterParticleProvidersEvent event) {
        ClientServices.ParticleSink particleSink = event::registerSpriteSet;
        for (var consumer : ClientEvents.PARTICLE_PROVIDERS.all()) consumer.accept(particleSink);
    }

    @SubscribeEvent
    public static void onRegisterRenderers(EntityRenderersEvent.RegisterRenderers event) {
        ClientServices.RendererSink rendererSink = event::registerEntityRenderer;
        for (var consumer : ClientEvents.ENTITY_RENDERERS.all()) consumer.accept(rendererSink);
    }

    @SubscribeEvent
    public static void onRegisterKeyMappings(RegisterKeyMappingsEvent event) {
        ClientServices.KeySink keySink = event::register;
        for (var consumer : ClientEvents.KEY_MAPPINGS.all()) consumer.accept(keySink);
    }

    @SubscribeEvent
    public static void onRegisterShaders(RegisterShadersEvent event) {
        // The shader sink has two methods, so it is an anonymous class rather than a method
        // reference; both methods read from this event.
        ClientServices.ShaderSink shaderSink = new ClientServices.ShaderSink() {
            @Override
            public ResourceProvider getResourceProvider() {
                return event.getResourceProvider();
            }

            @Override
            public void registerShader(ResourceLocation id, VertexFormat format,
                                       Consumer<ShaderInstance> onLoaded) throws IOException {
                // Constructing the ShaderInstance loads the shader definition through the event's
                // resource provider and can throw IOException, which the sink method declares;
                // onLoaded is handed to the event unchanged so the caller later receives the
                // loaded instance.
                event.registerShader(new ShaderInstance(event.getResourceProvider(), id, format), onLoaded);
            }
        };
        for (var consumer : ClientEvents.SHADERS.all()) consumer.accept(shaderSink);
    }

    @SubscribeEvent
    public static void onRegisterItemColors(RegisterColorHandlersEvent.Item event) {
        ClientServices.ItemColorSink colorSink = event::register;
        for (var consumer : ClientEvents.ITEM_COLORS.all()) consumer.accept(colorSink);
    }

    @SubscribeEvent
    public static void onRegisterMenuScreens(RegisterMenuScreensEvent event) {
        ClientServices.MenuScreenSink screenSink = event::register;
        for (var consumer : ClientEvents.MENU_SCREENS.all()) consumer.accept(screenSink);
    }

    @SubscribeEvent
    public static void onRegisterClientExtensions(RegisterClientExtensionsEvent event) {
        // Each consumer call with an item and its HandPose goes through
        // NeoForgeClientServices.itemHand, which registers one client item extension for that item
        // on this event.
        ClientServices.ItemHandSink handSink =
            (item, pose) -> NeoForgeClientServices.itemHand(event, item, pose);
        for (var consumer : ClientEvents.ITEM_HANDS.all()) consumer.accept(handSink);
    }

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // enqueueWork defers the block to the main client thread rather than running it on the
        // parallel setup worker.
        event.enqueueWork(() -> {
            ClientServices.ItemPropertySink propertySink = ItemProperties::register;
            for (var consumer : ClientEvents.ITEM_PROPERTIES.all()) consumer.accept(propertySink);
            // Item properties are registered first, so CLIENT_SETUP runnables already find every
            // property added through ITEM_PROPERTIES.
            for (var runnable : ClientEvents.CLIENT_SETUP.all()) runnable.run();
        });
    }
}

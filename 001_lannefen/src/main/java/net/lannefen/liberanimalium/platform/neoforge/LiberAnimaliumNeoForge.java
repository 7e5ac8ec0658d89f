/*
 * Wires the mod into NeoForge while the mod is being constructed. It registers content, maps two
 * old-namespace ids onto their new ones and runs the shared init. It also attaches the event
 * bridge classes to the game bus and the mod bus. Shared setup is deferred until the common setup
 * event, and the client bridges are attached only when the platform reports a client.
 */
package net.lannefen.liberanimalium.platform.neoforge;

import net.lannefen.liberanimalium.LiberAnimalium;
import net.lannefen.liberanimalium.attack.client.particle.FaunaParticles;
import net.lannefen.liberanimalium.body.effect.FaunaEffects;
import net.lannefen.liberanimalium.body.nav.noise.FaunaGameEvents;
import net.lannefen.liberanimalium.body.registry.FaunaEntities;
import net.lannefen.liberanimalium.platform.Services;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.common.NeoForge;

// Common-side NeoForge bootstrap.
@Mod("faunaengine")
public final class LiberAnimaliumNeoForge {
    public LiberAnimaliumNeoForge(final IEventBus modBus, final ModContainer container) {
        // Register content, then alias the old liberanimalium ids onto the faunaengine ones.
        FaunaEntities.register();
        FaunaParticles.register();
        FaunaEffects.register();
        FaunaGameEvents.register();
        // An alias makes lookups by the liberanimalium id resolve to the faunaengine entry, so
        // references that still use the old id keep working.
        BuiltInRegistries.ENTITY_TYPE.addAlias(
                ResourceLocation.fromNamespaceAndPath("liberanimalium", "attack_projectile"),
                ResourceLocation.fromNamespaceAndPath("faunaengine", "attack_projectile"));
        BuiltInRegistries.MOB_EFFECT.addAlias(
                ResourceLocation.fromNamespaceAndPath("liberanimalium", "injury"),
                ResourceLocation.fromNamespaceAndPath("faunaengine", "injury"));

        modBus.addListener(this::commonSetup);
        LiberAnimalium.init();

        // Registering a class rather than an instance subscribes only its static @SubscribeEvent
        // methods.
        NeoForge.EVENT_BUS.register(NeoForgeCommonBridge.class);
        modBus.register(NeoForgeModBridge.class);
        if (Services.platform().isClient()) Client.register(modBus);
    }

    private void commonSetup(final FMLCommonSetupEvent event) {
        // enqueueWork defers setup to the main thread after the parallel setup phase instead of
        // running it on the event's worker thread.
        event.enqueueWork(LiberAnimalium::setup);
    }

    // Used only on the client, so the client bridges are never registered on a server.
    private static final class Client {
        static void register(final IEventBus modBus) {
            NeoForge.EVENT_BUS.register(NeoForgeClientBridge.class);
            modBus.register(NeoForgeClientModBridge.class);
        }
    }
}

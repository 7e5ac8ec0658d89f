/*
 * Mod entry point for NeoForge. The constructor first registers entities, particles, effects and
 * game events, then runs the shared init. After that it hooks the common and mod bridge classes
 * onto the game bus and the mod bus, and adds the client bridges only when running on a client.
 * The rest of setup waits for the common setup event.
 */
package net.lannefen.liberanimalium.platform.neoforge;

import net.lannefen.liberanimalium.LiberAnimalium;
import net.lannefen.liberanimalium.attack.client.particle.FaunaParticles;
import net.lannefen.liberanimalium.body.effect.FaunaEffects;
import net.lannefen.liberanimalium.body.nav.noise.FaunaGameEvents;
import net.lannefen.liberanimalium.body.registry.FaunaEntities;
import net.lannefen.liberanimalium.platform.Services;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.common.NeoForge;

@Mod("liberanimalium")
public final class LiberAnimaliumNeoForge {

    public LiberAnimaliumNeoForge(IEventBus modBus, ModContainer container) {
        FaunaEntities.register();
        FaunaParticles.register();
        FaunaEffects.register();
        FaunaGameEvents.register();
        modBus.addListener(this::commonSetup);
        LiberAnimalium.init();

        NeoForge.EVENT_BUS.register(NeoForgeCommonBridge.class);
        modBus.register(NeoForgeModBridge.class);

        if (Services.platform().isClient()) {
            Client.register(modBus);
        }
    }

    private void commonSetup(FMLCommonSetupEvent event) {
        // enqueueWork holds LiberAnimalium.setup back until the parallel setup work is done, and
        // then runs it on the main thread instead of the setup worker thread.
        event.enqueueWork(LiberAnimalium::setup);
    }

    /**
     * The client bridge classes are named only inside this nested class, so they are loaded only
     * when register is actually called, which happens on a client.
     */
    private static final class Client {

        static void register(IEventBus modBus) {
            NeoForge.EVENT_BUS.register(NeoForgeClientBridge.class);
            modBus.register(NeoForgeClientModBridge.class);
        }
    }
}

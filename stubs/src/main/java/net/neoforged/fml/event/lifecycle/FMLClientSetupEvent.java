// Stand-in for the host API type net.neoforged.fml.event.lifecycle.FMLClientSetupEvent (skeleton; no registry serves it).
package net.neoforged.fml.event.lifecycle;

public class FMLClientSetupEvent {
}

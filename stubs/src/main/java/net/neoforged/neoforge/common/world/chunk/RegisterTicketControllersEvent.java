// Stand-in for NeoForge's net.neoforged.neoforge.common.world.chunk.RegisterTicketControllersEvent.
package net.neoforged.neoforge.common.world.chunk;

import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterTicketControllersEvent extends Event implements IModBusEvent {
    private final Map<ResourceLocation, TicketController> controllers;

    public RegisterTicketControllersEvent(Map<ResourceLocation, TicketController> controllers) {
        this.controllers = controllers;
    }

    public void register(TicketController controller) {
        if (controllers.containsKey(controller.id())) {
            throw new IllegalArgumentException("Attempted to register two controllers with the same ID " + controller.id());
        }
        controllers.put(controller.id(), controller);
        controller.markRegistered();
    }
}

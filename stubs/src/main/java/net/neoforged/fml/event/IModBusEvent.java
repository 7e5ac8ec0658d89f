// Stand-in for FML's net.neoforged.fml.event.IModBusEvent: marker for events posted on a mod's own bus.
package net.neoforged.fml.event;

public interface IModBusEvent {
}

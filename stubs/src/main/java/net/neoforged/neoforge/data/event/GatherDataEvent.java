// Stand-in for NeoForge's net.neoforged.neoforge.data.event.GatherDataEvent: posted only on data runs (never by this launcher).
package net.neoforged.neoforge.data.event;

import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class GatherDataEvent extends Event implements IModBusEvent {
}

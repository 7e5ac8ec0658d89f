// Stand-in for NeoForge's net.neoforged.neoforge.event.TagsUpdatedEvent: tags were (re)loaded.
package net.neoforged.neoforge.event;

import net.neoforged.bus.api.Event;

public class TagsUpdatedEvent extends Event {
    public enum UpdateCause {
        SERVER_DATA_LOAD,
        CLIENT_PACKET_RECEIVED
    }

    private final UpdateCause updateCause;

    /**
     * Takes only the cause; NeoForge's also takes registry access.
     */
    public TagsUpdatedEvent(UpdateCause updateCause) {
        this.updateCause = updateCause;
    }

    public UpdateCause getUpdateCause() {
        return updateCause;
    }
}

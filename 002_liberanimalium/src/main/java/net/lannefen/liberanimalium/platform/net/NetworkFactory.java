package net.lannefen.liberanimalium.platform.net;

import net.minecraft.resources.ResourceLocation;

/**
 * On NeoForge, opening a channel after registration throws IllegalStateException.
 */
public interface NetworkFactory {
    /**
     * Opens a channel.
     *
     * <p>Every message must be declared before the loader's registration event fires. Open it in common setup at the latest.</p>
     *
     * @param optional whether a side without this channel may still connect
     */
    Channel channel(ResourceLocation id, String protocolVersion, boolean optional);
}

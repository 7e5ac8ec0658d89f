// Stand-in for NeoForge's net.neoforged.neoforge.client.extensions.common.ClientExtensionsManager: registered client extensions.
package net.neoforged.neoforge.client.extensions.common;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.world.item.Item;

/**
 * Holds client item extensions keyed by item identity.
 */
public final class ClientExtensionsManager {
    static final Map<Item, IClientItemExtensions> ITEMS = new IdentityHashMap<>();

    private ClientExtensionsManager() {
    }
}

package net.lannefen.bookofdragons.discovery;

import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;

import net.lannefen.bookofdragons.datagen.data.DragonDiscoveryData;
import net.minecraft.world.entity.player.Player;

/**
 * Looks up a player's discovery data through a function installed by the
 * mod's entry point.
 */
public final class DiscoveryStore {

    private DiscoveryStore() {
    }

    /**
     * volatile so a lookup installed on one thread is seen by others. Calling install again
     * replaces the lookup.
     */
    private static volatile Function<Player, Optional<DragonDiscoveryData>> lookup;

    /** The player's record of dragons; throws if no lookup has been installed yet. */
    public static Optional<DragonDiscoveryData> get(Player player) {
        // Read once into a local so the null check and the call use the same function.
        Function<Player, Optional<DragonDiscoveryData>> installed = lookup;
        if (installed == null) {
            throw new IllegalStateException("no discovery store installed: the mod's entry installs one while the mod is built");
        }
        return installed.apply(player);
    }

    public static void install(Function<Player, Optional<DragonDiscoveryData>> lookup) {
        // Null is rejected, so a null field in get can only mean nothing has been installed.
        DiscoveryStore.lookup = Objects.requireNonNull(lookup, "lookup");
    }
}

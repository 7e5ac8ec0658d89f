package net.lannefen.liberanimalium.platform.registry;

import java.util.function.Consumer;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

/**
 * Platform-specific menu support: creates a {@link MenuType} from a
 * buffer-reading constructor and opens a menu screen with extra data.
 */
public interface MenuFactory {

    /** Builds a menu from its container id, the player inventory and the extra data buffer. */
    @FunctionalInterface
    interface Constructor<T extends AbstractContainerMenu> {
        /**
         * The buffer holds exactly what open's extra consumer wrote. The constructor must read
         * fields in the same order and types they were written, or the menu is built from
         * misaligned data.
         */
        T create(int containerId, Inventory playerInv, FriendlyByteBuf buf);
    }

    <T extends AbstractContainerMenu> MenuType<T> type(Constructor<T> factory);

    /**
     * Open {@code provider}'s screen for {@code player}; {@code extra} fills the
     * buffer handed to the menu constructor.
     */
    void open(ServerPlayer player, MenuProvider provider, Consumer<FriendlyByteBuf> extra);

}

package net.lannefen.liberanimalium.platform.neoforge;

import java.util.function.Consumer;

import net.lannefen.liberanimalium.platform.registry.MenuFactory;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;

/**
 * NeoForge menus: the menu type reads its extra data from the buffer NeoForge sends with the
 * open, and open writes that buffer.
 */
final class NeoForgeMenus implements MenuFactory {
    @Override
    public <T extends AbstractContainerMenu> MenuType<T> type(final Constructor<T> factory) {
        return IMenuTypeExtension.create(factory::create);
    }

    @Override
    public void open(final ServerPlayer player, final MenuProvider provider, final Consumer<FriendlyByteBuf> extra) {
        // NeoForge hands a registry-aware buffer; it is a FriendlyByteBuf, so extra writes to it
        // as it is.
        player.openMenu(provider, extra::accept);
    }
}

// Stand-in for Minecraft's net.minecraft.client.gui.screens.MenuScreens: which screen opens for which menu type.
package net.minecraft.client.gui.screens;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.MenuAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

public class MenuScreens {
    private static final Map<MenuType<?>, ScreenConstructor<?, ?>> SCREENS = new HashMap<>();

    private MenuScreens() {}

    public static <M extends AbstractContainerMenu, U extends Screen & MenuAccess<M>> void register(MenuType<? extends M> type,
                                                                                                 ScreenConstructor<M, U> factory) {
        // A second registration for the same type silently replaces the first here, whereas the
        // game's register throws IllegalStateException on a duplicate.
        SCREENS.put(type, factory);
    }

    @SuppressWarnings("unchecked")
    public static <T extends AbstractContainerMenu> void create(MenuType<T> type, Minecraft minecraft, int containerId, Component title) {
        ScreenConstructor<T, ?> factory = (ScreenConstructor<T, ?>) SCREENS.get(type);
        // An unregistered menu type just does nothing here, where the game logs a warning that it
        // failed to create the screen.
        if (factory != null && minecraft.player != null) {
            factory.fromPacket(title, type, minecraft, containerId);
        }
    }

    /** Stand-in hook: the server opened a menu; build the client's menu from the extra data and open its screen. */
    @SuppressWarnings("unchecked")
    public static <T extends AbstractContainerMenu> void openFromServer(MenuType<T> type, Minecraft minecraft, int containerId, Component title,
                                                                        net.minecraft.network.RegistryFriendlyByteBuf extraData) {
        if (minecraft.player == null) return;
        T menu = type.create(containerId, minecraft.player.getInventory(), extraData);
        minecraft.player.containerMenu = menu;
        ScreenConstructor<T, ?> factory = (ScreenConstructor<T, ?>) SCREENS.get(type);
        if (factory != null) minecraft.setScreen(factory.create(menu, minecraft.player.getInventory(), title));
    }

    public static boolean hasScreen(MenuType<?> type) {
        return SCREENS.containsKey(type);
    }

    /** Stand-in hook: the screen constructor registered for a menu type, or null. */
    @SuppressWarnings("unchecked")
    public static <M extends AbstractContainerMenu> ScreenConstructor<M, ?> getConstructor(MenuType<? extends M> type) {
        return (ScreenConstructor<M, ?>) SCREENS.get(type);
    }

    @FunctionalInterface
    public interface ScreenConstructor<T extends AbstractContainerMenu, U extends Screen & MenuAccess<T>> {
        default void fromPacket(Component title, MenuType<T> type, Minecraft minecraft, int containerId) {
            T menu = type.create(containerId, minecraft.player.getInventory());
            minecraft.setScreen(create(menu, minecraft.player.getInventory(), title));
        }

        U create(T menu, Inventory inventory, Component title);
    }
}

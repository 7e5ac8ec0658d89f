// Stand-in for Minecraft's net.minecraft.core.component.DataComponents: only what this project calls.
package net.minecraft.core.component;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.DyedItemColor;

public final class DataComponents {
    public static final DataComponentType<CustomData> CUSTOM_DATA = register("custom_data");
    public static final DataComponentType<Component> CUSTOM_NAME = register("custom_name");
    public static final DataComponentType<DyedItemColor> DYED_COLOR = register("dyed_color");

    private DataComponents() {}

    /**
     * Every type here is built with no codec, so codec() is null and isTransient() is true,
     * whereas Minecraft makes custom data, custom name and dyed color persistent and saves them
     * with the item.
     */
    private static <T> DataComponentType<T> register(String name) {
        return Registry.register(BuiltInRegistries.DATA_COMPONENT_TYPE, name, DataComponentType.<T>builder().build());
    }
}

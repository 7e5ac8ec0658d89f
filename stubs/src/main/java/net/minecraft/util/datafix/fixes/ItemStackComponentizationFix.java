// Stand-in for Minecraft's net.minecraft.util.datafix.fixes.ItemStackComponentizationFix: only the mixin target shape.
package net.minecraft.util.datafix.fixes;

import com.mojang.serialization.Dynamic;

public class ItemStackComponentizationFix {
    /** Mixin target; the stand-in performs no componentization. */
    private static void fixItemStack(ItemStackData data, Dynamic<?> tag) {
    }

    static class ItemStackData {
        private final String item;
        private Dynamic<?> components;
        private Dynamic<?> tag;

        ItemStackData(String item, Dynamic<?> components, Dynamic<?> tag) {
            this.item = item;
            this.components = components;
            this.tag = tag;
        }
    }
}

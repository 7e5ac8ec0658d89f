// Stand-in for NeoForge's net.neoforged.neoforge.client.event.RegisterColorHandlersEvent: item tint handlers.
package net.neoforged.neoforge.client.event;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.color.item.ItemColor;
import net.minecraft.world.level.ItemLike;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/**
 * Maps each given item to its tint handler; registering an item again replaces its handler.
 */
public abstract class RegisterColorHandlersEvent extends Event implements IModBusEvent {
    protected RegisterColorHandlersEvent() {
    }

    public static class Item extends RegisterColorHandlersEvent {
        private final Map<ItemLike, ItemColor> colors = new LinkedHashMap<>();

        public Item() {
        }

        public void register(ItemColor itemColor, ItemLike... items) {
            for (ItemLike item : items) colors.put(item, itemColor);
        }

        public Map<ItemLike, ItemColor> getColors() {
            return colors;
        }
    }
}

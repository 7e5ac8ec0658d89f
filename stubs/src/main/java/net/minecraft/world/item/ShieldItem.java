// Stand-in for Minecraft's net.minecraft.world.item.ShieldItem: only what this project calls.
package net.minecraft.world.item;

public class ShieldItem extends Item {
    public ShieldItem(Properties properties) {
        super(properties);
    }
}

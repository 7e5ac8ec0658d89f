// Stand-in for Minecraft's net.minecraft.world.item.SwordItem: only what this project calls.
package net.minecraft.world.item;

public class SwordItem extends Item {
    public SwordItem(Properties properties) {
        super(properties);
    }
}

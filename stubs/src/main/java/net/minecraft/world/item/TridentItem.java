// Stand-in for Minecraft's net.minecraft.world.item.TridentItem: only what this project calls.
package net.minecraft.world.item;

public class TridentItem extends Item {
    public TridentItem(Properties properties) {
        super(properties);
    }
}

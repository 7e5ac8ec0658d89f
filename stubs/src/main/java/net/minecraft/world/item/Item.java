// Stand-in for the host API type net.minecraft.world.item.Item (skeleton; no registry serves it).
package net.minecraft.world.item;

public class Item {
    public static class Properties {
    }
}

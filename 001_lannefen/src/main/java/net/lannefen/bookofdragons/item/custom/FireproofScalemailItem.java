package net.lannefen.bookofdragons.item.custom;

import net.minecraft.world.item.Item;

/**
 * Fireproof scalemail: shed dragon scales worked into mail. A crafting material; whether it burns
 * is set by the properties it is registered with.
 */
public class FireproofScalemailItem extends Item {

    public FireproofScalemailItem(Properties properties) {
        super(properties);
    }
}

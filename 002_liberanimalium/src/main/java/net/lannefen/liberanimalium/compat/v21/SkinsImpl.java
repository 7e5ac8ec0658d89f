/*
 * Returns the texture location from the client player's current skin data.
 */
package net.lannefen.liberanimalium.compat.v21;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;

public final class SkinsImpl {

    private SkinsImpl() {}

    public static ResourceLocation texture(AbstractClientPlayer player) {
        return player.getSkin().texture();
    }
}

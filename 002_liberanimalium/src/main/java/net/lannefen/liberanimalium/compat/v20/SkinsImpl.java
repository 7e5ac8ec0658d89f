/*
 * Returns a client player's skin texture location by asking the player object directly.
 */
package net.lannefen.liberanimalium.compat.v20;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;

/** Player-skin texture lookup. */
public final class SkinsImpl {
    private SkinsImpl() {}

    public static ResourceLocation texture(AbstractClientPlayer player) {
        return player.m_108560_();
    }
}

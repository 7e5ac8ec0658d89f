package net.lannefen.liberanimalium.compat;

import net.lannefen.liberanimalium.compat.v21.SkinsImpl;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;

/**
 * The skin texture of a player. One call on this version; the access path lives entirely in
 * {@code v21/SkinsImpl}.
 */
public final class Skins {

    private Skins() {
    }

    /** The player's skin texture. */
    public static ResourceLocation texture(AbstractClientPlayer player) {
        // SkinsImpl reads the texture from the player's current skin record on each call.
        return SkinsImpl.texture(player);
    }
}

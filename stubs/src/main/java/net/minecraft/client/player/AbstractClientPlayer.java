// Stand-in for Minecraft's net.minecraft.client.player.AbstractClientPlayer: a player as the client sees it.
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

public abstract class AbstractClientPlayer extends Player {
    private static final PlayerSkin DEFAULT_SKIN = new PlayerSkin(
            ResourceLocation.fromNamespaceAndPath("minecraft", "textures/entity/player/wide/steve.png"), null, null, null,
            PlayerSkin.Model.WIDE, true);

    public final ClientLevel clientLevel;
    private PlayerSkin skin = DEFAULT_SKIN;

    protected AbstractClientPlayer(ClientLevel level) {
        super(level);
        this.clientLevel = level;
    }

    public PlayerSkin getSkin() {
        // Returns the fixed wide default skin until setSkin is called, where Minecraft picks the
        // skin from the player's profile.
        return skin;
    }

    /** Stand-in hook. */
    public void setSkin(PlayerSkin skin) {
        this.skin = skin;
    }

    public boolean isCapeLoaded() {
        return false;
    }
}

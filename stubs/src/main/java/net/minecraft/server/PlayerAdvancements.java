// Stand-in for Minecraft's net.minecraft.server.PlayerAdvancements: only what this project calls.
package net.minecraft.server;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.server.level.ServerPlayer;

/** The criteria one player has been awarded, as "advancement/criterion" strings. */
public class PlayerAdvancements {
    private final ServerPlayer player;
    private final Set<String> awarded = new LinkedHashSet<>();

    public PlayerAdvancements(ServerPlayer player) {
        this.player = player;
    }

    public ServerPlayer getPlayer() { return player; }

    public boolean award(String advancement, String criterion) { return awarded.add(advancement + "/" + criterion); }

    public boolean isAwarded(String advancement, String criterion) { return awarded.contains(advancement + "/" + criterion); }

    public Set<String> awarded() { return awarded; }
}

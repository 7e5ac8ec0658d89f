// Stand-in for Minecraft's net.minecraft.server.level.ServerPlayer: only what this project calls.
package net.minecraft.server.level;

import java.util.List;
import java.util.UUID;

import net.minecraft.commands.CommandSource;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.stats.ServerRecipeBook;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;

public class ServerPlayer extends Player implements CommandSource {
    public final MinecraftServer server;
    public ServerGamePacketListenerImpl connection;
    private GameType gameMode = GameType.SURVIVAL;
    private final ServerRecipeBook recipeBook = new ServerRecipeBook();
    private final PlayerAdvancements advancements = new PlayerAdvancements(this);
    private ResourceKey<Level> respawnDimension = Level.OVERWORLD;
    private BlockPos respawnPosition;
    /** System and action-bar messages sent to this player, oldest first (the same list as getReceivedMessages()). */
    public final List<Component> receivedMessages;

    public ServerPlayer(MinecraftServer server, ServerLevel level, UUID uuid, String name) {
        super(level, level.getSharedSpawnPos(), 0.0F, uuid, name);
        this.server = server;
        this.receivedMessages = messages;
        // In the game the connection is set when the player list places the new player; this stub
        // makes one here, so it is never null after construction.
        this.connection = new ServerGamePacketListenerImpl(this);
    }

    public ServerLevel serverLevel() { return (ServerLevel) level(); }

    @Override
    public MinecraftServer getServer() { return server; }

    @Override
    public boolean hasPermissions(int level) { return server.getPlayerList().getPermissionLevel(this) >= level; }

    public GameType gameMode() { return gameMode; }

    public boolean setGameMode(GameType mode) {
        // Beyond the field, the game's version posts NeoForge's game mode event, updates abilities
        // and tells clients; this stub only stores the mode.
        if (mode == gameMode) return false;
        gameMode = mode;
        return true;
    }

    @Override
    public boolean isSpectator() { return gameMode == GameType.SPECTATOR; }

    @Override
    public boolean isCreative() { return gameMode == GameType.CREATIVE; }

    public ServerRecipeBook getRecipeBook() { return recipeBook; }

    public PlayerAdvancements getAdvancements() { return advancements; }

    @Override
    public boolean acceptsSuccess() { return true; }

    @Override
    public boolean acceptsFailure() { return true; }

    @Override
    public boolean shouldInformAdmins() { return true; }

    /** A command source for this player with the permission level the player list grants. */
    public net.minecraft.commands.CommandSourceStack createCommandSourceStack() {
        return new net.minecraft.commands.CommandSourceStack(this, position(), serverLevel(),
                server.getPlayerList().getPermissionLevel(this), getScoreboardName(), getName(), server, this);
    }

    public BlockPos getRespawnPosition() { return respawnPosition; }

    public ResourceKey<Level> getRespawnDimension() { return respawnDimension; }

    public void setRespawnPosition(ResourceKey<Level> dimension, BlockPos pos, float angle, boolean forced, boolean sendMessage) {
        // The game also stores the angle and forced flag and can message the player; this stub
        // keeps only dimension and position.
        this.respawnDimension = pos == null ? Level.OVERWORLD : dimension;
        this.respawnPosition = pos;
    }

    @Override
    public void sendSystemMessage(Component message) { super.sendSystemMessage(message); }

    public void sendSystemMessage(Component message, boolean overlay) {
        if (overlay) displayClientMessage(message, true);
        else sendSystemMessage(message);
    }

    /** Moves the player into another level of the same server. */
    public void changeLevel(ServerLevel target, double x, double y, double z) {
        ServerLevel from = serverLevel();
        if (from != target) {
            from.removeEntityFromLevel(this);
            setLevel(target);
            target.addNewPlayer(this);
        }
        teleportTo(x, y, z);
    }

    /** Drops the selected stack (fullStack) or one of it, thrown by this player; false when the hand is empty. */
    public boolean drop(boolean fullStack) {
        var inv = getInventory();
        net.minecraft.world.item.ItemStack selected = inv.getSelected();
        if (selected.isEmpty()) return false;
        net.minecraft.world.item.ItemStack removed = inv.removeItem(inv.selected, fullStack ? selected.getCount() : 1);
        return drop(removed, false, true) != null;
    }

    private int containerCounter;

    public java.util.OptionalInt openMenu(@javax.annotation.Nullable net.minecraft.world.MenuProvider provider) {
        return openMenu(provider, buf -> {});
    }

    /**
     * NeoForge's openMenu: makes the menu on the server, writes the extra data, and (in this one-process game) has the
     * connected client build its own menu from that data and open the screen registered for the menu type.
     */
    public java.util.OptionalInt openMenu(@javax.annotation.Nullable net.minecraft.world.MenuProvider provider,
                                          java.util.function.Consumer<net.minecraft.network.RegistryFriendlyByteBuf> extraDataWriter) {
        if (provider == null) return java.util.OptionalInt.empty();
        if (containerMenu != null) closeContainer();
        containerCounter = containerCounter % 100 + 1;
        net.minecraft.world.inventory.AbstractContainerMenu menu = provider.createMenu(containerCounter, getInventory(), this);
        if (menu == null) return java.util.OptionalInt.empty();
        containerMenu = menu;
        net.minecraft.network.RegistryFriendlyByteBuf buf = new net.minecraft.network.RegistryFriendlyByteBuf(io.netty.buffer.Unpooled.buffer(), registryAccess());
        extraDataWriter.accept(buf);
        connection.send(new OpenScreen(menu.containerId, menu.getType(), provider.getDisplayName(), buf));
        net.neoforged.neoforge.network.registration.NetworkRegistry.openScreenOnClient(this, menu.containerId, menu.getType(), provider.getDisplayName(), buf);
        return java.util.OptionalInt.of(menu.containerId);
    }

    /** What openMenu sends to the client (recorded on the connection). */
    public record OpenScreen(int containerId, net.minecraft.world.inventory.MenuType<?> type, Component title,
                             net.minecraft.network.RegistryFriendlyByteBuf extraData) {
    }
}

// Stand-in for Minecraft's net.minecraft.commands.CommandSourceStack: only what this project calls.
package net.minecraft.commands;

import java.util.Collection;
import java.util.function.Supplier;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** Who runs a command, where, and with what permission; success and failure text go to its CommandSource. */
public class CommandSourceStack implements SharedSuggestionProvider {
    public static final SimpleCommandExceptionType ERROR_NOT_PLAYER = new SimpleCommandExceptionType(new LiteralMessage("A player is required to run this command here"));
    public static final SimpleCommandExceptionType ERROR_NOT_ENTITY = new SimpleCommandExceptionType(new LiteralMessage("An entity is required to run this command here"));

    private final CommandSource source;
    private final Vec3 worldPosition;
    private final ServerLevel level;
    private final int permissionLevel;
    private final String textName;
    private final Component displayName;
    private final MinecraftServer server;
    private final Entity entity;
    private final boolean silent;

    public CommandSourceStack(CommandSource source, Vec3 worldPosition, ServerLevel level, int permissionLevel,
                              String textName, Component displayName, MinecraftServer server, Entity entity) {
        this(source, worldPosition, level, permissionLevel, textName, displayName, server, entity, false);
    }

    protected CommandSourceStack(CommandSource source, Vec3 worldPosition, ServerLevel level, int permissionLevel,
                                 String textName, Component displayName, MinecraftServer server, Entity entity, boolean silent) {
        this.source = source;
        this.worldPosition = worldPosition;
        this.level = level;
        this.permissionLevel = permissionLevel;
        this.textName = textName;
        this.displayName = displayName;
        this.server = server;
        this.entity = entity;
        this.silent = silent;
    }

    public CommandSourceStack withSource(CommandSource source) {
        return new CommandSourceStack(source, worldPosition, level, permissionLevel, textName, displayName, server, entity, silent);
    }

    public CommandSourceStack withEntity(Entity entity) {
        return new CommandSourceStack(source, worldPosition, level, permissionLevel, entity.getName().getString(), entity.getDisplayName(), server, entity, silent);
    }

    public CommandSourceStack withPosition(Vec3 pos) {
        return new CommandSourceStack(source, pos, level, permissionLevel, textName, displayName, server, entity, silent);
    }

    public CommandSourceStack withPermission(int level) {
        return new CommandSourceStack(source, worldPosition, this.level, level, textName, displayName, server, entity, silent);
    }

    /**
     * Here the copy is always made silent; the game returns this stack unchanged when it is
     * already silent or its source alwaysAccepts(), so such sources keep their output.
     */
    public CommandSourceStack withSuppressedOutput() {
        return new CommandSourceStack(source, worldPosition, level, permissionLevel, textName, displayName, server, entity, true);
    }

    public boolean hasPermission(int level) { return permissionLevel >= level; }

    public int permissionLevel() { return permissionLevel; }

    public Vec3 getPosition() { return worldPosition; }

    public ServerLevel getLevel() { return level; }

    public MinecraftServer getServer() { return server; }

    public String getTextName() { return textName; }

    public Component getDisplayName() { return displayName; }

    public Entity getEntity() { return entity; }

    public Entity getEntityOrException() throws CommandSyntaxException {
        if (entity == null) throw ERROR_NOT_ENTITY.create();
        return entity;
    }

    public ServerPlayer getPlayer() { return entity instanceof ServerPlayer player ? player : null; }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer player) return player;
        throw ERROR_NOT_PLAYER.create();
    }

    public boolean isPlayer() { return entity instanceof ServerPlayer; }

    public CommandSource source() { return source; }

    /**
     * broadcastToAdmins is ignored in this stub, so nothing reaches admins; the game also relays
     * the message to operators when this flag is set and the source shouldInformAdmins().
     */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
        if (source.acceptsSuccess() && !silent) source.sendSystemMessage(message.get());
    }

    /**
     * The game styles the failure text red before sending it; this stub sends the component
     * unchanged.
     */
    public void sendFailure(Component message) {
        if (source.acceptsFailure() && !silent) source.sendSystemMessage(message);
    }

    /**
     * Unlike the game, this stub drops the message when silent, and it never routes it to the
     * source's player but always to the CommandSource.
     */
    public void sendSystemMessage(Component message) {
        if (!silent) source.sendSystemMessage(message);
    }

    @Override
    public Collection<String> getOnlinePlayerNames() {
        return server == null ? java.util.List.of() : java.util.Arrays.asList(server.getPlayerList().getPlayerNamesArray());
    }
}

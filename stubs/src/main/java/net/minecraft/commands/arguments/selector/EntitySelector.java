// Stand-in for Minecraft's net.minecraft.commands.arguments.selector.EntitySelector: only what this project calls.
// Understands @a @p @r @s @e with [limit=N,distance=..R|A..B|R,name=X] options, a player name, or a UUID.
package net.minecraft.commands.arguments.selector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class EntitySelector {
    public static final SimpleCommandExceptionType NO_ENTITIES = new SimpleCommandExceptionType(new LiteralMessage("No entity was found"));
    public static final SimpleCommandExceptionType NO_PLAYERS = new SimpleCommandExceptionType(new LiteralMessage("No player was found"));

    private final char kind;
    private final String playerName;
    private final UUID uuid;
    private final int limit;
    private final double minDistance;
    private final double maxDistance;
    private final String nameFilter;

    public EntitySelector(char kind, String playerName, UUID uuid, int limit, double minDistance, double maxDistance, String nameFilter) {
        this.kind = kind;
        this.playerName = playerName;
        this.uuid = uuid;
        this.limit = limit;
        this.minDistance = minDistance;
        this.maxDistance = maxDistance;
        this.nameFilter = nameFilter;
    }

    public boolean includesEntities() { return kind == 'e' || kind == 's' || uuid != null; }

    public int getMaxResults() { return limit; }

    public List<? extends Entity> findEntities(CommandSourceStack source) {
        List<Entity> found = new ArrayList<>();
        if (playerName != null) {
            ServerPlayer p = source.getServer().getPlayerList().getPlayerByName(playerName);
            if (p != null) found.add(p);
            return found;
        }
        if (uuid != null) {
            for (ServerLevel level : source.getServer().getAllLevels()) {
                Entity e = level.getEntity(uuid);
                if (e != null) {
                    found.add(e);
                    break;
                }
            }
            return found;
        }
        if (kind == 's') {
            if (source.getEntity() != null && matches(source.getEntity(), source.getPosition())) found.add(source.getEntity());
            return found;
        }
        Vec3 origin = source.getPosition();
        if (kind == 'e') {
            // The game searches only the source's level when a distance is given; here every level
            // is searched and distances are measured across levels too.
            for (ServerLevel level : source.getServer().getAllLevels()) {
                for (Entity e : level.getAllEntities()) if (!e.isRemoved() && matches(e, origin)) found.add(e);
            }
        } else {
            for (ServerPlayer p : source.getServer().getPlayerList().getPlayers()) if (matches(p, origin)) found.add(p);
        }
        if (kind == 'p') found.sort(Comparator.comparingDouble(e -> e.distanceToSqr(origin)));
        if (kind == 'r') Collections.shuffle(found);
        // With limit=N, @r and @p still give at most one entity here, while the game returns up to
        // N of them.
        int max = kind == 'p' || kind == 'r' ? Math.min(1, limit) : limit;
        return found.size() > max ? new ArrayList<>(found.subList(0, max)) : found;
    }

    private boolean matches(Entity e, Vec3 origin) {
        if (nameFilter != null && !e.getName().getString().equals(nameFilter)) return false;
        if (minDistance > 0 || maxDistance < Double.MAX_VALUE) {
            double d = Math.sqrt(e.distanceToSqr(origin));
            if (d < minDistance || d > maxDistance) return false;
        }
        return true;
    }

    public List<ServerPlayer> findPlayers(CommandSourceStack source) {
        List<ServerPlayer> out = new ArrayList<>();
        for (Entity e : findEntities(source)) if (e instanceof ServerPlayer p) out.add(p);
        return out;
    }

    public Entity findSingleEntity(CommandSourceStack source) throws CommandSyntaxException {
        List<? extends Entity> all = findEntities(source);
        if (all.isEmpty()) throw NO_ENTITIES.create();
        return all.get(0);
    }

    public ServerPlayer findSinglePlayer(CommandSourceStack source) throws CommandSyntaxException {
        List<ServerPlayer> all = findPlayers(source);
        if (all.isEmpty()) throw NO_PLAYERS.create();
        return all.get(0);
    }
}

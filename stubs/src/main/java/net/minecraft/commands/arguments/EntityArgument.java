// Stand-in for Minecraft's net.minecraft.commands.arguments.EntityArgument: only what this project calls.
package net.minecraft.commands.arguments;

import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public class EntityArgument implements ArgumentType<EntitySelector> {
    public static final SimpleCommandExceptionType ERROR_NOT_SINGLE_ENTITY = new SimpleCommandExceptionType(new LiteralMessage("Only one entity is allowed, but the provided selector allows more than one"));
    public static final SimpleCommandExceptionType ERROR_NOT_SINGLE_PLAYER = new SimpleCommandExceptionType(new LiteralMessage("Only one player is allowed, but the provided selector allows more than one"));
    public static final SimpleCommandExceptionType ERROR_ONLY_PLAYERS_ALLOWED = new SimpleCommandExceptionType(new LiteralMessage("Only players may be affected by this command, but the provided selector includes entities"));

    private final boolean single;
    private final boolean playersOnly;

    protected EntityArgument(boolean single, boolean playersOnly) {
        this.single = single;
        this.playersOnly = playersOnly;
    }

    public static EntityArgument entity() { return new EntityArgument(true, false); }

    public static EntityArgument entities() { return new EntityArgument(false, false); }

    public static EntityArgument player() { return new EntityArgument(true, true); }

    public static EntityArgument players() { return new EntityArgument(false, true); }

    public static Entity getEntity(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        return context.getArgument(name, EntitySelector.class).findSingleEntity(context.getSource());
    }

    public static Collection<? extends Entity> getEntities(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        Collection<? extends Entity> found = getOptionalEntities(context, name);
        if (found.isEmpty()) throw EntitySelector.NO_ENTITIES.create();
        return found;
    }

    public static Collection<? extends Entity> getOptionalEntities(CommandContext<CommandSourceStack> context, String name) {
        return context.getArgument(name, EntitySelector.class).findEntities(context.getSource());
    }

    public static ServerPlayer getPlayer(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        return context.getArgument(name, EntitySelector.class).findSinglePlayer(context.getSource());
    }

    public static Collection<ServerPlayer> getPlayers(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        List<ServerPlayer> found = context.getArgument(name, EntitySelector.class).findPlayers(context.getSource());
        if (found.isEmpty()) throw EntitySelector.NO_PLAYERS.create();
        return found;
    }

    @Override
    public EntitySelector parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        EntitySelector selector;
        if (reader.canRead() && reader.peek() == '@') {
            reader.skip();
            if (!reader.canRead()) throw CommandSyntaxException.at(reader, "Missing selector type");
            char kind = reader.read();
            if ("aeprs".indexOf(kind) < 0) {
                reader.setCursor(start);
                throw CommandSyntaxException.at(reader, "Unknown selector type '@" + kind + "'");
            }
            int limit = kind == 'p' || kind == 'r' || kind == 's' ? 1 : Integer.MAX_VALUE;
            double min = 0, max = Double.MAX_VALUE;
            String nameFilter = null;
            if (reader.canRead() && reader.peek() == '[') {
                reader.skip();
                while (reader.canRead() && reader.peek() != ']') {
                    reader.skipWhitespace();
                    String key = reader.readUnquotedString();
                    reader.skipWhitespace();
                    reader.expect('=');
                    reader.skipWhitespace();
                    switch (key) {
                        // Any limit is taken here, including 0 or negative; the game rejects a
                        // limit below 1.
                        case "limit" -> limit = reader.readInt();
                        // The game's name=!X form for excluding a name is not understood here, and
                        // the '!' makes parsing fail.
                        case "name" -> nameFilter = reader.readString();
                        // Negative bounds and a minimum above the maximum are accepted here; the
                        // game rejects both.
                        case "distance" -> {
                            String range = readRange(reader);
                            int dots = range.indexOf("..");
                            try {
                                if (dots < 0) {
                                    min = max = Double.parseDouble(range);
                                } else {
                                    if (dots > 0) min = Double.parseDouble(range.substring(0, dots));
                                    if (dots + 2 < range.length()) max = Double.parseDouble(range.substring(dots + 2));
                                }
                            } catch (NumberFormatException e) {
                                throw CommandSyntaxException.at(reader, "Invalid distance '" + range + "'");
                            }
                        }
                        // Only limit, name and distance exist in this stub; every other option the
                        // game accepts, such as type, tag or sort, fails here as unknown.
                        default -> throw CommandSyntaxException.at(reader, "Unknown option '" + key + "'");
                    }
                    reader.skipWhitespace();
                    if (reader.canRead() && reader.peek() == ',') reader.skip();
                }
                reader.expect(']');
            }
            selector = new EntitySelector(kind, null, null, limit, min, max, nameFilter);
            if (single && limit > 1) {
                reader.setCursor(start);
                throw (playersOnly ? ERROR_NOT_SINGLE_PLAYER : ERROR_NOT_SINGLE_ENTITY).createWithContext(reader);
            }
            // The game also rejects a UUID for a players-only argument, since it can name any
            // entity; here a UUID passes and findPlayers later drops any non-player it finds.
            if (playersOnly && kind == 'e') {
                reader.setCursor(start);
                throw ERROR_ONLY_PLAYERS_ALLOWED.createWithContext(reader);
            }
        } else {
            String word = reader.readUnquotedString();
            // Names of any length are taken here; the game rejects a name longer than 16
            // characters that is not a UUID.
            if (word.isEmpty()) throw CommandSyntaxException.at(reader, "Invalid name or UUID");
            UUID uuid = null;
            try {
                uuid = UUID.fromString(word);
            } catch (IllegalArgumentException ignored) {
                // a player name
            }
            selector = uuid != null ? new EntitySelector('e', null, uuid, 1, 0, Double.MAX_VALUE, null)
                    : new EntitySelector('a', word, null, 1, 0, Double.MAX_VALUE, null);
        }
        return selector;
    }

    private static String readRange(StringReader reader) {
        int start = reader.getCursor();
        while (reader.canRead() && (StringReader.isAllowedNumber(reader.peek()))) reader.skip();
        return reader.getString().substring(start, reader.getCursor());
    }

    @Override
    public <S> CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) {
        List<String> options = new java.util.ArrayList<>(List.of("@a", "@p", "@r", "@s"));
        if (!playersOnly) options.add("@e");
        if (context.getSource() instanceof SharedSuggestionProvider provider) options.addAll(provider.getOnlinePlayerNames());
        String typed = builder.getRemaining().toLowerCase(Locale.ROOT);
        for (String o : options) if (o.toLowerCase(Locale.ROOT).startsWith(typed)) builder.suggest(o);
        return builder.buildFuture();
    }
}

/*
 * Registers an operator command that marks chosen dragon species as fully known in players' dragon
 * books. The command either fills every present species or one species named by its serialized
 * name, for the executing player or for a target selector. For each player whose discovery data is
 * found, write() sets all four discovery flags, learns every lore fact and marks matching
 * variants. The whole book is then synced to that player once, and only after that are milestone
 * checks run for each species.
 */
package net.lannefen.bookofdragons.discovery;

import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.Collection;
import java.util.List;

import net.lannefen.bookofdragons.advancement.DragonMilestones;
import net.lannefen.bookofdragons.datagen.data.DragonDiscoveryData;
import net.lannefen.bookofdragons.entity.data.DragonType;
import net.lannefen.bookofdragons.network.ControlNetwork;
import net.lannefen.bookofdragons.network.message.SyncDiscoveryDataMessage;
import net.lannefen.liberanimalium.platform.event.CommonEvents;
import net.lannefen.liberanimalium.variant.CreatureVariant;
import net.lannefen.liberanimalium.variant.CreatureVariants;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * {@code /dragonbook fill} - writes everything a book can hold about each
 * chosen species into the target players' books.
 */
public final class BookFill {

    private BookFill() {
    }

    /** Registers the command. */
    public static void init() {
        // The tree builds "/dragonbook fill all [targets]" and "/dragonbook fill <species>
        // [targets]", both gated at permission level 2. The forms without targets use
        // getPlayerOrException, so running them from a console or command block fails.
        CommonEvents.COMMANDS.register((dispatcher, context) -> dispatcher.register(
                Commands.literal("dragonbook")
                        .requires(source -> source.hasPermission(2))
                        .then(Commands.literal("fill")
                                .then(Commands.literal("all")
                                        .executes(ctx -> fill(ctx.getSource(),
                                                List.of(ctx.getSource().getPlayerOrException()), DragonType.present()))
                                        .then(Commands.argument("targets", EntityArgument.players())
                                                .executes(ctx -> fill(ctx.getSource(),
                                                        EntityArgument.getPlayers(ctx, "targets"), DragonType.present()))))
                                .then(Commands.argument("species", StringArgumentType.word())
                                        .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(
                                                DragonType.present().stream()
                                                        .map(DragonType::getSerializedName), builder))
                                        .executes(ctx -> fill(ctx.getSource(),
                                                List.of(ctx.getSource().getPlayerOrException()),
                                                species(StringArgumentType.getString(ctx, "species"))))
                                        .then(Commands.argument("targets", EntityArgument.players())
                                                .executes(ctx -> fill(ctx.getSource(),
                                                        EntityArgument.getPlayers(ctx, "targets"),
                                                        species(StringArgumentType.getString(ctx, "species")))))))));
    }

    /** The species a name asks for, empty when it asks for none. */
    private static List<DragonType> species(String name) {
        // The match ignores case, so "NIGHT_FURY" and "night_fury" pick the same type, and only
        // types listed by DragonType.present() can match.
        for (DragonType type : DragonType.present()) {
            if (type.getSerializedName().equalsIgnoreCase(name)) {
                return List.of(type);
            }
        }
        return List.of();
    }

    /**
     * An empty species list means the name matched nothing; in that case the command reports
     * failure and returns 0 without touching any player.
     */
    private static int fill(CommandSourceStack source, Collection<ServerPlayer> players, List<DragonType> types) {
        if (types.isEmpty()) {
            source.sendFailure(Component.translatable("commands.bookofdragons.dragonbook.unknown"));
            return 0;
        }
        for (ServerPlayer player : players) {
            // A player with no discovery data is skipped silently but still counts toward the
            // reported player count and the return value.
            DiscoveryStore.get(player).ifPresent(data -> {
                for (DragonType type : types) {
                    write(data, type);
                }
                // One full sync is sent after all species are written, rather than one per
                // species. Milestones are checked afterwards, against the finished data.
                ControlNetwork.sendToPlayer(new SyncDiscoveryDataMessage(data), player);
                for (DragonType type : types) {
                    DragonMilestones.wrote(player, data, type);
                }
            });
        }
        source.sendSuccess(() -> Component.translatable(
                "commands.bookofdragons.dragonbook.filled", types.size(), players.size()), true);
        return players.size();
    }

    /**
     * Each species is marked encountered, killed, tamed and bonded, then given every fact from
     * Lore.all and every creature variant whose entity type equals the species' entity type.
     */
    private static void write(DragonDiscoveryData data, DragonType type) {
        data.setEncountered(type, true);
        data.setKilled(type, true);
        data.setTamed(type, true);
        data.setBonded(type, true);
        for (String fact : Lore.all(type.getSerializedName())) {
            data.learn(type, fact);
        }
        for (CreatureVariant variant : CreatureVariants.all()) {
            if (variant.type() == type.getEntityType()) {
                data.markVariantSeen(variant.id().toString());
            }
        }
    }
}

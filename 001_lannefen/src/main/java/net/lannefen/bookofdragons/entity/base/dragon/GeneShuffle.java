/*
 * rolls fresh wild genotypes onto chosen dragons in place, on a per-dragon period in server ticks.
 * the command writes each dragon's uuid and period into a shared map, and the end-of-tick hook
 * reads that map, finds each due dragon by uuid across all levels and replaces its genotype and
 * palette draws. entries leave the map when their dragon can no longer be found, when the stop
 * command runs or when the server stops.
 */
package net.lannefen.bookofdragons.entity.base.dragon;

import com.mojang.brigadier.arguments.IntegerArgumentType;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.lannefen.liberanimalium.genetics.GeneticsSpawner;
import net.lannefen.liberanimalium.genetics.config.SpeciesGeneticsConfig;
import net.lannefen.liberanimalium.genetics.config.SpeciesGeneticsConfigRegistry;
import net.lannefen.liberanimalium.platform.event.CommonEvents;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

/**
 * {@code /geneshuffle <targets> [ticks]}. rolls fresh wild genotypes onto dragons in place, every
 * {@code ticks} ticks (10 by default, 0 turns the shuffle off). {@code /geneshuffle stop} ends
 * every shuffle.
 */
public final class GeneShuffle {

    /**
     * dragon uuid to its period in ticks. a period of 0 is never stored, because start removes the
     * entry instead, so the modulo in tick never divides by zero.
     */
    private static final Map<UUID, Integer> SHUFFLED = new HashMap<>();

    private GeneShuffle() {
    }

    public static void init() {
        CommonEvents.SERVER_TICK_END.register((Consumer<MinecraftServer>) GeneShuffle::tick);
        CommonEvents.SERVER_STOPPING.register((Consumer<MinecraftServer>) server -> SHUFFLED.clear());
        CommonEvents.COMMANDS.register((dispatcher, registryAccess) -> dispatcher.register(
                Commands.literal("geneshuffle")
                        .requires(source -> source.hasPermission(2))
                        .then(Commands.literal("stop").executes(ctx -> {
                            SHUFFLED.clear();
                            ctx.getSource().sendSuccess(() -> Component.literal("Gene shuffle stopped"), false);
                            return 1;
                        }))
                        .then(Commands.argument("targets", EntityArgument.entities())
                                .executes(ctx -> start(EntityArgument.getEntities(ctx, "targets"), 10, ctx.getSource()))
                                .then(Commands.argument("ticks", IntegerArgumentType.integer(0, 1200))
                                        .executes(ctx -> start(EntityArgument.getEntities(ctx, "targets"),
                                                IntegerArgumentType.getInteger(ctx, "ticks"), ctx.getSource()))))));
    }

    /**
     * only dragons are counted, and a dragon turned off counts even if it was never shuffled. for
     * example, three dragons and a sheep with ticks 20 give three entries and a reply of 3, which
     * is also the command's result.
     */
    private static int start(Collection<? extends Entity> targets, int ticks, CommandSourceStack source) {
        int count = 0;
        for (Entity entity : targets) {
            if (!(entity instanceof DragonBase)) continue;
            if (ticks == 0) {
                SHUFFLED.remove(entity.getUUID());
            } else {
                SHUFFLED.put(entity.getUUID(), ticks);
            }
            count++;
        }
        // the lambda needs an effectively final copy, since count changes inside the loop.
        int shown = count;
        source.sendSuccess(() -> Component.literal(ticks == 0
                ? "Gene shuffle off for " + shown + " dragon(s)"
                : "Gene shuffle every " + ticks + " ticks for " + shown + " dragon(s)"), false);
        return count;
    }

    private static void tick(MinecraftServer server) {
        if (SHUFFLED.isEmpty()) return;
        int now = server.getTickCount();
        // an entry is due when the server tick count is a multiple of its period, so a period of
        // 10 fires on ticks 10, 20, 30, and dragons with the same period roll on the same tick.
        SHUFFLED.entrySet().removeIf(entry -> {
            if (now % entry.getValue() != 0) return false;
            DragonBase dragon = find(server, entry.getKey());
            // a dragon missing from every level is dropped for good and is not picked up again if
            // it comes back.
            if (dragon == null) return true;
            String species = dragon.speciesId();
            SpeciesGeneticsConfig config = SpeciesGeneticsConfigRegistry.getConfig(species);
            GeneticsSpawner.SpawnResult rolled = new GeneticsSpawner(dragon.getRandom())
                    .generateWildGenotype(config, species);
            dragon.setGenotypeAndDraws(rolled.genotype, rolled.paletteDraws);
            return false;
        });
    }

    /**
     * only the uuid is kept, not the level, so each level is searched in turn.
     */
    private static DragonBase find(MinecraftServer server, UUID id) {
        for (ServerLevel level : server.getAllLevels()) {
            if (level.getEntity(id) instanceof DragonBase dragon) return dragon;
        }
        return null;
    }
}

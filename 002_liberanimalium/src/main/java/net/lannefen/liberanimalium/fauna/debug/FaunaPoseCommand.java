/*
 * Registers an operator-only (permission level 2) Brigadier tree `fauna force pose <flag> [held]`
 * that forces a pose flag on an animal's mind. Flag words are suggested from the lowercased
 * PoseFlag names. forcePose goes through three checks, each of which can fail: it needs a player
 * source, a flag matching one of those names, and the nearest entity implementing AnimalHandle
 * whose mind is non-null within FaunaDebug.range(). It then calls the mind's forcePose and reports
 * the result in chat. Nearest pairs that mind with its entity so the reply can name the animal.
 */
package net.lannefen.liberanimalium.fauna.debug;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.fauna.api.AnimalHandle;
import net.lannefen.liberanimalium.fauna.api.PoseFlag;
import net.lannefen.liberanimalium.fauna.core.FaunaMind;
import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/** {@code /fauna force pose <word> [held]} -- forces a pose flag on the
 *  nearest FAUNA animal that has a mind.
 */
public final class FaunaPoseCommand {
    private FaunaPoseCommand() {}

    public static void register(final CommandDispatcher<CommandSourceStack> dispatcher) {
        // Without the optional boolean node, the flag alone runs with held=true, so the short form
        // forces the pose rather than releasing it.
        dispatcher.register(Commands.literal("fauna")
                .requires(src -> src.hasPermission(2))
                .then(Commands.literal("force")
                        .then(Commands.literal("pose")
                                .then(Commands.argument("flag", StringArgumentType.word())
                                        .suggests((ctx, builder) -> SharedSuggestionProvider
                                                .suggest(POSE_WORDS, builder))
                                        .executes(ctx -> forcePose(ctx.getSource(),
                                                StringArgumentType.getString(ctx, "flag"), true))
                                        .then(Commands.argument("held",
                                                BoolArgumentType.bool())
                                                .executes(ctx -> forcePose(ctx.getSource(),
                                                        StringArgumentType.getString(ctx, "flag"),
                                                        BoolArgumentType.getBool(ctx, "held"))))))));
    }

    /** The nearest FAUNA animal with a live mind, with its entity. */
    record Nearest(FaunaMind mind, Entity body) {}

    /** Nearest FAUNA animal with a live mind within the inspector range,
     *  or null when there is none. */
    @Nullable
    static Nearest nearest(final ServerPlayer player) {
        FaunaMind best = null;
        Entity who = null;
        // Starting at Double.MAX_VALUE lets the first candidate always win. Comparing squared
        // distances keeps the same ordering without square roots.
        double bestSq = Double.MAX_VALUE;
        // The search box is the player's bounding box grown by the range on every axis, so it is a
        // cube. An animal near a corner can be farther than the range in straight-line distance
        // and still be chosen.
        for (final Entity e : player.serverLevel()
                .getEntities((Entity) null,
                        player.getBoundingBox().inflate(FaunaDebug.range()), x -> true)) {
            if (!(e instanceof AnimalHandle h)) {
                continue;
            }
            final FaunaMind mind = h.faunaMind();
            if (mind == null) {
                continue;
            }
            final double d = e.distanceToSqr(player);
            // The strict comparison keeps the earlier-iterated entity when two are equally close.
            if (d < bestSq) {
                bestSq = d;
                best = mind;
                who = e;
            }
        }
        // The entity is assigned together with the mind, so it is non-null whenever a result is
        // returned.
        return best == null ? null : new Nearest(best, who);
    }

    /** One line of command output in the given colour. */
    static void line(final CommandSourceStack src, final ChatFormatting colour, final String s) {
        // Passing false keeps the line from being broadcast to other operators.
        src.sendSuccess(() -> Component.literal(s).withStyle(colour), false);
    }

    /**
     * Lowercased for suggestions and the error listing. Matching uses equalsIgnoreCase, so typed
     * case does not matter.
     */
    private static final List<String> POSE_WORDS = Arrays.stream(
                    PoseFlag.values())
            .map(f -> f.name().toLowerCase(Locale.ROOT)).toList();

    private static int forcePose(final CommandSourceStack src, final String word,
            final boolean held) {
        final ServerPlayer player = src.getPlayer();
        // getPlayer gives null for non-player sources such as the server console, which cannot be
        // used to locate a nearest animal.
        if (player == null) {
            src.sendFailure(Component.literal("Run this as a player."));
            return 0;
        }
        PoseFlag flag = null;
        for (final PoseFlag f
                : PoseFlag.values()) {
            if (f.name().equalsIgnoreCase(word)) {
                flag = f;
            }
        }
        // An unknown word leaves flag null and fails with the valid words.
        if (flag == null) {
            src.sendFailure(Component.literal("No such pose. One of: " + POSE_WORDS));
            return 0;
        }
        final Nearest near = nearest(player);
        if (near == null) {
            src.sendFailure(Component.literal("No FAUNA animal with a mind within "
                    + (int) FaunaDebug.range() + " blocks."));
            return 0;
        }
        final String who = near.body().getName().getString();
        // forcePose answers with the age at which a held pose lapses.
        final long until = near.mind().forcePose(flag, held);
        line(src, ChatFormatting.GREEN,
                String.format("pose %s %s on %s", flag.name().toLowerCase(Locale.ROOT),
                        held ? "held" : "released", who));
        line(src, ChatFormatting.GRAY,
                "  binds as fauna_" + flag.name().toLowerCase(Locale.ROOT)
                        + " - a species with no rule on that signal shows nothing,"
                        + " which is the difference this verb exists to tell apart");
        // The returned lapse age is shown only for a held pose; on release it is ignored.
        line(src, held ? ChatFormatting.YELLOW : ChatFormatting.GRAY,
                held ? "  lapses at age " + until + " (1536t)"
                        + " - after that the engine's own answer stands again"
                        : "  the engine's own answer stands from the next publish");
        // Success returns 1. Every failure path above returns 0 after sending a failure message.
        return 1;
    }

}

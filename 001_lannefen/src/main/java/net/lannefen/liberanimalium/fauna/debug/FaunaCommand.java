package net.lannefen.liberanimalium.fauna.debug;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.BoolArgumentType;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * The playtest debug commands under {@code /fauna}, beside {@link FaunaPoseCommand}'s
 * {@code force pose}: {@code watch} toggles the inspector for the sender, {@code pause} holds
 * every mind, {@code urges} turns the {@link UrgeProbe} on or off.
 * <p>
 * Its presence on the classpath is also what turns the debug logs on
 * ({@link net.lannefen.liberanimalium.platform.Logs}, {@link RescueLog}).
 */
public final class FaunaCommand {
    private FaunaCommand() {}

    public static void register(final CommandDispatcher<CommandSourceStack> dispatcher) {
        // Brigadier merges this literal with the other /fauna registrations.
        dispatcher.register(Commands.literal("fauna")
                .requires(src -> src.hasPermission(2))
                .then(Commands.literal("watch")
                        .executes(ctx -> watch(ctx.getSource())))
                .then(Commands.literal("pause")
                        .then(Commands.argument("on", BoolArgumentType.bool())
                                .executes(ctx -> pause(ctx.getSource(),
                                        BoolArgumentType.getBool(ctx, "on")))))
                .then(Commands.literal("urges")
                        .then(Commands.argument("on", BoolArgumentType.bool())
                                .executes(ctx -> urges(ctx.getSource(),
                                        BoolArgumentType.getBool(ctx, "on"))))));
    }

    private static int watch(final CommandSourceStack src) {
        final ServerPlayer player = src.getPlayer();
        if (player == null) {
            src.sendFailure(Component.literal("Run this as a player."));
            return 0;
        }
        final boolean on = FaunaDebug.toggle(player.getUUID());
        FaunaPoseCommand.line(src, on ? ChatFormatting.GREEN : ChatFormatting.GRAY,
                on ? "fauna inspector on (" + (int) FaunaDebug.range() + " blocks)" : "fauna inspector off");
        return 1;
    }

    private static int pause(final CommandSourceStack src, final boolean on) {
        FaunaDebug.pause(on);
        FaunaPoseCommand.line(src, on ? ChatFormatting.YELLOW : ChatFormatting.GREEN,
                on ? "fauna minds paused" : "fauna minds running");
        return 1;
    }

    private static int urges(final CommandSourceStack src, final boolean on) {
        UrgeProbe.listen(on);
        FaunaPoseCommand.line(src, ChatFormatting.GRAY, "urge probe " + (on ? "listening" : "off"));
        return 1;
    }
}

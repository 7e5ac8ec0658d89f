/*
 * Provides a client-side riderpose command for tuning how a rider sits on the mount being ridden;
 * clientInit registers it through ClientEvents.CLIENT_COMMANDS. The bare command opens
 * RiderPoseScreen for the mount's species, and subcommands kick a named spring, toggle
 * RiderAnimator's static preview, reload the species profile, or print a report. Every branch
 * except kick and static looks up the mount with RiderPoser.mount() first and fails if there is
 * none. The say and fail helpers send feedback and return 1 or 0 as the command result.
 */
package net.lannefen.bookofdragons.client.gui.riderpose;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.List;
import java.util.Locale;

import net.lannefen.liberanimalium.platform.event.ClientEvents;
import net.lannefen.liberanimalium.ride.render.RiderAnimator;
import net.lannefen.liberanimalium.ride.render.RiderPoseProfile;
import net.lannefen.liberanimalium.ride.render.RiderPoses;
import net.lannefen.liberanimalium.ride.render.RiderQueries;
import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;

public final class RiderPoseCommand {
    private RiderPoseCommand() {}

    /**
     * The command exists only after this has run.
     */
    public static void clientInit() {
        ClientEvents.CLIENT_COMMANDS.register(RiderPoseCommand::onRegister);
    }

    public static void onRegister(CommandDispatcher<CommandSourceStack> dispatcher,
                                  CommandBuildContext buildContext) {
        dispatcher.register(
                Commands.literal("riderpose")
                        .executes(ctx -> {
                            // A null mount means the player is not riding anything this command
                            // can pose.
                            var mount = RiderPoser.mount();
                            if (mount == null) {
                                return fail(ctx.getSource(), "ride a dragon first (third person shows the rider)");
                            }
                            String species = RiderPoser.speciesOf(mount);
                            RiderPoseProfile profile = RiderPoser.profileFor(species);
                            Minecraft mc = Minecraft.getInstance();
                            // The screen change is queued onto the client's main thread rather
                            // than made inside command execution.
                            mc.tell(() -> mc.setScreen(new RiderPoseScreen(species, profile)));
                            return 1;
                        })
                        .then(Commands.literal("kick")
                                .then(Commands.argument("spring", StringArgumentType.word())
                                        .suggests((ctx, b) -> {
                                            // Suggestions fall back to an empty list when there is
                                            // no mount or its species has no loaded profile.
                                            var mount = RiderPoser.mount();
                                            RiderPoseProfile p = mount == null ? null
                                                    : RiderPoses.get(RiderPoser.speciesOf(mount));
                                            return SharedSuggestionProvider.suggest(
                                                    p == null ? List.of() : p.motion.springs.keySet(), b);
                                        })
                                        .then(Commands.argument("amount", DoubleArgumentType.doubleArg())
                                                .executes(ctx -> say(ctx.getSource(),
                                                        RiderAnimator.kick(
                                                                StringArgumentType.getString(ctx, "spring"),
                                                                DoubleArgumentType.getDouble(ctx, "amount")))))))
                        .then(Commands.literal("static")
                                .then(Commands.argument("on", BoolArgumentType.bool())
                                        .executes(ctx -> {
                                            // The flag is a static field on RiderAnimator, so it
                                            // stays as set until this command changes it again.
                                            RiderAnimator.staticPreview = BoolArgumentType.getBool(ctx, "on");
                                            return say(ctx.getSource(), "static preview "
                                                    + (RiderAnimator.staticPreview
                                                    ? "ON - pose only"
                                                    : "off"));
                                        })))
                        .then(Commands.literal("reload")
                                .executes(ctx -> {
                                    var mount = RiderPoser.mount();
                                    if (mount == null) {
                                        return fail(ctx.getSource(), "ride a dragon first");
                                    }
                                    // Whatever message reload returns is echoed to the player
                                    // as-is.
                                    return say(ctx.getSource(),
                                            RiderPoser.reload(RiderPoser.speciesOf(mount)));
                                }))
                        .then(Commands.literal("report")
                                .executes(ctx -> report(ctx.getSource())))
        );
    }

    /**
     * Prints the profile's report lines, then, once the animator has posed the player, the blend
     * weight, every query variable and every spring value.
     */
    private static int report(CommandSourceStack source) {
        var mount = RiderPoser.mount();
        if (mount == null) {
            return fail(source, "ride a dragon first");
        }
        String species = RiderPoser.speciesOf(mount);
        var profile = RiderPoses.get(species);
        // Unlike the bare command, which goes through profileFor, this reads RiderPoses.get and
        // stops when it returns null.
        if (profile == null) {
            return fail(source, species + " has no rider_poses file (the editor makes one)");
        }
        say(source, "rider " + species + ": "
                + (profile.report().isEmpty() ? "clean" :
                profile.report().size() + " report line(s)"));
        for (String line : profile.report()) {
            say(source, "  " + line);
        }
        // Animator state is looked up by the local player's entity id.
        int id = Minecraft.getInstance().player.getId();
        // The report still succeeds here; only the live values are skipped.
        if (!RiderAnimator.posed(id)) {
            return say(source, "  not posed yet - look at yourself in third person");
        }
        // Builds one line holding the blend weight followed by each RiderQueries.Var key and its
        // current value.
        StringBuilder vars = new StringBuilder("  blend " + fmt(
                RiderAnimator.weight(id)));
        for (var v : RiderQueries.Var.values()) {
            vars.append("  ").append(v.key).append(' ')
                    .append(fmt(RiderAnimator.var(id, v)));
        }
        say(source, vars.toString());
        StringBuilder springs = new StringBuilder("  springs:");
        // Springs are listed in the iteration order of the profile's spring keys.
        for (String s : profile.motion.springs.keySet()) {
            springs.append("  ").append(s).append(' ')
                    .append(fmt(RiderAnimator.spring(id, s)));
        }
        return say(source, springs.toString());
    }

    private static String fmt(double v) {
        // Always signed with two decimals, so 0.5 prints "+0.50" and -1.234 prints "-1.23";
        // Locale.ROOT keeps the decimal point a dot.
        return String.format(Locale.ROOT, "%+.2f", v);
    }

    private static int say(CommandSourceStack source, String text) {
        // The false argument keeps this feedback from being broadcast to other operators.
        source.sendSuccess(() -> Component.literal(text), false);
        return 1;
    }

    /**
     * Returning 0 reports the command as unsuccessful to Brigadier.
     */
    private static int fail(CommandSourceStack source, String text) {
        source.sendFailure(Component.literal(text));
        return 0;
    }
}

/*
 * Builds the common settings spec: a QTE accessibility switch, griefing and grabbing permissions,
 * the reaction to creatures from other mods, incapacitation of tamed dragons, and the response to
 * a wind mod's wind. The static block passes a builder to the private constructor and keeps the
 * built instance and spec. The static readers catch IllegalStateException and NullPointerException
 * from a read that cannot be served, and return a fixed fallback. Each fallback equals its
 * setting's defined default, so answers before and after load agree until a setting is changed.
 */
package net.lannefen.bookofdragons.config;

import net.neoforged.neoforge.common.ModConfigSpec;

import org.apache.commons.lang3.tuple.Pair;

public class ModCommonConfig {

    public static final ModConfigSpec SPEC;
    public static final ModCommonConfig INSTANCE;

    static {
        // configure runs the constructor once and pairs the instance with its finished spec; SPEC
        // is null until this block completes.
        final Pair<ModCommonConfig, ModConfigSpec> specPair = new ModConfigSpec.Builder()
                .configure(ModCommonConfig::new);
        INSTANCE = specPair.getLeft();
        SPEC = specPair.getRight();
    }

    public final ModConfigSpec.BooleanValue qteTapAssist;

    /** Whether dragon-induced fire is allowed at all (default off). */
    public final ModConfigSpec.BooleanValue dragonsSetFire;
    /** Whether dragon-induced explosive destruction is allowed at all (default off). */
    public final ModConfigSpec.BooleanValue dragonsBreakBlocks;
    /** Whether a dragon's grab may take players at all (default on). */
    public final ModConfigSpec.BooleanValue grabPlayers;
    /**
     * How strongly a dragon reacts to a creature from another mod that is not after it: fear,
     * dislike and hostility alike, as a share of the full reaction. 1.0 is the full reaction,
     * 0.0 a dragon that ignores the stranger entirely.
     */
    public final ModConfigSpec.DoubleValue strangerReaction;
    /** Whether a tamed dragon collapses at low health and recovers (default on). Off and it dies like any other creature. */
    public final ModConfigSpec.BooleanValue incapacitation;
    /** How dragons answer a wind mod's wind: whether at all, its response curve and per-input multipliers. */
    public final ModConfigSpec.BooleanValue windEnabled;
    public final ModConfigSpec.DoubleValue windFullStrength;
    public final ModConfigSpec.DoubleValue windTaper;
    public final ModConfigSpec.DoubleValue windFlight;
    public final ModConfigSpec.DoubleValue windLean;
    public final ModConfigSpec.DoubleValue windSway;
    public final ModConfigSpec.DoubleValue windMembranes;
    public final ModConfigSpec.DoubleValue windAttacks;

    /**
     * Each group is popped before the next push, so common, griefing, grabbing, creatures, tames
     * and wind sit side by side at the top level rather than nested in one another.
     */
    private ModCommonConfig(ModConfigSpec.Builder builder) {
        builder.comment("Book of Dragons Common Settings").push("common");

        qteTapAssist = builder
                .comment(
                        "Accessibility: holding a direction in tap-driven QTEs auto-taps at a fixed",
                        "cadence instead of requiring rapid key drumming")
                .translation("bookofdragons.config.qteTapAssist")
                .define("qteTapAssist", false);

        builder.pop();

        builder.comment(
                        "What dragons may do to the terrain. Each breath attack authors its own",
                        "sets_fire / breaks_blocks; these switches take precedence and can only forbid.")
                .push("griefing");

        dragonsSetFire = builder
                .comment("Dragon attacks and abilities may set fire to blocks. The mobGriefing game rule also applies")
                .translation("bookofdragons.config.dragonsSetFire")
                .define("dragonsSetFire", false);
        dragonsBreakBlocks = builder
                .comment("Dragon attacks may break blocks (explosive impacts). The mobGriefing game rule also applies")
                .translation("bookofdragons.config.dragonsBreakBlocks")
                .define("dragonsBreakBlocks", false);

        builder.pop();

        builder.comment(
                        "What a dragon's grip may take. Players are taken only where the server allows PvP.")
                .push("grabbing");

        grabPlayers = builder
                .comment("A dragon's grip may take players")
                .translation("bookofdragons.config.grabPlayers")
                .define("grabPlayers", true);

        builder.pop();

        builder.comment("How dragons treat creatures from other mods.").push("creatures");

        // The range of 0 to 1 with a default of 1 lets the share weaken the reaction but never
        // strengthen it.
        strangerReaction = builder
                .comment(
                        "How strongly a dragon fears, dislikes or attacks a creature from another mod that is not",
                        "after it, as a share of its normal reaction. 1.0 is the full reaction, 0.0 ignores it")
                .translation("bookofdragons.config.strangerReaction")
                .defineInRange("strangerReaction", 1.0, 0.0, 1.0);

        builder.pop();

        builder.comment("What happens to a tamed dragon at low health.").push("tames");

        incapacitation = builder
                .comment(
                        "A tamed dragon collapses at low health and recovers, instead of dying.",
                        "Off: a tamed dragon dies like any other creature")
                .translation("bookofdragons.config.incapacitation")
                .define("incapacitation", true);

        builder.pop();

        // The defaults and ranges are those of the wind screen's sliders and WindSettings' own
        // defaults.
        builder.comment("How dragons answer the wind of a wind mod, when one is present.").push("wind");

        windEnabled = builder
                .comment("Dragons feel the wind at all")
                .translation("bookofdragons.config.wind.enabled")
                .define("windEnabled", true);
        windFullStrength = builder
                .comment("The wind strength at which dragons feel it fully")
                .translation("bookofdragons.config.wind.fullStrength")
                .defineInRange("windFullStrength", 1.15, 0.1, 3.0);
        // With the defaults, a wind at half of full strength, 0.575 against 1.15, is felt as 0.5^2
        // = 0.25 by the rule in its description; a taper of 1.0 would give 0.5.
        windTaper = builder
                .comment("How the felt share rises below full strength: (strength/full)^taper, 1.0 a straight ramp")
                .translation("bookofdragons.config.wind.taper")
                .defineInRange("windTaper", 2.0, 0.0, 5.0);
        // This multiplier and the four after it all run from 0 to 2 with a default of 1.
        windFlight = builder
                .comment("Multiplier for the wind's push on flight")
                .translation("bookofdragons.config.wind.flight")
                .defineInRange("windFlight", 1.0, 0.0, 2.0);
        windLean = builder
                .comment("Multiplier for the lean into the wind")
                .translation("bookofdragons.config.wind.lean")
                .defineInRange("windLean", 1.0, 0.0, 2.0);
        windSway = builder
                .comment("Multiplier for the sway of tails and necks")
                .translation("bookofdragons.config.wind.sway")
                .defineInRange("windSway", 1.0, 0.0, 2.0);
        windMembranes = builder
                .comment("Multiplier for the flutter of wing membranes")
                .translation("bookofdragons.config.wind.membranes")
                .defineInRange("windMembranes", 1.0, 0.0, 2.0);
        windAttacks = builder
                .comment("Multiplier for the wind's drift on breath and projectiles")
                .translation("bookofdragons.config.wind.attacks")
                .defineInRange("windAttacks", 1.0, 0.0, 2.0);

        builder.pop();
    }

    /** Falls back to a fixed value when the config cannot be read yet. */
    public static boolean dragonsMaySetFire() {
        // The fallback matches the defined default of false, so fire stays forbidden while the
        // config cannot be read.
        try { return INSTANCE.dragonsSetFire.get(); }
        catch (IllegalStateException | NullPointerException e) { return false; }
    }

    /** Falls back to a fixed value when the config cannot be read yet. */
    public static boolean dragonsMayBreakBlocks() {
        // The fallback matches the defined default of false, as for fire.
        try { return INSTANCE.dragonsBreakBlocks.get(); }
        catch (IllegalStateException | NullPointerException e) { return false; }
    }

    public static boolean dragonsMayGrabPlayers() {
        // Falls back to true, the defined default, unlike the griefing readers, which fall back to
        // false.
        try { return INSTANCE.grabPlayers.get(); }
        catch (IllegalStateException | NullPointerException e) { return true; }
    }

    public static float strangerReactionShare() {
        // The stored Double is narrowed to float. The fallback 1.0F is the full reaction and
        // matches the default.
        try { return INSTANCE.strangerReaction.get().floatValue(); }
        catch (IllegalStateException | NullPointerException e) { return 1.0F; }
    }

    public static boolean incapacitationOn() {
        // Falls back to true, matching the default, so collapse stays on while the config cannot
        // be read.
        try { return INSTANCE.incapacitation.get(); }
        catch (IllegalStateException | NullPointerException e) { return true; }
    }

    public static boolean isQteTapAssistEnabled() {
        // Falls back to false, the default, so tap assist stays off until the config can be read.
        try { return INSTANCE.qteTapAssist.get(); }
        catch (IllegalStateException | NullPointerException e) { return false; }
    }

}

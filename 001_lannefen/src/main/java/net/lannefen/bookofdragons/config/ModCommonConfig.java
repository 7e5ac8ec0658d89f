package net.lannefen.bookofdragons.config;

import net.neoforged.neoforge.common.ModConfigSpec;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Settings shared by both sides. Each reader falls back to a fixed value if the spec cannot be
 * read.
 */
public class ModCommonConfig {

    public static final ModConfigSpec SPEC;
    public static final ModCommonConfig INSTANCE;

    static {
        // The constructor runs inside configure, so INSTANCE and SPEC come from the same builder
        // pass.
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

    private ModCommonConfig(ModConfigSpec.Builder builder) {
        // Each push is closed by its own pop before the next section opens. Keys are grouped as
        // common, griefing, grabbing, creatures and tames, for example griefing.dragonsSetFire.
        builder.comment("Book of Dragons Common Settings").push("common");

        qteTapAssist = builder
                .comment(
                        "Accessibility: holding a direction in tap-driven QTEs auto-taps at a fixed",
                        "cadence instead of requiring rapid key drumming")
                .translation("bookofdragons.config.qteTapAssist")
                .define("qteTapAssist", false);

        builder.pop();

        // These switches can only forbid. A breath attack's own sets_fire or breaks_blocks cannot
        // turn back on what is off here.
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
    }

    /** Falls back to a fixed value when the config cannot be read yet. */
    public static boolean dragonsMaySetFire() {
        try { return INSTANCE.dragonsSetFire.get(); }
        catch (IllegalStateException | NullPointerException e) { return true; }
    }

    /**
     * If the spec is unreadable, an IllegalStateException or NullPointerException yields true.
     */
    public static boolean dragonsMayBreakBlocks() {
        try { return INSTANCE.dragonsBreakBlocks.get(); }
        catch (IllegalStateException | NullPointerException e) { return true; }
    }

    public static boolean dragonsMayGrabPlayers() {
        try { return INSTANCE.grabPlayers.get(); }
        catch (IllegalStateException | NullPointerException e) { return true; }
    }

    public static float strangerReactionShare() {
        // The double is narrowed to a float, so 0.5 reads as 0.5F. The fallback of 1.0F is the
        // full reaction.
        try { return INSTANCE.strangerReaction.get().floatValue(); }
        catch (IllegalStateException | NullPointerException e) { return 1.0F; }
    }

    public static boolean incapacitationOn() {
        try { return INSTANCE.incapacitation.get(); }
        catch (IllegalStateException | NullPointerException e) { return true; }
    }

    public static boolean isQteTapAssistEnabled() {
        // The fallback false matches the declared default, so tap assist stays off until the
        // config says otherwise.
        try { return INSTANCE.qteTapAssist.get(); }
        catch (IllegalStateException | NullPointerException e) { return false; }
    }

}

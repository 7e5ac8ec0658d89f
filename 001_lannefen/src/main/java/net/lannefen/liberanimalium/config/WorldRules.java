package net.lannefen.liberanimalium.config;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;

/**
 * Host-supplied world rules. Each veto rule holds only if every installed host allows it;
 * with no host installed, every veto rule allows.
 */
public final class WorldRules {

    private WorldRules() {}

    public interface Source {
        /** May fire be set. Veto only — see {@link WorldRules#maySetFire()}. */
        default boolean maySetFire() { return true; }
        /** May blocks be broken. Veto only — see {@link WorldRules#mayBreakBlocks()}. */
        default boolean mayBreakBlocks() { return true; }

        /** Whether tap assist is wanted for timed-press moments (QTEs); off by default. */
        default boolean qteTapAssist() { return false; }

        /** May players be grabbed at all. */
        default boolean grabPlayers() { return true; }

        /** May players be grabbed by wild creatures. */
        default boolean wildGrabPlayers() { return true; }

        /** Share in [0,1]; the smallest share any host asks for is used. */
        default float strangerShare() { return 1f; }

        /** Whether incapacitation is enabled. */
        default boolean incapacitation() { return true; }
    }

    /**
     * Lets the checks iterate without locking while install adds hosts. Installing the same host
     * twice only consults it twice and changes no outcome.
     */
    private static final List<Source> HOSTS = new CopyOnWriteArrayList<>();

    public static void install(Source host) { HOSTS.add(host); }

    /** May fire be set. Host rules only; the level's {@code mobGriefing} rule is checked by
     * {@link #maySetFire(Level)}. */
    public static boolean maySetFire() {
        // One refusing host decides, and with no hosts the answer is true.
        for (Source host : HOSTS) if (!host.maySetFire()) return false;
        return true;
    }

    /** May blocks be broken. Host rules only — see {@link #mayBreakBlocks(Level)}. */
    public static boolean mayBreakBlocks() {
        for (Source host : HOSTS) if (!host.mayBreakBlocks()) return false;
        return true;
    }

    /**
     * May fire be set in this level: the hosts' {@link #maySetFire()} and the level's
     * {@code mobGriefing} rule must both allow it.
     */
    public static boolean maySetFire(Level level) {
        // The level's mobGriefing rule is read only if the hosts allow.
        return maySetFire() && griefing(level);
    }

    /** May blocks be broken in this level: the hosts' rule and the level's {@code mobGriefing}. */
    public static boolean mayBreakBlocks(Level level) {
        return mayBreakBlocks() && griefing(level);
    }

    private static boolean griefing(Level level) {
        return level.getGameRules().getBoolean(GameRules.RULE_MOBGRIEFING);
    }

    /** May players be grabbed at all. */
    public static boolean mayGrabPlayers() {
        for (Source host : HOSTS) if (!host.grabPlayers()) return false;
        return true;
    }

    /** May players be grabbed by wild creatures; requires {@link #mayGrabPlayers()} too. */
    public static boolean mayWildGrabPlayers() {
        // A host that refuses grabPlayers also blocks wild grabs, whatever its wildGrabPlayers
        // says.
        if (!mayGrabPlayers()) return false;
        for (Source host : HOSTS) if (!host.wildGrabPlayers()) return false;
        return true;
    }

    /** The smallest stranger share any host asks for, clamped to [0,1]. */
    public static float strangerShare() {
        // Starting at 1 means values above 1 never raise the result, and max(0) lifts negatives to
        // 0. For example, hosts 0.5 and -0.2 give 0.
        float share = 1f;
        for (Source host : HOSTS) share = Math.min(share, host.strangerShare());
        return Math.max(0f, share);
    }

    /**
     * A veto like the others: one refusing host disables it, and with no hosts it is on.
     */
    public static boolean incapacitates() {
        for (Source host : HOSTS) if (!host.incapacitation()) return false;
        return true;
    }

    /**
     * Tap assist is on when any host asks for it, unlike the veto rules above.
     */
    public static boolean isQteTapAssistEnabled() {
        // One host asking is enough, and with no hosts it is off.
        for (Source host : HOSTS) if (host.qteTapAssist()) return true;
        return false;
    }
}

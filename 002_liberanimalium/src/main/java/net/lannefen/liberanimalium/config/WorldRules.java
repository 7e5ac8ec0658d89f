package net.lannefen.liberanimalium.config;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;

/**
 * Game rules as a chain of installed hosts: any host may veto, all must allow.
 *
 * <p>The {@link Level} overloads of {@link #maySetFire} and {@link #mayBreakBlocks} also
 * require the world's mobGriefing rule.
 */
public final class WorldRules {

    private WorldRules() {}

    /** A host's rule answers. Defaults allow: a host only restricts where it means to. */
    public interface Source {

        default boolean maySetFire() { return true; }

        default boolean mayBreakBlocks() { return true; }

        /**
         * Whether the QTE window counts bare key taps. False by default; any host returning
         * true turns it on.
         */
        default boolean qteTapAssist() { return false; }

        /** Whether players may be grabbed. Default allows. */
        default boolean grabPlayers() { return true; }

        /**
         * Whether players may be grabbed by wild animals. Only takes effect while
         * {@link #grabPlayers()} allows grabbing. Default allows.
         */
        default boolean wildGrabPlayers() { return true; }

        /** The share for strangers, [0..1]. Default 1.0. */
        default float strangerShare() { return 1.0F; }
    }

    /**
     * Iteration works on a snapshot, so installing during a query is allowed. The same host
     * installed twice is consulted twice, which changes no answer.
     */
    private static final List<Source> HOSTS = new CopyOnWriteArrayList<>();

    public static void install(Source host) {
        HOSTS.add(host);
    }

    // -- fire and blocks --

    /** May fire be set? All hosts must allow. */
    public static boolean maySetFire() {
        // With no hosts installed, every veto query answers true.
        for (Source host : HOSTS) if (!host.maySetFire()) return false;
        return true;
    }

    /** May blocks be broken? All hosts must allow. */
    public static boolean mayBreakBlocks() {
        for (Source host : HOSTS) if (!host.mayBreakBlocks()) return false;
        return true;
    }

    // -- with the world's rule --

    /** Hosts allow fire and the world's mobGriefing rule is on. */
    public static boolean maySetFire(Level level) {
        // The hosts are asked first; the level is read only when they allow, and it must not be
        // null then.
        return maySetFire() && griefing(level);
    }

    /** Hosts allow block breaking and the world's mobGriefing rule is on. */
    public static boolean mayBreakBlocks(Level level) {
        return mayBreakBlocks() && griefing(level);
    }

    private static boolean griefing(Level level) {
        return level.getGameRules().getBoolean(GameRules.RULE_MOBGRIEFING);
    }

    // -- grabbing players --

    /** Is grabbing players allowed at all? All hosts must allow. */
    public static boolean mayGrabPlayers() {
        for (Source host : HOSTS) if (!host.grabPlayers()) return false;
        return true;
    }

    /** May wild animals grab players? Grabbing must be allowed and all hosts must allow. */
    public static boolean mayWildGrabPlayers() {
        // A host that allows wild grabbing cannot override another host's veto on grabbing
        // players.
        if (!mayGrabPlayers()) return false;
        for (Source host : HOSTS) if (!host.wildGrabPlayers()) return false;
        return true;
    }

    /**
     * The stranger share: the minimum over hosts, starting from 1.0, clamped to at least 0.
     */
    public static float strangerShare() {
        // Starting at 1.0 means no hosts gives 1.0 and a host above 1 never raises it. Hosts 0.6
        // and 1.4 give 0.6; a host at -0.2 gives 0.
        float share = 1F;
        for (Source host : HOSTS) share = Math.min(share, host.strangerShare());
        return Math.max(0F, share);
    }

    /** Does any installed host count bare-key taps for the QTE window (see {@link Source#qteTapAssist()})? */
    public static boolean isQteTapAssistEnabled() {
        // Opposite polarity to the vetoes: one true is enough, and no hosts gives false.
        for (Source host : HOSTS) if (host.qteTapAssist()) return true;
        return false;
    }
}

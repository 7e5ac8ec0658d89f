package net.lannefen.bookofdragons.network.message;

import java.util.HashMap;
import java.util.Map;

import net.lannefen.bookofdragons.client.gui.book.data.SpeciesFacts;
import net.lannefen.bookofdragons.client.gui.hud.BookStrip;
import net.lannefen.bookofdragons.client.gui.hud.StripText;
import net.lannefen.bookofdragons.config.ModClientConfig;
import net.lannefen.bookofdragons.datagen.data.DragonDiscoveryData;
import net.lannefen.bookofdragons.discovery.DiscoveryStore;
import net.lannefen.bookofdragons.entity.base.dragon.DragonBase;
import net.lannefen.bookofdragons.entity.data.DragonType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.player.Player;

/**
 * Client-only packet bodies.
 */
public class ClientPacketHandler {

    /**
     * A dragon speaks a line from SpeciesFacts.
     * This handles id-to-entity lookup, repeat suppression of asking lines, and the BookStrip send.
     */
    public static void handleBookStrip(int dragonId, String kind, String act) {
        // The line is dropped when no level is loaded or the id no longer names a DragonBase on
        // this client, for example after the dragon unloaded.
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        if (!(mc.level.getEntity(dragonId) instanceof DragonBase dragon)) return;

        //Asking lines are keyed on the dragon and the speech, and skipped if popups are off or it was just shown
        if (asking(kind) && !askShown(dragonId, kind + ":" + act, mc.level.getGameTime())) return;

        //the selection itself happens here, since we have the dragon right here...
        Component line = SpeciesFacts.strip(dragon, kind, act);
        // askShown has already recorded this line above, so an asking line that comes back null
        // here still starts the repeat window.
        if (line == null) return;

        // Asking lines go through sayReading and every other kind through say.
        if (asking(kind)) BookStrip.sayReading(line);
        else BookStrip.say(line);
    }

    /**
     * Whether the line asks a question instead of delivering knowledge.
     */
    private static boolean asking(String kind) {
        // "ask" must match exactly, so "ask.x" is not asking, while any "waits."-prefixed kind is.
        return kind.equals("ask") || kind.startsWith("waits.");
    }

    /**
     * Last asking line shown per dragon and the game time it was shown, to suppress repeats.
     */
    private static final Map<Integer, String> LAST_READ = new HashMap<>();
    /**
     * Entries are keyed by entity id and are never removed, one per dragon that spoke an asking
     * line.
     */
    private static final Map<Integer, Long> LAST_READ_AT = new HashMap<>();

    /**
     * Returns true and records the line when it should show. With popups off it always returns
     * false, so no asking line is shown.
     */
    private static boolean askShown(int dragonId, String reading, long now) {
        if (!ModClientConfig.isAskPopups()) return false;

        //config setting is seconds, while MC is tick based
        long repeat = Math.round(ModClientConfig.getAskRepeatSeconds() * 20.0);

        Long at = LAST_READ_AT.get(dragonId);
        // Only the same kind:act string within the window is suppressed. now >= at keeps a
        // backwards jump in game time from suppressing a line. Example: 3.5 s rounds to 70 ticks,
        // so a line shown at tick 1000 is skipped until tick 1070. A window of 0 or less
        // suppresses nothing.
        if (reading.equals(LAST_READ.get(dragonId)) && at != null && now >= at && now - at < repeat) return false;

        LAST_READ.put(dragonId, reading);
        LAST_READ_AT.put(dragonId, now);
        return true;
    }

    /**
     * Shows a line on the BookStrip, styled through StripText when it has a translation key.
     */
    public static void handleStripLine(StripLineMessage.Text text) {
        Component line;
        // An empty key means plain text. Otherwise each argument is taken as plain text and the
        // key is styled through StripText.
        if (text.key().isEmpty()) line = text.plain();
        else {
            Component[] args = new Component[text.args().size()];
            for (int i = 0; i < args.length; i++) args[i] = text.args().get(i).plain();
            line = StripText.style(text.key(), args);
        }
        BookStrip.say(line);
    }

    /**
     * Local line to the book strip.
     */
    public static void handleLocalStripLine(Player who, StripLineMessage.Text text) {
        // Play the strip to this player only!
        if (who == Minecraft.getInstance().player) handleStripLine(text);
    }

    /**
     * Overwrites the local discovery data with the server's copy and plays the cartography chime
     * when the total fact count rose, but not right after joining.
     */
    public static void handleSyncDiscoveryData(DragonDiscoveryData data) {
        // Null before the local player exists, and the sync is dropped in that case.
        Player player = Minecraft.getInstance().player;
        if (player == null) return;
        DiscoveryStore.get(player).ifPresent(dc -> {
            // Counted before copyFrom so the old and new totals can be compared.
            int before = factCount(dc);
            dc.copyFrom(data);
            // tickCount > 20 skips the chime during the player entity's first second, when the
            // join sync fills the data.
            if (factCount(dc) > before && player.tickCount > 20) {
                Minecraft.getInstance().getSoundManager().play(
                        SimpleSoundInstance.forUI(SoundEvents.UI_CARTOGRAPHY_TABLE_TAKE_RESULT, 1.0F));
            }
        });
    }

    /**
     * Total over every DragonType, so gaining one fact while losing another leaves the count
     * unchanged and plays no chime.
     */
    private static int factCount(DragonDiscoveryData data) {
        int n = 0;
        for (DragonType t : DragonType.values()) n += data.facts(t).size();
        return n;
    }

    /**
     * Discovery level update handler.
     *
     * Updates the discovery data and triggers the double-chime
     * if the discovery tier went higher than before.
     */
    public static void handleDiscoveryLevelUpdate(DragonType dragonType, boolean encountered,
                                                    boolean killed, boolean tamed, boolean bonded) {
        Player player = Minecraft.getInstance().player;
        if (player == null) return;

        DiscoveryStore.get(player).ifPresent(data -> {
            // Get the previous discovery tier for comparison
            int oldTier = data.getDiscoveryLevel(dragonType).getTier();

            // Update the discovery data
            data.setEncountered(dragonType, encountered);
            // All four flags are set before the tier is read again, so only the final tier is
            // compared.
            data.setKilled(dragonType, killed);
            data.setTamed(dragonType, tamed);
            data.setBonded(dragonType, bonded);

            // Calculate new discovery tier
            int newTier = data.getDiscoveryLevel(dragonType).getTier();

            // Trigger double-chime if tier increased
            if (newTier > oldTier) {
                // Two sounds play together: the cartography result at pitch 1.0 and an amethyst
                // chime at pitch 1.2.
                Minecraft mc = Minecraft.getInstance();
                mc.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_CARTOGRAPHY_TABLE_TAKE_RESULT, 1.0F));
                mc.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.AMETHYST_BLOCK_CHIME, 1.2F));
            }
        });
    }
}

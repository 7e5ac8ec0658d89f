package net.lannefen.bookofdragons.client.gui.book;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.lannefen.bookofdragons.entity.base.dragon.DragonBase;
import net.lannefen.bookofdragons.network.ControlNetwork;
import net.lannefen.bookofdragons.network.message.DragonPageMessage;
import net.lannefen.bookofdragons.network.message.RequestDragonPageMessage;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;

/**
 * Client-side cache of dragon archive pages received from the server, one per dragon UUID.
 */
public final class ClientDragonPages {

    /**
     * The minimum time between two requests for the same dragon's page.
     */
    private static final long ASK_EVERY_MS = 2000L;

    /**
     * A newer page for the same UUID replaces the older one.
     */
    private static final Map<UUID, DragonPageMessage.Page> PAGES = new HashMap<>();
    /**
     * An entry stays here until clear(), even after its page has arrived.
     */
    private static final Map<UUID, Long> ASKED = new HashMap<>();

    private ClientDragonPages() {}

    /** Drops every page and request time. */
    public static void clear() {
        PAGES.clear();
        ASKED.clear();
    }

    /** A page arrived from the server. */
    public static void put(DragonPageMessage.Page page) {
        PAGES.put(page.uuid(), page);
    }

    public static DragonPageMessage.Page get(UUID uuid) {
        return PAGES.get(uuid);
    }

    /**
     * The dragon entity with this UUID when it is loaded on the client, or null.
     */
    public static DragonBase loaded(UUID uuid) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return null;
        // This scans every rendered entity. It returns null when no level is loaded or the dragon
        // is not among them.
        for (Entity entity : mc.level.entitiesForRendering()) {
            if (entity instanceof DragonBase dragon && dragon.getUUID().equals(uuid)) return dragon;
        }
        return null;
    }

    /** Asks the server for the page, throttled so repeated calls do not flood it. */
    public static void ask(UUID uuid) {
        long now = System.currentTimeMillis();
        Long last = ASKED.get(uuid);
        // The first ask for a UUID always sends. A repeat within two seconds is dropped even when
        // no reply has come yet.
        if (last != null && now - last < ASK_EVERY_MS) return;
        // The time is recorded before sending, so a failed send still counts toward the throttle.
        ASKED.put(uuid, now);
        ControlNetwork.sendToServer(new RequestDragonPageMessage(uuid));
    }
}

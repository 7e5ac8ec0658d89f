package net.lannefen.liberanimalium.render.gpu;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.lannefen.liberanimalium.chassis.Notices;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;

/**
 * Draw refusals told to the player once per species and reason, rather than every frame they happen.
 */
public final class DrawRefusals {

    private DrawRefusals() {
    }

    /**
     * Keys are species and reason joined with a colon.
     */
    private static final Set<String> TOLD = ConcurrentHashMap.newKeySet();

    /**
     * How many refusals have been told since the last reset.
     */
    public static int told() {
        return TOLD.size();
    }

    /**
     * Forget what was said, so each refusal is told again, and forget the skin's remembered refusals too.
     */
    public static void reset() {
        TOLD.clear();
        // Skin refusals are cleared as well, so both kinds are told again after a reset.
        ModelSkin.forgetRefusals();
    }

    /**
     * Say that a species stood down, once.
     */
    public static void say(String species, String why) {
        String key = species + ":" + why;
        // add is an atomic claim, so concurrent callers with the same key tell the player only
        // once.
        if (!TOLD.add(key)) {
            return;
        }
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) {
            // Nobody to tell yet. Drop the claim, so it is told once a player exists.
            TOLD.remove(key);
            return;
        }
        Notices.tell(player, Component.translatable("liberanimalium.not_drawn", species, why));
    }
}

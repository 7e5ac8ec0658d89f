/*
 * Builds this mod's key mappings as static fields when the class first loads, then hands them to
 * the platform's key sink on request. Every mapping gets a "key.bookofdragons." translation key,
 * the in-game context and one shared category. Keyboard defaults use GLFW key codes and mouse
 * defaults use GLFW button numbers. register adds the always-on keys, adds the two debug keys only
 * outside production, then binds the riding subset to the shared ride input under the
 * "bookofdragons" id.
 */
package net.lannefen.bookofdragons.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.lannefen.liberanimalium.platform.Services;
import net.lannefen.liberanimalium.platform.client.ClientServices;
import net.lannefen.liberanimalium.platform.client.KeyContext;
import net.lannefen.liberanimalium.ride.client.RideKeys;
import net.minecraft.client.KeyMapping;

import org.lwjgl.glfw.GLFW;

public final class KeyBindings {
    public static final String KEY_CATEGORY = "key.category.bookofdragons";

    private KeyBindings() {}

    /**
     * Keyboard mappings take a GLFW key code, so "open_inventory" with GLFW_KEY_G yields
     * "key.bookofdragons.open_inventory" bound to G by default.
     */
    private static KeyMapping key(String name, int code) {
        return Services.client().key("key.bookofdragons." + name, KeyContext.IN_GAME,
                InputConstants.Type.KEYSYM, code, KEY_CATEGORY);
    }

    /**
     * Mouse mappings carry the MOUSE input type, so the number is read as a GLFW button index
     * rather than a key code.
     */
    private static KeyMapping mouse(String name, int button) {
        return Services.client().key("key.bookofdragons." + name, KeyContext.IN_GAME,
                InputConstants.Type.MOUSE, button, KEY_CATEGORY);
    }

    /**
     * These fields call key() and mouse() during static initialisation, so Services.client() must
     * already answer when anything first touches this class.
     */
    public static final KeyMapping OPEN_DRAGON_INVENTORY_KEY = key("open_inventory", GLFW.GLFW_KEY_G);

    public static final KeyMapping DRAGON_SECONDARY_ABILITY_KEY = key("secondary_ability", GLFW.GLFW_KEY_C);
    public static final KeyMapping DRAGON_DEBUG_TOGGLE_KEY = key("debug_toggle", GLFW.GLFW_KEY_F4);
    /** Sprint while riding. */
    public static final KeyMapping DRAGON_SPRINT_KEY = key("dragon_sprint", GLFW.GLFW_KEY_LEFT_CONTROL);

    public static final KeyMapping DRAGON_PRIMARY_ABILITY_KEY = mouse("primary_ability", GLFW.GLFW_MOUSE_BUTTON_LEFT);

    public static final KeyMapping DRAGON_FREE_CAMERA_KEY = mouse("free_camera", GLFW.GLFW_MOUSE_BUTTON_RIGHT);

    /** Dismount key, mappable (default R). */
    public static final KeyMapping DRAGON_DISMOUNT_KEY = key("dismount", GLFW.GLFW_KEY_R);

    /** Grab action. */
    public static final KeyMapping DRAGON_GRAB_KEY = key("grab", GLFW.GLFW_KEY_X);

    /** Toggles the ride camera's target lock. */
    public static final KeyMapping TARGET_LOCK_KEY = key("target_lock", GLFW.GLFW_KEY_Z);

    /** Debug (dev builds only): toggle a dragon-to-roost line for every roost-holding dragon in the level. */
    public static final KeyMapping ROOST_LINES_KEY = key("roost_lines", GLFW.GLFW_KEY_F6);

    public static void register(ClientServices.KeySink event) {
        event.register(OPEN_DRAGON_INVENTORY_KEY);
        event.register(DRAGON_SECONDARY_ABILITY_KEY);
        event.register(DRAGON_SPRINT_KEY);
        event.register(DRAGON_PRIMARY_ABILITY_KEY);
        event.register(DRAGON_FREE_CAMERA_KEY);
        event.register(DRAGON_DISMOUNT_KEY);
        event.register(DRAGON_GRAB_KEY);
        event.register(TARGET_LOCK_KEY);
        // In production builds the debug toggle and roost-line mappings are never passed to the
        // sink, although the fields themselves are still created.
        if (!Services.platform().isProduction()) {
            event.register(DRAGON_DEBUG_TOGGLE_KEY);
            event.register(ROOST_LINES_KEY);
        }

        // The riding key set for this mod's dragons, handed to the shared ride input.
        RideKeys.bind("bookofdragons", new RideKeys.Bound(
                DRAGON_SPRINT_KEY, DRAGON_PRIMARY_ABILITY_KEY, DRAGON_SECONDARY_ABILITY_KEY,
                DRAGON_FREE_CAMERA_KEY, DRAGON_DISMOUNT_KEY, DRAGON_DEBUG_TOGGLE_KEY, DRAGON_GRAB_KEY));
    }
}

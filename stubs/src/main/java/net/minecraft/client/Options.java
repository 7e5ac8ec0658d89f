// Stand-in for Minecraft's net.minecraft.client.Options: key mappings, camera type and a few settings.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.Arrays;

public class Options {
    public static final String CATEGORY_MOVEMENT = "key.categories.movement";
    public static final String CATEGORY_GAMEPLAY = "key.categories.gameplay";
    public static final String CATEGORY_INVENTORY = "key.categories.inventory";
    public static final String CATEGORY_MISC = "key.categories.misc";
    public static final String CATEGORY_MULTIPLAYER = "key.categories.multiplayer";

    public final KeyMapping keyUp = new KeyMapping("key.forward", 87, CATEGORY_MOVEMENT);
    public final KeyMapping keyLeft = new KeyMapping("key.left", 65, CATEGORY_MOVEMENT);
    public final KeyMapping keyDown = new KeyMapping("key.back", 83, CATEGORY_MOVEMENT);
    public final KeyMapping keyRight = new KeyMapping("key.right", 68, CATEGORY_MOVEMENT);
    public final KeyMapping keyJump = new KeyMapping("key.jump", 32, CATEGORY_MOVEMENT);
    public final KeyMapping keyShift = new KeyMapping("key.sneak", 340, CATEGORY_MOVEMENT);
    public final KeyMapping keySprint = new KeyMapping("key.sprint", 341, CATEGORY_MOVEMENT);
    public final KeyMapping keyInventory = new KeyMapping("key.inventory", 69, CATEGORY_INVENTORY);
    public final KeyMapping keyDrop = new KeyMapping("key.drop", 81, CATEGORY_INVENTORY);
    public final KeyMapping keyUse = new KeyMapping("key.use", InputConstants.Type.MOUSE, 1, CATEGORY_GAMEPLAY);
    public final KeyMapping keyAttack = new KeyMapping("key.attack", InputConstants.Type.MOUSE, 0, CATEGORY_GAMEPLAY);
    public final KeyMapping keyPickItem = new KeyMapping("key.pickItem", InputConstants.Type.MOUSE, 2, CATEGORY_GAMEPLAY);
    public final KeyMapping keyChat = new KeyMapping("key.chat", 84, CATEGORY_MULTIPLAYER);
    public final KeyMapping keyTogglePerspective = new KeyMapping("key.togglePerspective", 294, CATEGORY_MISC);
    /** Every mapping, vanilla first; mods' mappings are appended by {@link #registerKeyMapping}. */
    public KeyMapping[] keyMappings = {keyAttack, keyUse, keyUp, keyLeft, keyDown, keyRight, keyJump, keyShift, keySprint,
            keyDrop, keyInventory, keyChat, keyPickItem, keyTogglePerspective};

    public boolean hideGui;
    public boolean smoothCamera;
    public boolean bobView = true;
    /**
     * This is a separate field from sensitivity(): setting the option leaves this value, which
     * MouseHandler reads, unchanged.
     */
    public double sensitivityValue = 0.5;
    private CameraType cameraType = CameraType.FIRST_PERSON;
    private final OptionInstance<Integer> fov = new OptionInstance<>("options.fov", 70);
    private final OptionInstance<Integer> guiScale = new OptionInstance<>("options.guiScale", 0);
    private final OptionInstance<Double> sensitivity = new OptionInstance<>("options.sensitivity", 0.5);

    public Options() {
    }

    public CameraType getCameraType() {
        return cameraType;
    }

    public void setCameraType(CameraType type) {
        this.cameraType = type;
    }

    public OptionInstance<Integer> fov() {
        return fov;
    }

    public OptionInstance<Integer> guiScale() {
        return guiScale;
    }

    public OptionInstance<Double> sensitivity() {
        return sensitivity;
    }

    /** Stand-in hook: adds a mapping to {@link #keyMappings} once (what mod key registration does). */
    public void registerKeyMapping(KeyMapping mapping) {
        for (KeyMapping m : keyMappings) if (m == mapping) return;
        keyMappings = Arrays.copyOf(keyMappings, keyMappings.length + 1);
        keyMappings[keyMappings.length - 1] = mapping;
    }

    /**
     * Empty here; Minecraft's save writes the options to options.txt.
     */
    public void save() {
    }
}

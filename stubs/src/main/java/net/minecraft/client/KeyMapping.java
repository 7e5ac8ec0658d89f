// Stand-in for Minecraft's net.minecraft.client.KeyMapping: a named key binding that a launcher can press and release.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.settings.IKeyConflictContext;

public class KeyMapping implements Comparable<KeyMapping> {
    private static final Map<String, KeyMapping> ALL = new LinkedHashMap<>();

    private final String name;
    private final InputConstants.Key defaultKey;
    private final String category;
    private InputConstants.Key key;
    private boolean isDown;
    private int clickCount;
    private IKeyConflictContext keyConflictContext;

    public KeyMapping(String name, int keyCode, String category) {
        this(name, InputConstants.Type.KEYSYM, keyCode, category);
    }

    public KeyMapping(String name, InputConstants.Type type, int keyCode, String category) {
        // Leaves the conflict context null, where NeoForge gives a mapping made without one its
        // universal context.
        this(name, null, type, keyCode, category);
    }

    public KeyMapping(String name, IKeyConflictContext keyConflictContext, InputConstants.Type type, int keyCode, String category) {
        this.name = name;
        this.keyConflictContext = keyConflictContext;
        this.key = type.getOrCreate(keyCode);
        this.defaultKey = this.key;
        this.category = category;
        synchronized (ALL) {
            ALL.put(name, this);
        }
    }

    /** Every mapping made so far, by name. */
    public static List<KeyMapping> all() {
        synchronized (ALL) {
            return new ArrayList<>(ALL.values());
        }
    }

    public static KeyMapping byName(String name) {
        synchronized (ALL) {
            return ALL.get(name);
        }
    }

    /** Counts one press on every mapping bound to {@code key}. */
    public static void click(InputConstants.Key key) {
        for (KeyMapping m : all()) if (m.key == key) m.clickCount++;
    }

    /** Holds or releases every mapping bound to {@code key}. */
    public static void set(InputConstants.Key key, boolean down) {
        for (KeyMapping m : all()) if (m.key == key) m.setDown(down);
    }

    public static void releaseAll() {
        for (KeyMapping m : all()) m.release();
    }

    /**
     * Does nothing: lookups here scan every mapping by its current key, whereas the game rebuilds
     * its key-to-mapping table.
     */
    public static void resetMapping() {
    }

    /**
     * Does nothing, where the game resets every toggle-type mapping.
     */
    public static void resetToggleKeys() {
    }

    /**
     * Returns the raw state, where NeoForge also requires the conflict context and modifier to be
     * active.
     */
    public boolean isDown() {
        return isDown;
    }

    public void setDown(boolean down) {
        this.isDown = down;
    }

    /** Stand-in hook: presses the key once (down, one click counted), as a keyboard press would. */
    public void click() {
        clickCount++;
        isDown = true;
    }

    /** Stand-in hook: press and release in one go, leaving one click to consume. */
    public void tap() {
        clickCount++;
        isDown = false;
    }

    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    private void release() {
        clickCount = 0;
        isDown = false;
    }

    public String getName() {
        return name;
    }

    public String getCategory() {
        return category;
    }

    public InputConstants.Key getDefaultKey() {
        return defaultKey;
    }

    public InputConstants.Key getKey() {
        return key;
    }

    public void setKey(InputConstants.Key key) {
        this.key = key;
    }

    public boolean isDefault() {
        return key.equals(defaultKey);
    }

    public boolean isUnbound() {
        return key == InputConstants.UNKNOWN;
    }

    public boolean matches(int keysym, int scancode) {
        if (keysym == -1) return key.getType() == InputConstants.Type.SCANCODE && key.getValue() == scancode;
        return key.getType() == InputConstants.Type.KEYSYM && key.getValue() == keysym;
    }

    public boolean matchesMouse(int button) {
        return key.getType() == InputConstants.Type.MOUSE && key.getValue() == button;
    }

    public boolean same(KeyMapping other) {
        return key.equals(other.key);
    }

    public Component getTranslatedKeyMessage() {
        return key.getDisplayName();
    }

    public String saveString() {
        return key.getName();
    }

    public IKeyConflictContext getKeyConflictContext() {
        return keyConflictContext;
    }

    public void setKeyConflictContext(IKeyConflictContext keyConflictContext) {
        this.keyConflictContext = keyConflictContext;
    }

    @Override
    public int compareTo(KeyMapping other) {
        // Sorts categories and names by raw id, where the game uses a fixed category order and
        // translated names.
        int c = category.compareTo(other.category);
        return c != 0 ? c : name.compareTo(other.name);
    }

    @Override
    public String toString() {
        return name + "=" + key.getName();
    }
}

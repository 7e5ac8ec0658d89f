// Stand-in for Blaze3D's com.mojang.blaze3d.platform.InputConstants: key identities and readable names.
package com.mojang.blaze3d.platform;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.network.chat.Component;

public class InputConstants {
    public static final int KEY_SPACE = 32;
    public static final int KEY_ESCAPE = 256;
    public static final int KEY_RETURN = 257;
    public static final int KEY_TAB = 258;
    public static final int KEY_BACKSPACE = 259;
    public static final int KEY_DELETE = 261;
    public static final int KEY_RIGHT = 262;
    public static final int KEY_LEFT = 263;
    public static final int KEY_DOWN = 264;
    public static final int KEY_UP = 265;
    public static final int KEY_HOME = 268;
    public static final int KEY_END = 269;
    public static final int KEY_LSHIFT = 340;
    public static final int KEY_LCONTROL = 341;
    public static final int KEY_LALT = 342;
    public static final int KEY_RSHIFT = 344;
    public static final int KEY_RCONTROL = 345;
    public static final int MOUSE_BUTTON_LEFT = 0;
    public static final int MOUSE_BUTTON_RIGHT = 1;
    public static final int MOUSE_BUTTON_MIDDLE = 2;
    public static final Key UNKNOWN = Type.KEYSYM.getOrCreate(-1);

    /** Keys held down right now (keysyms), as a launcher reports them. */
    private static final java.util.Set<Integer> DOWN = new java.util.HashSet<>();

    public static Key getKey(int keysym, int scancode) {
        return keysym == -1 ? Type.SCANCODE.getOrCreate(scancode) : Type.KEYSYM.getOrCreate(keysym);
    }

    public static Key getKey(String name) {
        for (Type type : Type.values()) {
            synchronized (type) {
                for (Key key : type.map.values()) if (key.getName().equals(name)) return key;
            }
        }
        return UNKNOWN;
    }

    /**
     * The window handle is ignored here: the answer comes from keys marked by setKeyDown, not from
     * GLFW as in the real class.
     */
    public static boolean isKeyDown(long window, int key) {
        return DOWN.contains(key);
    }

    /** Stand-in hook: marks a keysym held or released for {@link #isKeyDown}. */
    public static void setKeyDown(int key, boolean down) {
        if (down) DOWN.add(key); else DOWN.remove(key);
    }

    public enum Type {
        KEYSYM("key.keyboard"), SCANCODE("scancode"), MOUSE("key.mouse");

        private final String defaultPrefix;
        private final Map<Integer, Key> map = new HashMap<>();

        Type(String defaultPrefix) {
            this.defaultPrefix = defaultPrefix;
        }

        public synchronized Key getOrCreate(int value) {
            Key key = map.get(value);
            if (key == null) {
                String name = defaultPrefix + "." + InputConstants.keyName(this, value);
                key = map.get(value);
                if (key == null) {
                    key = new Key(name, this, value);
                    map.put(value, key);
                }
            }
            return key;
        }
    }

    static String keyName(Type type, int value) {
        if (value == -1) return "unknown";
        if (type == Type.MOUSE) {
            return switch (value) {
                case 0 -> "left";
                case 1 -> "right";
                case 2 -> "middle";
                default -> Integer.toString(value + 1);
            };
        }
        if (value >= 65 && value <= 90) return String.valueOf((char) (value + 32));
        if (value >= 48 && value <= 57) return String.valueOf((char) value);
        if (value >= 290 && value <= 314) return "f" + (value - 289);
        return switch (value) {
            case KEY_SPACE -> "space";
            case KEY_ESCAPE -> "escape";
            case KEY_RETURN -> "enter";
            case KEY_TAB -> "tab";
            case KEY_BACKSPACE -> "backspace";
            case KEY_DELETE -> "delete";
            case KEY_RIGHT -> "right";
            case KEY_LEFT -> "left";
            case KEY_DOWN -> "down";
            case KEY_UP -> "up";
            case KEY_LSHIFT -> "left.shift";
            case KEY_LCONTROL -> "left.control";
            case KEY_LALT -> "left.alt";
            case KEY_RSHIFT -> "right.shift";
            case KEY_RCONTROL -> "right.control";
            default -> "key" + value;
        };
    }

    public static final class Key {
        private final String name;
        private final Type type;
        private final int value;

        Key(String name, Type type, int value) {
            this.name = name;
            this.type = type;
            this.value = value;
        }

        public Type getType() { return type; }

        public int getValue() { return value; }

        public String getName() { return name; }

        /**
         * Here the display name is built from the name with no translation or GLFW lookup:
         * key.keyboard.left.shift gives tail shift and the left. prefix, so Left Shift;
         * key.keyboard.a gives A.
         */
        public Component getDisplayName() {
            String tail = name.substring(name.lastIndexOf('.') + 1);
            if (type == Type.MOUSE) {
                return Component.literal(switch (value) {
                    case 0 -> "Left Button";
                    case 1 -> "Right Button";
                    case 2 -> "Middle Button";
                    default -> "Button " + (value + 1);
                });
            }
            String shown = name.startsWith("key.keyboard.left.") ? "Left " + cap(tail)
                    : name.startsWith("key.keyboard.right.") ? "Right " + cap(tail) : cap(tail);
            return Component.literal(shown);
        }

        private static String cap(String s) {
            return s.isEmpty() ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1);
        }

        @Override
        public String toString() { return name; }
    }
}

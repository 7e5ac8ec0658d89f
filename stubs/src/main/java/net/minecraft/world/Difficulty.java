// Stand-in for Minecraft's net.minecraft.world.Difficulty: only what this project calls.
package net.minecraft.world;

import net.minecraft.network.chat.Component;

/**
 * Declares getSerializedName but does not implement StringRepresentable, which Minecraft's
 * Difficulty does.
 */
public enum Difficulty {
    PEACEFUL(0, "peaceful"),
    EASY(1, "easy"),
    NORMAL(2, "normal"),
    HARD(3, "hard");

    private final int id;
    private final String key;

    Difficulty(int id, String key) {
        this.id = id;
        this.key = key;
    }

    public int getId() {
        return id;
    }

    public String getKey() {
        return key;
    }

    public String getSerializedName() {
        return key;
    }

    public Component getDisplayName() {
        return Component.translatable("options.difficulty." + key);
    }

    public Component getInfo() {
        return Component.translatable("options.difficulty." + key + ".info");
    }

    public static Difficulty byId(int id) {
        Difficulty[] values = values();
        return values[Math.floorMod(id, values.length)];
    }

    public static Difficulty byName(String name) {
        for (Difficulty d : values()) if (d.key.equals(name)) return d;
        return null;
    }
}

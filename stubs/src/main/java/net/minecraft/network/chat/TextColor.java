// Stand-in for Minecraft's net.minecraft.network.chat.TextColor: an RGB text colour.
package net.minecraft.network.chat;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;

public final class TextColor {
    private final int value;
    @Nullable
    private final String name;

    private TextColor(int value, @Nullable String name) {
        this.value = value & 0xFFFFFF;
        this.name = name;
    }

    public static TextColor fromRgb(int rgb) { return new TextColor(rgb, null); }

    @Nullable
    public static TextColor fromLegacyFormat(ChatFormatting f) {
        return f.isColor() && f.getColor() != null ? new TextColor(f.getColor(), f.getName()) : null;
    }

    public int getValue() { return value; }

    public String serialize() { return name != null ? name : String.format(java.util.Locale.ROOT, "#%06X", value); }

    @Override
    public boolean equals(Object o) { return o instanceof TextColor t && t.value == value && java.util.Objects.equals(t.name, name); }

    @Override
    public int hashCode() { return java.util.Objects.hash(value, name); }

    @Override
    public String toString() { return serialize(); }
}

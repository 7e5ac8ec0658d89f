// Stand-in for Minecraft's net.minecraft.network.chat.contents.PlainTextContents: literal text.
package net.minecraft.network.chat.contents;

import net.minecraft.network.chat.ComponentContents;

public record PlainTextContents(String text) implements ComponentContents {
    /**
     * Empty text gives a new record here, not Minecraft's shared EMPTY instance.
     */
    public static PlainTextContents create(String text) { return new PlainTextContents(text); }

    @Override
    public String resolveText() { return text; }

    @Override
    public String toString() { return "literal{" + text + "}"; }
}

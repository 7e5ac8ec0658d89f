// Stand-in for Minecraft's net.minecraft.network.chat.ComponentContents: the own text of a component (without siblings).
package net.minecraft.network.chat;

public interface ComponentContents {
    ComponentContents EMPTY = () -> "";

    /** The resolved plain text of these contents. */
    String resolveText();
}

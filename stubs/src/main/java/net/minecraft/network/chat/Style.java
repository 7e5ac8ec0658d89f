// Stand-in for the host API type net.minecraft.network.chat.Style (skeleton; no registry serves it).
package net.minecraft.network.chat;

public class Style {
}

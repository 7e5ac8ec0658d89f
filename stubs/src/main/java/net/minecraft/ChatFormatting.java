// Stand-in for the host API type net.minecraft.ChatFormatting (skeleton; no registry serves it).
package net.minecraft;

public class ChatFormatting {
}

// Stand-in for the host API type net.minecraft.network.chat.FormattedText (skeleton; no registry serves it).
package net.minecraft.network.chat;

public class FormattedText {
}

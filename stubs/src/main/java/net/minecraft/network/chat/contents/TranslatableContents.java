// Stand-in for the host API type net.minecraft.network.chat.contents.TranslatableContents (skeleton; no registry serves it).
package net.minecraft.network.chat.contents;

public class TranslatableContents {
}

// Stand-in for the host API type net.minecraft.network.chat.MutableComponent (skeleton; no registry serves it).
package net.minecraft.network.chat;

public class MutableComponent {
}

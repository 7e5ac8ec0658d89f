// Stand-in for Minecraft's net.minecraft.advancements.Advancement: an advancement definition (no members used).
package net.minecraft.advancements;

public class Advancement {
}

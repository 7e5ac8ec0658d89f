// Stand-in for the host API type net.minecraft.core.SectionPos (skeleton; no registry serves it).
package net.minecraft.core;

public class SectionPos {
}

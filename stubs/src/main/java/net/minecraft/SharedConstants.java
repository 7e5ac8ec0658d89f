// Stand-in for the host API type net.minecraft.SharedConstants (skeleton; no registry serves it).
package net.minecraft;

public class SharedConstants {
}

// Stand-in for the host API type net.minecraft.Util (skeleton; no registry serves it).
package net.minecraft;

public class Util {
}

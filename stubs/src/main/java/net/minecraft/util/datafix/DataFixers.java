// Stand-in for the host API type net.minecraft.util.datafix.DataFixers (skeleton; no registry serves it).
package net.minecraft.util.datafix;

public class DataFixers {
}

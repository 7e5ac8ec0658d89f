// Stand-in for the host API type net.minecraft.core.Direction (skeleton; no registry serves it).
package net.minecraft.core;

public class Direction {
    public static class Axis {
    }
    public static class Plane {
    }
}

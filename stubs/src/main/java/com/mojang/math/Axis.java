// Stand-in for the host API type com.mojang.math.Axis (skeleton; no registry serves it).
package com.mojang.math;

public class Axis {
    public static class YP {
    }
}

// Stand-in for Blaze3D's com.mojang.blaze3d.Blaze3D: only what this project calls.
package com.mojang.blaze3d;

public class Blaze3D {
    private static final long START = System.nanoTime();

    private Blaze3D() {}

    /** Seconds since start-up. */
    public static double getTime() {
        return (System.nanoTime() - START) / 1.0E9;
    }
}

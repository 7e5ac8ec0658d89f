// Stand-in for Blaze3D's com.mojang.blaze3d.platform.Lighting: headless, lighting setup is a no-op.
package com.mojang.blaze3d.platform;

public class Lighting {
    private Lighting() {}

    public static void setupForEntityInInventory() {
    }

    public static void setupFor3DItems() {
    }

    public static void setupForFlatItems() {
    }

    public static void setupLevel() {
    }
}

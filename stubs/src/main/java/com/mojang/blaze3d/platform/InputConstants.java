// Stand-in for the host API type com.mojang.blaze3d.platform.InputConstants (skeleton; no registry serves it).
package com.mojang.blaze3d.platform;

public class InputConstants {
    public static class Type {
    }
}

// Stand-in for Minecraft's net.minecraft.util.datafix.DataFixers: only what this project calls.
package net.minecraft.util.datafix;

import com.mojang.datafixers.DataFixer;

public final class DataFixers {
    private static final DataFixer FIXER = new DataFixer() {};

    private DataFixers() {}

    /** The stand-in has no schema fixes: data passes through unchanged. */
    public static DataFixer getDataFixer() { return FIXER; }
}

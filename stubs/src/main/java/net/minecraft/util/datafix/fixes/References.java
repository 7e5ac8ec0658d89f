// Stand-in for Minecraft's net.minecraft.util.datafix.fixes.References: only what this project calls.
package net.minecraft.util.datafix.fixes;

import com.mojang.datafixers.DSL;

public final class References {
    public static final DSL.TypeReference ITEM_STACK = () -> "item_stack";
    public static final DSL.TypeReference ENTITY = () -> "entity";

    private References() {}
}

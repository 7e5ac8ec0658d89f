// Stand-in for Mojang DataFixerUpper's com.mojang.datafixers.DSL: only the type-reference handle.
package com.mojang.datafixers;

public interface DSL {
    @FunctionalInterface
    interface TypeReference {
        String typeName();
    }
}

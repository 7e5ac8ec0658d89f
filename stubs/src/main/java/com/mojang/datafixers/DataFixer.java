// Stand-in for Mojang DataFixerUpper's com.mojang.datafixers.DataFixer: a fixer with no schema fixes.
package com.mojang.datafixers;

import com.mojang.serialization.Dynamic;

public interface DataFixer {
    default <T> Dynamic<T> update(DSL.TypeReference type, Dynamic<T> input, int version, int newVersion) {
        return input;
    }
}

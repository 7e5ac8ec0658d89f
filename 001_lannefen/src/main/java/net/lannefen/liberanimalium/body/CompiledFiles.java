package net.lannefen.liberanimalium.body;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import org.jetbrains.annotations.Nullable;

/**
 * Paths of the compiled fauna files. Registered rules pick a folder under {@code fauna/} per key;
 * with no matching rule the file sits directly in {@code fauna/}.
 */
public final class CompiledFiles {
    /**
     * A rule added while folder() walks the list does not disturb that walk, which sees the list
     * as it was.
     */
    private static final List<Function<String, String>> RULES = new CopyOnWriteArrayList<>();

    private CompiledFiles() {
    }

    /** Add a rule; the first one yielding non-null answers. */
    public static void folders(Function<String, @Nullable String> rule) {
        // Rules are asked in the order they were added and cannot be removed. The answer is joined
        // as is, so it ends with "/".
        RULES.add(rule);
    }

    /** Where {@code .frig} lives for this species. */
    public static String rig(String species) {
        return "fauna/" + folder(species) + species + ".frig";
    }

    /** Where {@code .fmdl} lives for this species. */
    public static String model(String species) {
        return "fauna/" + folder(species) + species + ".fmdl";
    }

    /**
     * Example: a rule answering "canids/" for "wolf" gives "fauna/canids/wolf.frig". With no
     * answer the result is "", giving "fauna/wolf.frig".
     */
    static String folder(String species) {
        for (Function<String, String> rule : RULES) {
            String folder = rule.apply(species);
            if (folder != null) {
                return folder;
            }
        }
        return "";
    }
}

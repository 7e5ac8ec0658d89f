// Stand-in for Minecraft's net.minecraft.advancements.Advancement: an advancement definition; only its criterion names are kept.
package net.minecraft.advancements;

import java.util.List;

public class Advancement {
    private final List<String> criteria;

    public Advancement() {
        this(List.of());
    }

    public Advancement(List<String> criteria) {
        this.criteria = List.copyOf(criteria);
    }

    /** Stand-in helper: the criterion names; the advancement is done when all are awarded. */
    public List<String> criteriaNames() {
        return criteria;
    }
}

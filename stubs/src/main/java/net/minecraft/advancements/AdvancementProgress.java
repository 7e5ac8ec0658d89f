// Stand-in for Minecraft's net.minecraft.advancements.AdvancementProgress: how far one player is with one advancement.
package net.minecraft.advancements;

import java.util.Set;

public class AdvancementProgress {
    private final AdvancementHolder holder;
    private final Set<String> awarded;

    /** awarded: the player's "advancement/criterion" strings (see PlayerAdvancements#awarded). */
    public AdvancementProgress(AdvancementHolder holder, Set<String> awarded) {
        this.holder = holder;
        this.awarded = awarded;
    }

    public boolean isDone() {
        var names = holder.value().criteriaNames();
        if (names.isEmpty()) return awarded.contains(holder.id() + "/");
        for (String c : names) if (!awarded.contains(holder.id() + "/" + c)) return false;
        return true;
    }

    public boolean hasProgress() {
        for (String c : holder.value().criteriaNames()) if (awarded.contains(holder.id() + "/" + c)) return true;
        return false;
    }
}

// Stand-in for Minecraft's net.minecraft.client.gui.narration.NarratableEntry: a screen element the narrator can read.
package net.minecraft.client.gui.narration;

public interface NarratableEntry {
    NarrationPriority narrationPriority();

    void updateNarration(NarrationElementOutput output);

    default boolean isActive() {
        return true;
    }

    enum NarrationPriority {
        NONE, HOVERED, FOCUSED;

        public boolean isTerminal() {
            return this == FOCUSED;
        }
    }
}

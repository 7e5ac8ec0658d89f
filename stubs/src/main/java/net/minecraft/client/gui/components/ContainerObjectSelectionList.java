// Stand-in for Minecraft's net.minecraft.client.gui.components.ContainerObjectSelectionList: a list whose rows hold widgets.
package net.minecraft.client.gui.components;

import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.ComponentPath;
import net.minecraft.client.gui.components.events.ContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.client.gui.navigation.FocusNavigationEvent;

public abstract class ContainerObjectSelectionList<E extends ContainerObjectSelectionList.Entry<E>> extends AbstractSelectionList<E> {
    public ContainerObjectSelectionList(Minecraft minecraft, int width, int height, int y, int itemHeight) {
        super(minecraft, width, height, y, itemHeight);
    }

    @Override
    public ComponentPath nextFocusPath(FocusNavigationEvent event) {
        if (getItemCount() == 0) return null;
        // Every event, arrow keys included, goes to the generic container search here; Minecraft's
        // list moves arrow focus between rows and within a row itself.
        return super.nextFocusPath(event);
    }

    public abstract static class Entry<E extends Entry<E>> extends AbstractSelectionList.Entry<E> implements ContainerEventHandler {
        private GuiEventListener focused;
        private boolean dragging;

        @Override
        public boolean isDragging() {
            return dragging;
        }

        @Override
        public void setDragging(boolean dragging) {
            this.dragging = dragging;
        }

        @Override
        public GuiEventListener getFocused() {
            return focused;
        }

        @Override
        public void setFocused(GuiEventListener listener) {
            if (focused == listener) return;
            if (focused != null) focused.setFocused(false);
            if (listener != null) listener.setFocused(true);
            focused = listener;
        }

        @Override
        public void setFocused(boolean focused) {
            if (!focused) setFocused((GuiEventListener) null);
        }

        @Override
        public boolean isFocused() {
            return super.isFocused();
        }

        @Override
        public boolean isMouseOver(double mouseX, double mouseY) {
            return super.isMouseOver(mouseX, mouseY);
        }

        @Override
        public ComponentPath nextFocusPath(FocusNavigationEvent event) {
            return ContainerEventHandler.super.nextFocusPath(event);
        }

        @Override
        public ComponentPath getCurrentFocusPath() {
            return ContainerEventHandler.super.getCurrentFocusPath();
        }

        public abstract List<? extends NarratableEntry> narratables();
    }
}

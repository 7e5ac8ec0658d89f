// Stand-in for Minecraft's net.minecraft.client.gui.components.AbstractSelectionList: a scrolling list of fixed-height rows.
package net.minecraft.client.gui.components;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.ContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

public abstract class AbstractSelectionList<E extends AbstractSelectionList.Entry<E>> extends AbstractWidget implements ContainerEventHandler {
    protected final Minecraft minecraft;
    protected final int itemHeight;
    private final List<E> children = new TrackedList();
    protected boolean centerListVertically = true;
    private double scrollAmount;
    private E selected;
    private GuiEventListener focusedChild;
    private boolean dragging;
    private boolean scrolling;

    public AbstractSelectionList(Minecraft minecraft, int width, int height, int y, int itemHeight) {
        super(0, y, width, height, Component.empty());
        this.minecraft = minecraft;
        this.itemHeight = itemHeight;
    }

    public int getRowWidth() {
        return 220;
    }

    public E getSelected() {
        return selected;
    }

    public void setSelected(E selected) {
        this.selected = selected;
    }

    @Override
    public final List<E> children() {
        return children;
    }

    protected void clearEntries() {
        children.clear();
        selected = null;
    }

    public void replaceEntries(java.util.Collection<E> entries) {
        clearEntries();
        children.addAll(entries);
    }

    protected E getEntry(int index) {
        return children.get(index);
    }

    protected int addEntry(E entry) {
        children.add(entry);
        return children.size() - 1;
    }

    protected void addEntryToTop(E entry) {
        double before = getMaxScroll();
        children.add(0, entry);
        setScrollAmount(getScrollAmount() + (getMaxScroll() - before));
    }

    protected boolean removeEntry(E entry) {
        boolean removed = children.remove(entry);
        if (removed && entry == selected) selected = null;
        return removed;
    }

    protected int getItemCount() {
        return children.size();
    }

    protected boolean isSelectedItem(int index) {
        return selected != null && selected == getEntry(index);
    }

    protected final E getEntryAtPosition(double mouseX, double mouseY) {
        int half = getRowWidth() / 2;
        int centre = getX() + width / 2;
        if (mouseX < centre - half || mouseX > centre + half || mouseX >= getScrollbarPosition()) return null;
        int inList = (int) Math.floor(mouseY - getY()) - headerHeight() + (int) getScrollAmount() - 4;
        int index = inList / itemHeight;
        return inList >= 0 && index < getItemCount() ? children.get(index) : null;
    }

    protected int headerHeight() {
        return 0;
    }

    protected int getMaxPosition() {
        return getItemCount() * itemHeight + headerHeight();
    }

    public double getScrollAmount() {
        return scrollAmount;
    }

    public void setScrollAmount(double scroll) {
        scrollAmount = Math.max(0.0, Math.min(scroll, getMaxScroll()));
    }

    public int getMaxScroll() {
        return Math.max(0, getMaxPosition() - (height - 4));
    }

    protected int getScrollbarPosition() {
        return getX() + width / 2 + 124;
    }

    public int getRowLeft() {
        return getX() + width / 2 - getRowWidth() / 2 + 2;
    }

    public int getRowRight() {
        return getRowLeft() + getRowWidth();
    }

    protected int getRowTop(int index) {
        return getY() + 4 - (int) getScrollAmount() + index * itemHeight + headerHeight();
    }

    protected int getRowBottom(int index) {
        return getRowTop(index) + itemHeight;
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        E hovered = isMouseOver(mouseX, mouseY) ? getEntryAtPosition(mouseX, mouseY) : null;
        // Only the clipped rows are drawn; Minecraft's list also draws its background and, when
        // there is something to scroll, a scrollbar.
        graphics.enableScissor(getX(), getY(), getRight(), getBottom());
        renderListItems(graphics, mouseX, mouseY, partialTick, hovered);
        graphics.disableScissor();
    }

    protected void renderListItems(GuiGraphics graphics, int mouseX, int mouseY, float partialTick, E hovered) {
        int left = getRowLeft();
        int rowWidth = getRowWidth();
        int contentHeight = itemHeight - 4;
        // Each visible row gets only render here; Minecraft's list also calls renderBack on each
        // row and draws a highlight behind the selected row.
        for (int i = 0; i < getItemCount(); i++) {
            int top = getRowTop(i);
            int bottom = getRowBottom(i);
            if (bottom >= getY() && top <= getBottom()) {
                E entry = getEntry(i);
                entry.render(graphics, i, top, left, rowWidth, contentHeight, mouseX, mouseY, entry == hovered, partialTick);
            }
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (!isValidClickButton(button)) return false;
        // Unlike Minecraft's list, a click outside the widget's bounds is not rejected before the
        // scrollbar and row tests.
        scrolling = button == 0 && mouseX >= getScrollbarPosition() && mouseX < getScrollbarPosition() + 6;
        E entry = getEntryAtPosition(mouseX, mouseY);
        if (entry != null && entry.mouseClicked(mouseX, mouseY, button)) {
            setFocused(entry);
            setDragging(true);
            return true;
        }
        return scrolling;
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        setDragging(false);
        if (getFocused() != null) getFocused().mouseReleased(mouseX, mouseY, button);
        return false;
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (ContainerEventHandler.super.mouseDragged(mouseX, mouseY, button, dragX, dragY)) return true;
        if (button == 0 && scrolling) {
            setScrollAmount(getScrollAmount() + dragY * Math.max(1, getMaxScroll()) / Math.max(1, height));
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        setScrollAmount(getScrollAmount() - scrollY * itemHeight / 2.0);
        return true;
    }

    @Override
    public boolean isMouseOver(double mouseX, double mouseY) {
        return mouseY >= getY() && mouseY <= getBottom() && mouseX >= getX() && mouseX <= getRight();
    }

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
        return focusedChild;
    }

    @Override
    public void setFocused(GuiEventListener focused) {
        if (focusedChild == focused) return;
        if (focusedChild != null) focusedChild.setFocused(false);
        if (focused != null) focused.setFocused(true);
        focusedChild = focused;
    }

    @Override
    public void setFocused(boolean focused) {
        super.setFocused(focused);
        if (!focused) setFocused((GuiEventListener) null);
    }

    @Override
    public boolean isFocused() {
        return super.isFocused();
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        return ContainerEventHandler.super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        return ContainerEventHandler.super.charTyped(codePoint, modifiers);
    }

    @Override
    public boolean keyReleased(int keyCode, int scanCode, int modifiers) {
        return ContainerEventHandler.super.keyReleased(keyCode, scanCode, modifiers);
    }

    @Override
    public net.minecraft.client.gui.ComponentPath nextFocusPath(net.minecraft.client.gui.navigation.FocusNavigationEvent event) {
        return ContainerEventHandler.super.nextFocusPath(event);
    }

    @Override
    public net.minecraft.client.gui.ComponentPath getCurrentFocusPath() {
        return ContainerEventHandler.super.getCurrentFocusPath();
    }

    @Override
    public java.util.Optional<GuiEventListener> getChildAt(double mouseX, double mouseY) {
        return java.util.Optional.ofNullable(getEntryAtPosition(mouseX, mouseY));
    }

    /**
     * Narration is left empty in this stub, whereas Minecraft's list narrates its hovered or
     * selected entry.
     */
    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
    }

    void bindEntryToSelf(Entry<E> entry) {
        entry.list = this;
    }

    /** Keeps every entry pointing back at this list. */
    private final class TrackedList extends AbstractList<E> {
        private final List<E> delegate = new ArrayList<>();

        @Override
        public E get(int index) {
            return delegate.get(index);
        }

        @Override
        public int size() {
            return delegate.size();
        }

        @Override
        public E set(int index, E entry) {
            bindEntryToSelf(entry);
            return delegate.set(index, entry);
        }

        @Override
        public void add(int index, E entry) {
            bindEntryToSelf(entry);
            delegate.add(index, entry);
        }

        @Override
        public E remove(int index) {
            return delegate.remove(index);
        }
    }

    public abstract static class Entry<E extends Entry<E>> implements GuiEventListener {
        AbstractSelectionList<E> list;

        @Override
        public void setFocused(boolean focused) {
        }

        @Override
        public boolean isFocused() {
            return list != null && list.getFocused() == this;
        }

        public abstract void render(GuiGraphics graphics, int index, int top, int left, int width, int height, int mouseX, int mouseY,
                                    boolean hovering, float partialTick);

        public void renderBack(GuiGraphics graphics, int index, int top, int left, int width, int height, int mouseX, int mouseY,
                               boolean hovering, float partialTick) {
        }

        @Override
        public boolean isMouseOver(double mouseX, double mouseY) {
            return list != null && list.getEntryAtPosition(mouseX, mouseY) == this;
        }
    }
}

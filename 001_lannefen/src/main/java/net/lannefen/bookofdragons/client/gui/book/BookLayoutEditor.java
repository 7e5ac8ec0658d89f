package net.lannefen.bookofdragons.client.gui.book;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

import net.lannefen.liberanimalium.platform.Logs;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

import org.lwjgl.glfw.GLFW;
import org.slf4j.Logger;

/**
 * In-game editor for GUI element positions and scales inside the book.
 * Toggle with Ctrl+L.
 */
public class BookLayoutEditor {
    private static final Logger LOGGER = Logs.get("BookLayoutEditor");

    /**
     * Shared by every editor instance, so toggling affects all pages at once.
     */
    public static boolean ENABLED = false;
    public static final float MIN_TEXT_SCALE = 0.9f;

    public static class Slot {
        public final String name;
        public final String label;
        public final int    fillColor;
        public final int    outlineColor;
        public final boolean rightPage;
        public final boolean resizable;
        public int   x, y, w, h;
        public float scale   = 1.0f; // for text elements
        public float minScale = 0.25f; // text elements: MIN_TEXT_SCALE so the text never gets unreadably small
        public String   parent;      // non-null → child slot (x/y are relative to the parent)
        public float scaleStep = 0.05f; // wheel increment (1f = integer values, e.g. depth)
        public float maxScale = 4.0f;   // wheel upper bound

        public Slot(String name, String label, int fillColor, int outlineColor,
                    boolean rightPage, boolean resizable,
                    int x, int y, int w, int h) {
            this.name         = name;
            this.label        = label;
            this.fillColor    = fillColor;
            this.outlineColor = outlineColor;
            this.rightPage    = rightPage;
            this.resizable    = resizable;
            this.x = x; this.y = y; this.w = w; this.h = h;
        }
    }

    private final List<Slot> slots = new ArrayList<>();
    /**
     * -1 means nothing is selected. It is reset to -1 by clear() and by a click on empty space.
     */
    private int selectedIndex = -1;
    private boolean dragging;
    private boolean resizing;
    /**
     * Kept as doubles so that sub-pixel motion can build up across drag events.
     */
    private double lastMX, lastMY;

    private static final int GRIP = 8;

    public void clear() {
        slots.clear();
        selectedIndex = -1;
    }

    public void add(String name, String label, int fillColor, int outlineColor,
                    boolean rightPage, boolean resizable, int x, int y, int w, int h) {
        // Clamp initial size to the grip size so the lower-right handle
        // never falls outside the box's body (which would make resize undiscoverable).
        slots.add(new Slot(name, label, fillColor, outlineColor, rightPage, resizable, x, y, Math.max(w, GRIP), Math.max(h, GRIP)));
    }

    /**
     * Child element inside the parent slot: its x/y are relative to the parent's
     * position, so moving the parent moves the child along with it.
     * resizable=false makes the child move-only.
     */
    public void addChild(String name, String parent, String label, int color,
                         boolean resizable, int x, int y, int w, int h) {
        Slot p = get(parent);
        // A child's fill is its colour at alpha 0x40. It takes the page of its parent, so the
        // parent must be added first. An unknown parent puts the child on the left page.
        Slot c = new Slot(name, label, 0x40000000 | (color & 0xFFFFFF), color & 0xFFFFFF,
                p != null && p.rightPage, resizable, x, y, Math.max(w, GRIP), Math.max(h, GRIP));
        c.parent = parent;
        slots.add(c);
    }

    /** Whole-number wheel stepping (e.g. depth), with the given range. */
    public void counted(String name, int min, int max, int start) {
        // Must be called after the slot is added; unknown names are ignored. The scale then holds
        // a whole number, clamped to min..max by the wheel.
        Slot s = get(name);
        if (s == null) return;
        s.minScale = min;
        s.maxScale = max;
        s.scaleStep = 1;
        s.scale = start;
    }

    /** Name of the currently selected slot, or null. */
    public String selected() {
        return selectedIndex >= 0 && selectedIndex < slots.size() ? slots.get(selectedIndex).name : null;
    }

    /** Text element with a scale instead of a size (w/h = base size for clamping). */
    public void add(String name, String label, int color, boolean rightPage, int x, int y, int w, int h, float scale) {
        add(name, label, 0x40000000 | (color & 0xFFFFFF), color & 0xFFFFFF, rightPage, true, x, y, w, h);
        // Relies on add() appending, so the new slot is always last.
        slots.get(slots.size() - 1).scale = scale;
    }

    /** Text element whose scale never goes below MIN_TEXT_SCALE, against unreadable text. */
    public void addText(String name, String label, int color, boolean rightPage, int x, int y, int w, int h, float scale) {
        // The starting scale is raised too. For example, 0.5 becomes 0.9.
        add(name, label, color, rightPage, x, y, w, h, Math.max(MIN_TEXT_SCALE, scale));
        slots.get(slots.size() - 1).minScale = MIN_TEXT_SCALE;
    }

    public List<Slot> slots() { return Collections.unmodifiableList(slots); }

    /** Slot by name (child slots use the coordinates local to their parent). */
    public Slot get(String name) {
        // Linear search. With duplicate names, only the first slot is ever found.
        for (Slot s : slots) if (s.name.equals(name)) return s;
        return null;
    }

    /** Position of a slot including the offsets of its parents (if child). */
    public int getX(String name) {
        Slot s = get(name);
        // An unknown name gives 0, while getW and getH give 16.
        return s != null ? absX(s) : 0;
    }

    public int getY(String name) {
        Slot s = get(name);
        return s != null ? absY(s) : 0;
    }

    private int absX(Slot s) {
        Slot p = s.parent == null ? null : get(s.parent);
        // Parent chains must end. Only a slot naming itself is caught here; a longer loop recurses
        // without end.
        return p != null && p != s ? absX(p) + s.x : s.x;
    }

    private int absY(Slot s) {
        Slot p = s.parent == null ? null : get(s.parent);
        return p != null && p != s ? absY(p) + s.y : s.y;
    }

    public int getW(String name) {
        Slot s = get(name);
        return s != null ? s.w : 16;
    }

    public int getH(String name) {
        Slot s = get(name);
        return s != null ? s.h : 16;
    }

    public float getScale(String name) {
        Slot s = get(name);
        return s != null ? s.scale : 1.0f;
    }

    @SuppressWarnings("deprecation")
    public void renderOverlay(GuiGraphics graphics, Font font,
                              int leftX, int topY, int rpOffset,
                              int mouseX, int mouseY) {
        renderOverlay(graphics, font, leftX, topY, rpOffset, mouseX, mouseY, s -> true);
    }

    /** Only slots for which visible(name) is true are drawn/interacted with. */
    @SuppressWarnings("deprecation")
    public void renderOverlay(GuiGraphics graphics, Font font,
                              int leftX, int topY, int rpOffset,
                              int mouseX, int mouseY, java.util.function.Predicate<String> visible) {
        if (!ENABLED) return;

        for (int i = 0; i < slots.size(); i++) {
            Slot slot = slots.get(i);
            if (!visible.test(slot.name)) continue;
            // The page offset is added once. Children share their parent's page, and absX already
            // contains the parent offsets.
            int ax = leftX + (slot.rightPage ? rpOffset : 0) + absX(slot);
            int ay = topY + absY(slot);

            boolean hov = isOverBody(slot, mouseX, mouseY, leftX, topY, rpOffset);
            boolean sel = (i == selectedIndex);

            // Filled slot body (translucent — the element is visible through it).
            graphics.fill(ax, ay, ax + slot.w, ay + slot.h, slot.fillColor);

            // Outline — more opaque when selected or on hover.
            int alpha = sel ? 0xFF000000 : hov ? 0xCC000000 : 0x99000000;
            int oc = alpha | (slot.outlineColor & 0xFFFFFF);
            graphics.fill(ax,          ay,          ax + slot.w, ay + 1,          oc); // top
            graphics.fill(ax,          ay + slot.h - 1, ax + slot.w, ay + slot.h,   oc); // bottom
            graphics.fill(ax,          ay,          ax + 1,      ay + slot.h,     oc); // left
            graphics.fill(ax + slot.w - 1, ay,      ax + slot.w, ay + slot.h,     oc); // right

            // Resize grip — only for resizable slots.
            if (slot.resizable) {
                // The grip is a GRIP×GRIP square in the lower-right corner. The white fill
                // followed by the inset fill leaves a 1-pixel white frame.
                int gx = ax + slot.w - GRIP, gy = ay + slot.h - GRIP;
                graphics.fill(gx, gy, ax + slot.w, ay + slot.h, 0xFFFFFFFF);
                graphics.fill(gx + 1, gy + 1, ax + slot.w - 1, ay + slot.h - 1, oc);
            }

            // Label only for the selected/hovered slot.
            if (hov || sel) {
                graphics.drawString(font, slot.label, ax + 2, ay + 2, 0xFFFFFFFF);
            }
        }

        // Selected slot info line.
        if (selectedIndex >= 0 && selectedIndex < slots.size()) {
            Slot s = slots.get(selectedIndex);
            // A scaleStep of 1 or more marks a counted slot (see counted), which is shown as a
            // whole number.
            String scale = s.scaleStep >= 1 ? "depth=" + Math.round(s.scale)
                    : String.format(java.util.Locale.ROOT, "scale=%.2f", s.scale);
            String info = String.format(java.util.Locale.ROOT, "%s  x=%d y=%d w=%d h=%d %s %s",
                    s.name, s.x, s.y, s.w, s.h, scale,
                    s.rightPage ? "[RP]" : "[LP]");
            // The info line is drawn just above the page, from topY-14 to topY-2.
            graphics.fill(leftX, topY - 14, leftX + font.width(info) + 6, topY - 2, 0xCC000000);
            graphics.drawString(font, info, leftX + 3, topY - 12, 0xFFFFFF00, false);
        }

        // Hint — under the page.
        String hint = "\u00A7e[LAYOUT EDITOR]\u00A7r  drag=move  corner=resize  wheel=text size  saved on release  Ctrl+F=font  Ctrl+L=off";
        // Placed 3 pixels below the 256-pixel-high book.
        int hy = topY + BookOfDragonsScreen.BOOK_HEIGHT + 3;
        graphics.fill(leftX, hy, leftX + font.width(hint) + 6, hy + 11, 0xCC000000);
        graphics.drawString(font, hint, leftX + 3, hy + 2, 0xFFCCCCCC, false);
    }

    /** Returns true if the click selected/started a drag. */
    public boolean mouseClicked(double mouseX, double mouseY, int button,
                                int leftX, int topY, int rpOffset) {
        return mouseClicked(mouseX, mouseY, button, leftX, topY, rpOffset, s -> true);
    }

    public boolean mouseClicked(double mouseX, double mouseY, int button,
                                int leftX, int topY, int rpOffset, java.util.function.Predicate<String> visible) {
        if (!ENABLED || button != 0) return false;

        int mx = (int) mouseX, my = (int) mouseY;

        // Iterate in reverse so topmost (last-added) slots take priority.
        for (int i = slots.size() - 1; i >= 0; i--) {
            Slot slot = slots.get(i);
            if (!visible.test(slot.name)) continue;
            // The grip lies inside the body, so it is tested first. A press on the corner resizes
            // instead of moving.
            boolean grip = isOverGrip(slot, mx, my, leftX, topY, rpOffset);
            if (grip || isOverBody(slot, mx, my, leftX, topY, rpOffset)) {
                selectedIndex = i;
                resizing = grip;
                dragging = !grip;
                lastMX = mouseX;
                lastMY = mouseY;
                return true;
            }
        }
        // A click that hits no slot clears the selection and ends any drag.
        selectedIndex = -1;
        resizing = dragging = false;
        return false;
    }

    public boolean mouseDragged(double mouseX, double mouseY,
                                int leftX, int topY, int rpOffset) {
        if (!ENABLED || (!dragging && !resizing) || selectedIndex < 0) return false;

        // Deltas are truncated. The last position is kept until a whole pixel has been moved, so
        // small moves add up.
        int dx = (int) (mouseX - lastMX);
        int dy = (int) (mouseY - lastMY);
        if (dx == 0 && dy == 0) return true;

        Slot slot = slots.get(selectedIndex);
        if (dragging) {
            slot.x += dx;
            slot.y += dy;
        } else {
            // Width and height never fall below GRIP, so the grip always stays inside the box.
            slot.w = Math.max(GRIP, slot.w + dx);
            slot.h = Math.max(GRIP, slot.h + dy);
        }
        lastMX = mouseX;
        lastMY = mouseY;
        return true;
    }

    public void mouseReleased() {
        // Persist after a completed move/resize.
        if (dragging || resizing) BookLayoutStore.save();
        dragging = resizing = false;
    }

    /** Wheel over an element changes its scale and selects it. */
    public boolean mouseScrolled(double mouseX, double mouseY, double amount,
                                 int leftX, int topY, int rpOffset,
                                 java.util.function.Predicate<String> visible) {
        if (!ENABLED || amount == 0) return false;
        // Topmost visible slot under the cursor; hovering is enough, no click needed.
        Slot target = null;
        // The loop ends at the first hit, which is the topmost visible slot.
        for (int i = slots.size() - 1; i >= 0 && target == null; i--) {
            Slot slot = slots.get(i);
            if (!visible.test(slot.name)) continue;
            if (isOverBody(slot, (int) mouseX, (int) mouseY, leftX, topY, rpOffset)) {
                target = slot;
                selectedIndex = i;
            }
        }
        if (target == null) return false;
        float step = amount > 0 ? target.scaleStep : -target.scaleStep;
        // Rounding to hundredths stops float drift; 0.9f + 0.05f would otherwise give 0.95000005.
        // The result is then clamped to minScale..maxScale.
        target.scale = Math.max(target.minScale,
                Math.min(target.maxScale, Math.round((target.scale + step) * 100f) / 100f));
        // Every wheel tick writes the layout files.
        BookLayoutStore.save();
        return true;
    }

    public boolean keyPressed(int keyCode) {
        if (!ENABLED) return false;
        if (keyCode == GLFW.GLFW_KEY_P) { dump(); return true; }
        return false;
    }

    public void dump() {
        for (Slot s : slots)
            LOGGER.debug("  {} -> ({}, {}) {}x{} scale {}", s.name, s.x, s.y, s.w, s.h, s.scale);
    }

    private boolean isOverBody(Slot slot, int mx, int my, int leftX, int topY, int rpOffset) {
        int ax = leftX + (slot.rightPage ? rpOffset : 0) + absX(slot);
        int ay = topY + absY(slot);
        // Half-open bounds: the pixel at ax + w is outside the slot.
        return mx >= ax && mx < ax + slot.w && my >= ay && my < ay + slot.h;
    }

    private boolean isOverGrip(Slot slot, int mx, int my, int leftX, int topY, int rpOffset) {
        if (!slot.resizable) return false; // move-only slots have no grip
        int ax = leftX + (slot.rightPage ? rpOffset : 0) + absX(slot);
        int ay = topY + absY(slot);
        return mx >= ax + slot.w - GRIP && mx < ax + slot.w
            && my >= ay + slot.h - GRIP && my < ay + slot.h;
    }
}

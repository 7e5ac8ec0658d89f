// Stand-in for Minecraft's net.minecraft.client.gui.components.EditBox: a one-line text field that takes typed characters and editing keys.
package net.minecraft.client.gui.components;

import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Predicate;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private boolean bordered = true;
    private boolean canLoseFocus = true;
    private boolean isEditable = true;
    private int cursorPos;
    private int highlightPos;
    private int textColor = 0xE0E0E0;
    private int textColorUneditable = 0x707070;
    private Component hint;
    private Consumer<String> responder;
    private Predicate<String> filter = Objects::nonNull;

    public EditBox(Font font, int width, int height, Component message) {
        this(font, 0, 0, width, height, message);
    }

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        this(font, x, y, width, height, null, message);
    }

    public EditBox(Font font, int x, int y, int width, int height, EditBox previous, Component message) {
        super(x, y, width, height, message);
        this.font = font;
        if (previous != null) setValue(previous.getValue());
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    public void setFilter(Predicate<String> filter) {
        this.filter = filter;
    }

    public void setValue(String text) {
        if (!filter.test(text)) return;
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        moveCursorToEnd(false);
        setHighlightPos(cursorPos);
        onValueChange(value);
    }

    public String getValue() {
        return value;
    }

    public String getHighlighted() {
        int start = Math.min(cursorPos, highlightPos);
        int end = Math.max(cursorPos, highlightPos);
        return value.substring(start, end);
    }

    /** Inserts at the cursor, replacing the selection; drops what does not fit or fails the filter. */
    public void insertText(String text) {
        int start = Math.min(cursorPos, highlightPos);
        int end = Math.max(cursorPos, highlightPos);
        int room = maxLength - value.length() + (end - start);
        String clean = filterText(text);
        if (clean.length() > room) clean = clean.substring(0, Math.max(0, room));
        String next = new StringBuilder(value).replace(start, end, clean).toString();
        if (filter.test(next)) {
            value = next;
            setCursorPosition(start + clean.length());
            setHighlightPos(cursorPos);
            onValueChange(value);
        }
    }

    private static String filterText(String text) {
        StringBuilder sb = new StringBuilder();
        for (char c : text.toCharArray()) if (c >= ' ' && c != 127 && c != '\u00a7') sb.append(c);
        return sb.toString();
    }

    private void onValueChange(String text) {
        if (responder != null) responder.accept(text);
    }

    private void deleteText(int count) {
        if (value.isEmpty()) return;
        if (highlightPos != cursorPos) {
            insertText("");
            return;
        }
        // Offsets count UTF-16 chars here, so one surrogate-pair character takes two backspaces.
        // Minecraft offsets by code points. Arrow-key cursor moves step by chars the same way.
        int a = Math.max(0, Math.min(value.length(), cursorPos + count));
        int start = Math.min(a, cursorPos);
        int end = Math.max(a, cursorPos);
        if (start == end) return;
        String next = new StringBuilder(value).delete(start, end).toString();
        if (filter.test(next)) {
            value = next;
            moveCursorTo(start, false);
            onValueChange(value);
        }
    }

    public void deleteChars(int count) {
        deleteText(count);
    }

    public void deleteWords(int count) {
        deleteText(getWordPosition(count) - cursorPos);
    }

    public int getWordPosition(int count) {
        int pos = cursorPos;
        boolean back = count < 0;
        for (int n = 0; n < Math.abs(count); n++) {
            if (back) {
                while (pos > 0 && value.charAt(pos - 1) == ' ') pos--;
                while (pos > 0 && value.charAt(pos - 1) != ' ') pos--;
            } else {
                while (pos < value.length() && value.charAt(pos) != ' ') pos++;
                while (pos < value.length() && value.charAt(pos) == ' ') pos++;
            }
        }
        return pos;
    }

    public void moveCursor(int delta, boolean select) {
        moveCursorTo(cursorPos + delta, select);
    }

    public void moveCursorTo(int pos, boolean select) {
        setCursorPosition(pos);
        if (!select) setHighlightPos(cursorPos);
    }

    public void setCursorPosition(int pos) {
        cursorPos = Math.max(0, Math.min(value.length(), pos));
    }

    public void moveCursorToStart(boolean select) {
        moveCursorTo(0, select);
    }

    public void moveCursorToEnd(boolean select) {
        moveCursorTo(value.length(), select);
    }

    public int getCursorPosition() {
        return cursorPos;
    }

    public void setHighlightPos(int pos) {
        highlightPos = Math.max(0, Math.min(value.length(), pos));
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!canConsumeInput()) return false;
        boolean shift = (modifiers & 1) != 0;
        boolean ctrl = (modifiers & 2) != 0;
        switch (keyCode) {
            case 259 -> {
                if (isEditable) {
                    if (ctrl) deleteWords(-1); else deleteChars(-1);
                }
                return true;
            }
            case 261 -> {
                if (isEditable) {
                    if (ctrl) deleteWords(1); else deleteChars(1);
                }
                return true;
            }
            case 262 -> {
                moveCursorTo(ctrl ? getWordPosition(1) : cursorPos + 1, shift);
                return true;
            }
            case 263 -> {
                moveCursorTo(ctrl ? getWordPosition(-1) : cursorPos - 1, shift);
                return true;
            }
            case 268 -> {
                moveCursorToStart(shift);
                return true;
            }
            case 269 -> {
                moveCursorToEnd(shift);
                return true;
            }
            // Only Ctrl+A is handled. Ctrl+C, Ctrl+V and Ctrl+X fall to the default branch and
            // return false, where Minecraft's EditBox copies, pastes and cuts through the
            // clipboard.
            case 65 -> {
                if (ctrl) {
                    moveCursorToEnd(false);
                    setHighlightPos(0);
                    return true;
                }
                return false;
            }
            default -> {
                return false;
            }
        }
    }

    public boolean canConsumeInput() {
        return visible && isFocused() && isEditable;
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (!canConsumeInput()) return false;
        if (codePoint >= ' ' && codePoint != 127 && codePoint != '\u00a7') {
            if (isEditable) insertText(Character.toString(codePoint));
            return true;
        }
        return false;
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        // No scroll offset is applied, so clicks always map from the start of the text. Minecraft
        // adds the box's display position when the text has scrolled.
        int offset = (int) mouseX - getX() - (bordered ? 4 : 0);
        String shown = font.plainSubstrByWidth(value, Math.max(0, offset));
        moveCursorTo(shown.length(), shiftDown());
    }

    private static boolean shiftDown() {
        return net.minecraft.client.gui.screens.Screen.hasShiftDown();
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Draws only the text or the hint. Minecraft's EditBox also renders the border,
        // background, cursor and selection highlight, and none of these are drawn here.
        int color = isEditable ? textColor : textColorUneditable;
        int x = bordered ? getX() + 4 : getX();
        int y = bordered ? getY() + (height - 8) / 2 : getY();
        if (value.isEmpty() && hint != null && !isFocused()) {
            graphics.drawString(font, hint, x, y, color);
        } else {
            graphics.drawString(font, font.plainSubstrByWidth(value, getInnerWidth()), x, y, color);
        }
    }

    public int getInnerWidth() {
        return bordered ? width - 8 : width;
    }

    public void setMaxLength(int length) {
        maxLength = length;
        if (value.length() > length) {
            value = value.substring(0, length);
            onValueChange(value);
        }
    }

    public void setBordered(boolean bordered) {
        this.bordered = bordered;
    }

    public void setTextColor(int color) {
        textColor = color;
    }

    public void setTextColorUneditable(int color) {
        textColorUneditable = color;
    }

    public void setEditable(boolean editable) {
        isEditable = editable;
    }

    public void setCanLoseFocus(boolean canLoseFocus) {
        this.canLoseFocus = canLoseFocus;
    }

    public void setHint(Component hint) {
        this.hint = hint;
    }

    @Override
    public void setFocused(boolean focused) {
        if (canLoseFocus || focused) super.setFocused(focused);
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}

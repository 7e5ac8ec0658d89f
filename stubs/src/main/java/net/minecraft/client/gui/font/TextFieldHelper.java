// Stand-in for Minecraft's net.minecraft.client.gui.font.TextFieldHelper: cursor, selection and editing keys over a text held elsewhere.
package net.minecraft.client.gui.font;

import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

public class TextFieldHelper {
    /** The headless clipboard shared by every helper. */
    private static String clipboard = "";

    private final Supplier<String> getMessageFn;
    private final Consumer<String> setMessageFn;
    private final Supplier<String> getClipboardFn;
    private final Consumer<String> setClipboardFn;
    private final Predicate<String> stringValidator;
    private int cursorPos;
    private int selectionPos;

    public TextFieldHelper(Supplier<String> getMessage, Consumer<String> setMessage, Supplier<String> getClipboard,
                           Consumer<String> setClipboard, Predicate<String> stringValidator) {
        this.getMessageFn = getMessage;
        this.setMessageFn = setMessage;
        this.getClipboardFn = getClipboard;
        this.setClipboardFn = setClipboard;
        this.stringValidator = stringValidator;
        setCursorToEnd();
    }

    public static Supplier<String> createClipboardGetter(Minecraft minecraft) {
        // Ignores the Minecraft argument and reads the shared static string, not the system
        // clipboard that Minecraft's keyboard handler supplies. The setter below likewise writes
        // only to that string.
        return () -> clipboard;
    }

    public static Consumer<String> createClipboardSetter(Minecraft minecraft) {
        return text -> clipboard = text == null ? "" : text;
    }

    public boolean charTyped(char c) {
        if (c >= ' ' && c != 127 && c != '\u00a7') insertText(getMessageFn.get(), Character.toString(c));
        return true;
    }

    public void insertText(String text) {
        insertText(getMessageFn.get(), text);
    }

    private void insertText(String current, String text) {
        if (selectionPos != cursorPos) current = deleteSelection(current);
        cursorPos = clamp(cursorPos, current);
        String next = new StringBuilder(current).insert(cursorPos, text).toString();
        if (stringValidator.test(next)) {
            setMessageFn.accept(next);
            cursorPos = Math.min(next.length(), cursorPos + text.length());
            selectionPos = cursorPos;
        }
    }

    private String deleteSelection(String text) {
        int start = Math.min(cursorPos, selectionPos);
        int end = Math.max(cursorPos, selectionPos);
        cursorPos = selectionPos = start;
        return text.substring(0, clamp(start, text)) + text.substring(clamp(end, text));
    }

    public boolean keyPressed(int key) {
        String text = getMessageFn.get();
        boolean select = Screen.hasShiftDown();
        if (Screen.isSelectAll(key)) {
            selectAll();
            return true;
        }
        if (Screen.isCopy(key)) {
            copy();
            return true;
        }
        if (Screen.isPaste(key)) {
            paste();
            return true;
        }
        if (Screen.isCut(key)) {
            cut();
            return true;
        }
        // Ctrl never switches to word steps here, so backspace, delete and the arrows always act
        // on one char. Minecraft moves or deletes whole words while Ctrl is held.
        switch (key) {
            case 259 -> {
                removeCharsFromCursor(-1);
                return true;
            }
            case 261 -> {
                removeCharsFromCursor(1);
                return true;
            }
            case 262 -> {
                moveBy(1, select);
                return true;
            }
            case 263 -> {
                moveBy(-1, select);
                return true;
            }
            case 268 -> {
                setCursorToStart(select);
                return true;
            }
            case 269 -> {
                setCursorToEnd(select);
                return true;
            }
            default -> {
                return false;
            }
        }
    }

    public void removeCharsFromCursor(int count) {
        String text = getMessageFn.get();
        if (selectionPos != cursorPos) {
            String next = deleteSelection(text);
            setMessageFn.accept(next);
            return;
        }
        // The offset counts UTF-16 chars, so a surrogate pair needs two deletions, where Minecraft
        // offsets by code points. moveBy steps the same way.
        int target = clamp(cursorPos + count, text);
        int start = Math.min(target, cursorPos);
        int end = Math.max(target, cursorPos);
        if (start == end) return;
        String next = text.substring(0, start) + text.substring(end);
        if (stringValidator.test(next)) {
            setMessageFn.accept(next);
            cursorPos = selectionPos = start;
        }
    }

    public void cut() {
        copy();
        String text = getMessageFn.get();
        setMessageFn.accept(deleteSelection(text));
    }

    public void paste() {
        insertText(getMessageFn.get(), getClipboardFn.get());
    }

    public void copy() {
        String text = getMessageFn.get();
        int start = clamp(Math.min(cursorPos, selectionPos), text);
        int end = clamp(Math.max(cursorPos, selectionPos), text);
        setClipboardFn.accept(text.substring(start, end));
    }

    public void selectAll() {
        selectionPos = 0;
        cursorPos = getMessageFn.get().length();
    }

    public void moveBy(int delta, boolean select) {
        cursorPos = clamp(cursorPos + delta, getMessageFn.get());
        if (!select) selectionPos = cursorPos;
    }

    public void setCursorToStart() {
        setCursorToStart(false);
    }

    public void setCursorToStart(boolean select) {
        cursorPos = 0;
        if (!select) selectionPos = 0;
    }

    public void setCursorToEnd() {
        setCursorToEnd(false);
    }

    public void setCursorToEnd(boolean select) {
        cursorPos = getMessageFn.get().length();
        if (!select) selectionPos = cursorPos;
    }

    public int getCursorPos() {
        return cursorPos;
    }

    public void setCursorPos(int pos) {
        setCursorPos(pos, true);
    }

    public void setCursorPos(int pos, boolean resetSelection) {
        cursorPos = clamp(pos, getMessageFn.get());
        if (resetSelection) selectionPos = cursorPos;
    }

    public int getSelectionPos() {
        return selectionPos;
    }

    public void setSelectionPos(int pos) {
        selectionPos = clamp(pos, getMessageFn.get());
    }

    public void setSelectionRange(int start, int end) {
        String text = getMessageFn.get();
        cursorPos = clamp(start, text);
        selectionPos = clamp(end, text);
    }

    public boolean isSelecting() {
        return cursorPos != selectionPos;
    }

    private static int clamp(int pos, String text) {
        return Math.max(0, Math.min(pos, text.length()));
    }
}

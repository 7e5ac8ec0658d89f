// Stand-in for Minecraft's net.minecraft.client.gui.Font: headless text metrics (fixed width per character, 9-pixel lines).
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.StringSplitter;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    /** Width in GUI pixels of every character (formatting codes take none). */
    public static final int CHAR_WIDTH = 6;

    public final int lineHeight = 9;
    /**
     * Every code point is 6 wide here, narrow letters included, whereas Minecraft's font takes
     * each glyph's own advance from its glyph data, so widths and wrap points differ from the
     * game.
     */
    private final StringSplitter splitter = new StringSplitter((codePoint, style) -> CHAR_WIDTH);

    public Font() {
    }

    /** The plain text of a String, FormattedText (Component) or FormattedCharSequence; other objects by toString. */
    public static String plain(Object text) {
        if (text == null) return "";
        if (text instanceof String s) return s;
        if (text instanceof FormattedText t) return t.getString();
        if (text instanceof FormattedCharSequence seq) {
            StringBuilder sb = new StringBuilder();
            seq.accept((index, style, codePoint) -> {
                sb.appendCodePoint(codePoint);
                return true;
            });
            return sb.toString();
        }
        return String.valueOf(text);
    }

    public int width(String text) {
        return (int) Math.ceil(splitter.stringWidth(text));
    }

    public int width(FormattedText text) {
        return width(plain(text));
    }

    public int width(FormattedCharSequence text) {
        return width(plain(text));
    }

    public String plainSubstrByWidth(String text, int maxWidth) {
        return splitter.plainHeadByWidth(text, maxWidth, Style.EMPTY);
    }

    public String plainSubstrByWidth(String text, int maxWidth, boolean tail) {
        return tail ? splitter.plainTailByWidth(text, maxWidth, Style.EMPTY) : plainSubstrByWidth(text, maxWidth);
    }

    public FormattedText substrByWidth(FormattedText text, int maxWidth) {
        // The result is plain text with the input's styles dropped, unlike Minecraft's
        // substrByWidth, which keeps the styles of the kept runs.
        return FormattedText.of(plainSubstrByWidth(plain(text), maxWidth));
    }

    public List<FormattedCharSequence> split(FormattedText text, int maxWidth) {
        // Wrap the plain text, then give each row's characters back the style of their run.
        List<Style> styles = new ArrayList<>();
        StringBuilder all = new StringBuilder();
        styled(text).accept((index, style, codePoint) -> {
            all.appendCodePoint(codePoint);
            for (int i = Character.charCount(codePoint); i > 0; i--) styles.add(style);
            return true;
        });
        List<FormattedCharSequence> out = new ArrayList<>();
        int from = 0;
        for (String line : splitter.splitLines(all.toString(), maxWidth, Style.EMPTY)) {
            int at = all.indexOf(line, from);
            if (at < 0) {
                out.add(FormattedCharSequence.forward(line, Style.EMPTY));
                continue;
            }
            List<FormattedCharSequence> runs = new ArrayList<>();
            for (int i = at, end = at + line.length(); i < end; ) {
                int cp = all.codePointAt(i);
                runs.add(FormattedCharSequence.codepoint(cp, styles.get(i)));
                i += Character.charCount(cp);
            }
            out.add(FormattedCharSequence.composite(runs));
            from = at + line.length();
        }
        return out;
    }

    /** The text as a sequence that keeps each run's style (a Component's own and its siblings', parents' styles filling in). */
    public static FormattedCharSequence styled(FormattedText text) {
        if (!(text instanceof net.minecraft.network.chat.Component c)) return FormattedCharSequence.forward(plain(text), text.getStyle());
        List<FormattedCharSequence> parts = new ArrayList<>();
        styled(c, Style.EMPTY, parts);
        return FormattedCharSequence.composite(parts);
    }

    private static void styled(net.minecraft.network.chat.Component c, Style parent, List<FormattedCharSequence> parts) {
        Style style = c.getStyle().applyTo(parent);
        parts.add(FormattedCharSequence.forward(c.getContents().resolveText(), style));
        for (net.minecraft.network.chat.Component sibling : c.getSiblings()) styled(sibling, style, parts);
    }

    /** Plain-string form of {@link #split}: the wrapped lines as strings. */
    public List<String> splitToStrings(String text, int maxWidth) {
        return splitter.splitLines(text, maxWidth, Style.EMPTY);
    }

    public int wordWrapHeight(String text, int maxWidth) {
        return lineHeight * splitToStrings(text, maxWidth).size();
    }

    public int wordWrapHeight(FormattedText text, int maxWidth) {
        return wordWrapHeight(plain(text), maxWidth);
    }

    public StringSplitter getSplitter() {
        return splitter;
    }

    public boolean isBidirectional() {
        // Always false here; Minecraft's Font answers from the current language's right-to-left
        // setting.
        return false;
    }

    public enum DisplayMode {
        NORMAL, SEE_THROUGH, POLYGON_OFFSET
    }
}

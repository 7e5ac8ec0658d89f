// Stand-in for Minecraft's net.minecraft.client.StringSplitter: measures and wraps plain text by a width function.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;

public class StringSplitter {
    private final WidthProvider widthProvider;

    public StringSplitter(WidthProvider widthProvider) {
        this.widthProvider = widthProvider;
    }

    public float stringWidth(String text) {
        if (text == null) return 0f;
        float w = 0f;
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            int n = Character.charCount(cp);
            if (cp == '\u00a7' && i + n < text.length()) {
                i += n + 1;
                continue;
            }
            w += widthProvider.getWidth(cp, Style.EMPTY);
            i += n;
        }
        return w;
    }

    public float stringWidth(FormattedText text) {
        return stringWidth(text.getString());
    }

    public String plainHeadByWidth(String text, int maxWidth, Style style) {
        float w = 0f;
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            w += widthProvider.getWidth(cp, style);
            if (w > maxWidth) return text.substring(0, i);
            i += Character.charCount(cp);
        }
        return text;
    }

    public String plainTailByWidth(String text, int maxWidth, Style style) {
        float w = 0f;
        for (int i = text.length(); i > 0; ) {
            int cp = text.codePointBefore(i);
            w += widthProvider.getWidth(cp, style);
            if (w > maxWidth) return text.substring(i);
            i -= Character.charCount(cp);
        }
        return text;
    }

    /** Break positions [start, end) of each wrapped line: newlines always break, long lines break at spaces. */
    public void splitLines(String text, int maxWidth, Style style, boolean withNewLines, LinePosConsumer output) {
        int lineStart = 0;
        int lastSpace = -1;
        float width = 0f;
        int i = 0;
        while (i < text.length()) {
            int cp = text.codePointAt(i);
            int n = Character.charCount(cp);
            if (cp == '\n') {
                output.accept(style, lineStart, withNewLines ? i + 1 : i);
                lineStart = i + 1;
                lastSpace = -1;
                width = 0f;
                i += n;
                continue;
            }
            float cw = widthProvider.getWidth(cp, style);
            if (width + cw > maxWidth && i > lineStart) {
                if (lastSpace >= lineStart) {
                    output.accept(style, lineStart, lastSpace + 1);
                    lineStart = lastSpace + 1;
                } else {
                    output.accept(style, lineStart, i);
                    lineStart = i;
                }
                lastSpace = -1;
                width = stringWidth(text.substring(lineStart, i));
            }
            if (cp == ' ') lastSpace = i;
            width += cw;
            i += n;
        }
        if (lineStart < text.length() || text.isEmpty() || text.endsWith("\n")) output.accept(style, lineStart, text.length());
    }

    /** The text wrapped to {@code maxWidth}, one entry per line, line breaks and trailing spaces dropped. */
    public List<String> splitLines(String text, int maxWidth, Style style) {
        // Gives Strings with trailing spaces and newlines removed; Minecraft's splitLines on a
        // String gives FormattedText lines instead.
        List<String> out = new ArrayList<>();
        splitLines(text, maxWidth, style, false, (s, start, end) -> out.add(stripTrailing(text.substring(start, end))));
        return out;
    }

    public List<FormattedText> splitLines(FormattedText text, int maxWidth, Style style) {
        List<FormattedText> out = new ArrayList<>();
        // Each line is rebuilt from plain text, so the input's styles are lost, whereas
        // Minecraft's splitLines keeps each run's style.
        for (String line : splitLines(text.getString(), maxWidth, style)) out.add(FormattedText.of(line));
        return out;
    }

    private static String stripTrailing(String s) {
        int end = s.length();
        while (end > 0 && (s.charAt(end - 1) == ' ' || s.charAt(end - 1) == '\n')) end--;
        return s.substring(0, end);
    }

    @FunctionalInterface
    public interface WidthProvider {
        float getWidth(int codePoint, Style style);
    }

    @FunctionalInterface
    public interface LinePosConsumer {
        void accept(Style style, int start, int end);
    }
}

// Stand-in for Minecraft's net.minecraft.util.FormattedCharSequence: only what this project calls.
package net.minecraft.util;

import java.util.List;

import net.minecraft.network.chat.Style;

@FunctionalInterface
public interface FormattedCharSequence {
    FormattedCharSequence EMPTY = sink -> true;

    boolean accept(FormattedCharSink sink);

    /**
     * Positions count code points here, whereas Minecraft's version passes each code point's char
     * index, so the two differ after any surrogate pair.
     */
    static FormattedCharSequence forward(String text, Style style) {
        return sink -> {
            int pos = 0;
            for (int i = 0; i < text.length(); ) {
                int cp = text.codePointAt(i);
                if (!sink.accept(pos++, style, cp)) return false;
                i += Character.charCount(cp);
            }
            return true;
        };
    }

    static FormattedCharSequence codepoint(int codePoint, Style style) {
        return sink -> sink.accept(0, style, codePoint);
    }

    static FormattedCharSequence composite(FormattedCharSequence a, FormattedCharSequence b) {
        return sink -> a.accept(sink) && b.accept(sink);
    }

    static FormattedCharSequence composite(List<FormattedCharSequence> parts) {
        return sink -> {
            for (FormattedCharSequence p : parts) if (!p.accept(sink)) return false;
            return true;
        };
    }

    /** The plain text of a sequence (helper for the stand-in's text recording). */
    static String plainText(FormattedCharSequence seq) {
        StringBuilder sb = new StringBuilder();
        seq.accept((pos, style, cp) -> {
            sb.appendCodePoint(cp);
            return true;
        });
        return sb.toString();
    }
}

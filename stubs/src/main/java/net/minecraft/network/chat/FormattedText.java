// Stand-in for Minecraft's net.minecraft.network.chat.FormattedText: only what this project calls.
package net.minecraft.network.chat;

import java.util.List;

public interface FormattedText {
    FormattedText EMPTY = () -> "";

    /** The plain text. */
    String getString();

    /** The style of the text (the first styled run for composites). */
    default Style getStyle() { return Style.EMPTY; }

    static FormattedText of(String text) { return () -> text; }

    static FormattedText of(String text, Style style) {
        return new FormattedText() {
            @Override
            public String getString() { return text; }

            @Override
            public Style getStyle() { return style; }
        };
    }

    static FormattedText composite(FormattedText... parts) { return composite(List.of(parts)); }

    /**
     * Reports only the first part's style; Minecraft's FormattedText has no getStyle and passes
     * each part's style through its visit methods.
     */
    static FormattedText composite(List<? extends FormattedText> parts) {
        return new FormattedText() {
            @Override
            public String getString() {
                StringBuilder sb = new StringBuilder();
                for (FormattedText p : parts) sb.append(p.getString());
                return sb.toString();
            }

            @Override
            public Style getStyle() { return parts.isEmpty() ? Style.EMPTY : parts.get(0).getStyle(); }
        };
    }
}

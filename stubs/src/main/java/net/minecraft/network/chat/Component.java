// Stand-in for Minecraft's net.minecraft.network.chat.Component: only what this project calls.
package net.minecraft.network.chat;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.util.FormattedCharSequence;

public interface Component extends FormattedText {
    @Override
    Style getStyle();

    ComponentContents getContents();

    List<Component> getSiblings();

    /** Own text followed by every sibling's text. */
    @Override
    default String getString() {
        StringBuilder sb = new StringBuilder(getContents().resolveText());
        for (Component s : getSiblings()) sb.append(s.getString());
        return sb.toString();
    }

    default String getString(int maxLength) {
        String s = getString();
        return s.length() <= maxLength ? s : s.substring(0, maxLength);
    }

    default MutableComponent plainCopy() { return MutableComponent.create(getContents()); }

    /**
     * Copies the siblings recursively; Minecraft's copy puts the same sibling objects into a new
     * list.
     */
    default MutableComponent copy() {
        MutableComponent out = MutableComponent.create(getContents()).setStyle(getStyle());
        for (Component s : getSiblings()) out.append(s.copy());
        return out;
    }

    /**
     * Flattens all the text into one run with the root style, so sibling styles are lost;
     * Minecraft builds this through Language.getVisualOrder, which keeps each part's style.
     */
    default FormattedCharSequence getVisualOrderText() { return FormattedCharSequence.forward(getString(), getStyle()); }

    static Component nullToEmpty(@Nullable String s) { return s != null ? literal(s) : CommonComponents.EMPTY; }

    static MutableComponent literal(String text) { return MutableComponent.create(PlainTextContents.create(text)); }

    static MutableComponent translatable(String key) { return MutableComponent.create(new TranslatableContents(key, null, TranslatableContents.NO_ARGS)); }

    static MutableComponent translatable(String key, Object... args) { return MutableComponent.create(new TranslatableContents(key, null, args)); }

    static MutableComponent translatableWithFallback(String key, @Nullable String fallback) {
        return MutableComponent.create(new TranslatableContents(key, fallback, TranslatableContents.NO_ARGS));
    }

    static MutableComponent translatableWithFallback(String key, @Nullable String fallback, Object... args) {
        return MutableComponent.create(new TranslatableContents(key, fallback, args));
    }

    static MutableComponent empty() { return MutableComponent.create(ComponentContents.EMPTY); }
}

package net.lannefen.bookofdragons.client.gui.book;

import net.lannefen.bookofdragons.config.ModClientConfig;
import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;

public final class BookText {

    private record Hand(String id, String name, int line) {
        ResourceLocation font() {
            return ResourceLocation.fromNamespaceAndPath("bookofdragons", "hand_" + id);
        }
    }

    private static final Hand SLANTED = new Hand("monogram_italic", "Monogram Italic", 9);
    private static final Hand UPRIGHT = new Hand("monogram", "Monogram", 9);

    // Runtime toggle only: not a setting, not persisted.
    private static boolean gameFont;

    private BookText() {}

    /** Switches, live, between the game's own font and the book's current hand. */
    public static void cycle() {
        gameFont = !gameFont;
    }

    private static Hand current() {
        // null stands for the game's own font.
        if (gameFont) return null;
        return ModClientConfig.isReadableBookFont() ? UPRIGHT : SLANTED;
    }

    /** The current hand's display name (never styled). */
    public static Component name() {
        Hand h = current();
        return Component.literal(h == null ? "Minecraft" : h.name());
    }

    /** The current hand as a bare style, for text that does not pass through {@link #of}. */
    public static Style style() {
        Hand h = current();
        return h == null ? Style.EMPTY : Style.EMPTY.withFont(h.font());
    }

    public static int line(Font font) {
        Hand h = current();
        // The game font uses its own line height, and the book hands use a fixed pitch of 9.
        return h == null ? font.lineHeight : h.line();
    }

    public static MutableComponent of(Component text) {
        Hand h = current();
        MutableComponent out = text.copy();
        // Works on a copy, so the passed component keeps its style.
        return h == null ? out : out.withStyle(s -> s.withFont(h.font()));
    }

    public static MutableComponent literal(String text) {
        return of(Component.literal(text));
    }

    /** The text in the current hand, in bold. */
    public static MutableComponent title(Component text) {
        return of(text).withStyle(ChatFormatting.BOLD);
    }
}

package net.lannefen.bookofdragons.client.gui.book;

import java.util.List;
import java.util.Locale;

import net.minecraft.network.chat.Component;

public final class BookTips {

    private BookTips() {}

    /** Name and tip lines for a stat abbreviation. */
    public static List<Component> stat(String shortName) {
        // Locale.ROOT keeps the lowercase key the same in every locale.
        String key = "book.bookofdragons.stat." + shortName.toLowerCase(Locale.ROOT);
        return List.of(Component.translatable(key), Component.translatable(key + ".tip"));
    }

    /** Name and tip lines for a trait. */
    public static List<Component> trait(String trait) {
        // The trait is used as given, so its case must match the language keys.
        String key = "book.bookofdragons.trait." + trait;
        return List.of(Component.translatable(key), Component.translatable(key + ".tip"));
    }
}

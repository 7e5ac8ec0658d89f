package net.lannefen.bookofdragons.client.gui.hud;

import com.google.gson.JsonParser;

import java.io.Reader;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.lannefen.liberanimalium.platform.Logs;
import net.minecraft.client.Minecraft;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;

import org.slf4j.Logger;

/**
 * Styles lang strings for the strip pad into coloured fragments.
 *
 * <p>{@code %s}/{@code %d} fill arguments in order and {@code %1$s}/{@code %2$d} by argument index;
 * {@code %%} prints a percent sign and any other {@code %} character passes through untouched.
 *
 * <p>Brace tags {@code {name:text}} paint {@code text} in the named ink - colours come from
 * {@code strip_inks.json}. A tag without a known ink name paints its text in the fact ink.
 */
public final class StripText {

    private StripText() {}

    private static final ResourceLocation INKS =
            ResourceLocation.fromNamespaceAndPath("bookofdragons", "strip_inks.json");

    /** Ink table key of the base ink. */
    private static final String FACT = "fact";

    private static final Logger LOGGER = Logs.get();

    /**
     * Renders a lang {@code key} for the strip pad.
     *
     * @param key  the lang key
     * @param args the {@code %s} slots; each is recoloured to the surrounding ink
     * @return the coloured fragments
     */
    public static Component style(String key, Component... args) {
        var inks = inks();
        // The whole ink table is re-read from resources on every call; a table with no fact entry
        // falls back to this colour.
        return style(Language.getInstance().getOrDefault(key), inks,
                inks.getOrDefault(FACT, 0x99201E), args);
    }

    /**
     * Colours one lang string into fragments; testable without the client.
     *
     * @param pattern the lang string, as written
     * @param inks    the ink table
     * @param fact    the base ink
     * @param args    the {@code %s} slots
     * @return the coloured fragments
     */
    static Component style(String pattern, Map<String, Integer> inks, int fact, Component... args) {
        var out = Component.empty();
        var run = new StringBuilder();
        Integer ink = null;
        int next = 0;
        int i = 0;
        while (i < pattern.length()) {
            char c = pattern.charAt(i);
            if (c == '{') {
                flush(out, run, ink);
                ink = fact;
                // {text} uses the fact ink; {name:text} paints text in name's ink
                int colon = pattern.indexOf(':', i);
                int close = pattern.indexOf('}', i);
                // The colon only names an ink if it comes before the closing brace; {a}b:c stays a
                // plain fact tag.
                if (colon > i && (close < 0 || colon < close)) {
                    // The lookup uses the name as written, but table keys are lower-cased on load,
                    // so only lower-case names can match.
                    var named = inks.get(pattern.substring(i + 1, colon));
                    // An unknown name leaves i on the brace, so the name and colon print as text
                    // in the fact ink.
                    if (named != null) {
                        ink = named;
                        i = colon;
                    }
                }
                i++;
            } else if (c == '}') {
                flush(out, run, ink);
                // Tags don't nest: any closing brace drops back to unstyled text.
                ink = null;
                i++;
            } else if (c == '%' && i + 1 < pattern.length()) {
                // The argument index, if this looks like %<n>$s / %<n>$d
                int digits = i + 1;
                while (digits < pattern.length() && Character.isDigit(pattern.charAt(digits))) {
                    digits++;
                }
                // Only digits followed by $ and then s or d count as indexed; %1$x falls through
                // as plain text.
                boolean indexed = digits > i + 1 && digits + 1 < pattern.length()
                        && pattern.charAt(digits) == '$' && isArgument(pattern.charAt(digits + 1));
                if (pattern.charAt(i + 1) == '%') {
                    run.append('%');
                    i += 2;
                } else if (indexed || isArgument(pattern.charAt(i + 1))) {
                    int index;
                    if (indexed) {
                        // Indices are 1-based, so %2$s picks args[1] and %0$s gives -1. Indexed
                        // slots never advance next.
                        index = Integer.parseInt(pattern.substring(i + 1, digits)) - 1;
                    } else {
                        index = next++;
                    }
                    flush(out, run, ink);
                    // An out-of-range slot prints nothing.
                    if (index >= 0 && index < args.length) {
                        int color = ink == null ? fact : ink;
                        // Arguments take the surrounding ink, or the fact ink outside any tag;
                        // copy() leaves the caller's component unstyled.
                        out.append(args[index].copy().withStyle(s -> s.withColor(color)));
                    }
                    i = indexed ? digits + 2 : i + 2;
                } else {
                    run.append(c);
                    i++;
                }
            } else {
                run.append(c);
                i++;
            }
        }
        flush(out, run, ink);
        return out;
    }

    private static boolean isArgument(char conversion) {
        return conversion == 's' || conversion == 'd';
    }

    private static void flush(MutableComponent out, StringBuilder run, Integer ink) {
        if (run.isEmpty()) return;
        var part = Component.literal(run.toString());
        out.append(ink == null ? part : part.withStyle(s -> s.withColor(ink)));
        run.setLength(0);
    }

    /** The ink table, read fresh on each call; a missing or malformed file yields an empty table. */
    private static Map<String, Integer> inks() {
        var out = new HashMap<String, Integer>();
        var file = Minecraft.getInstance().getResourceManager().getResource(INKS);
        if (file.isEmpty()) return out;
        try (Reader reader = file.get().openAsReader()) {
            var json = JsonParser.parseReader(reader).getAsJsonObject();
            for (var entry : json.entrySet()) {
                var hex = entry.getValue().getAsString().replace("#", "");
                // Keys are lower-cased and any alpha byte is masked off, so "#80FF8800" stores
                // 0xFF8800.
                out.put(entry.getKey().toLowerCase(Locale.ROOT), (int) (Long.parseLong(hex, 16) & 0xFFFFFF));
            }
        } catch (Exception malformed) {
            LOGGER.warn("strip_inks.json is not a map of ink names to hex colours: {}", malformed.toString());
            // One bad entry discards the whole table, including entries read before it.
            out.clear();
        }
        return out;
    }
}

package net.lannefen.bookofdragons.client.gui.book.data;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.InputConstants;

import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.platform.Logs;
import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.slf4j.Logger;

/**
 * The rider-manual catalogue: pages of controls, every binding named by its LIVE label — a
 * remapped player is shown their own keys, never the defaults.
 */
public final class RiderManual {

    private static final Logger LOGGER = Logs.get();
    private static final ResourceLocation FILE =
            ResourceLocation.fromNamespaceAndPath("bookofdragons", "book/rider_manual.json");

    /** How an entry's control is pressed. */
    public enum Press { TAP, HOLD, TWICE, THRICE }

    /**
     * One control drawn on a page: the key(s) joined by {@code join}, how it is pressed
     * ({@code press}), whether it is a mouse control, the held item, the item it acts on
     * ({@code at}), whether the dragon is involved, and the sentence {@code text}. A missing
     * {@code held} or {@code at} is EMPTY.
     */
    public record Entry(ItemStack held, List<String> keys, String join, Press press,
                        boolean mouse, ItemStack at, boolean dragon, String text) {}

    public record Page(String title, List<Entry> entries) {}

    /** A binding's mouse button (0-2, or -1 when it is not one) and its label. */
    public record Bound(int mouseButton, Component label) {}

    private RiderManual() {}

    /** The catalogue from the resource file — read afresh on every call. */
    public static List<Page> pages() {
        // No cache, so edits to the resource file show on the next call.
        var found = Minecraft.getInstance().getResourceManager().getResource(FILE);
        if (found.isEmpty()) return List.of();
        try (Reader in = found.get().openAsReader()) {
            JsonObject root = JsonParser.parseReader(in).getAsJsonObject();
            List<Page> out = new ArrayList<>();
            // "pages", each page's "entries" and "title", and each entry's "text" are required. A
            // missing one throws, and the whole catalogue comes back empty.
            for (JsonElement pe : root.getAsJsonArray("pages")) {
                JsonObject page = pe.getAsJsonObject();
                List<Entry> entries = new ArrayList<>();
                for (JsonElement ee : page.getAsJsonArray("entries")) entries.add(entry(ee.getAsJsonObject()));
                out.add(new Page(page.get("title").getAsString(), entries));
            }
            return out;
        } catch (Exception e) {
            LOGGER.warn("{} could not be read: {}", FILE, e.toString());
            return List.of();
        }
    }

    private static Entry entry(JsonObject e) {
        List<String> keys = new ArrayList<>();
        if (e.has("keys")) for (JsonElement k : e.getAsJsonArray("keys")) keys.add(k.getAsString());
        // Keys are joined by a single space unless "join" says otherwise.
        String join = e.has("join") ? e.get("join").getAsString() : " ";
        // The press name is case-insensitive ("hold" gives HOLD); an unknown name throws and fails
        // the whole file.
        Press press = e.has("press") ? Press.valueOf(e.get("press").getAsString().toUpperCase(Locale.ROOT)) : Press.TAP;
        boolean mouse = e.has("mouse") && e.get("mouse").getAsBoolean();
        boolean dragon = e.has("dragon") && e.get("dragon").getAsBoolean();
        return new Entry(item(e, "held"), keys, join, press, mouse, item(e, "at"), dragon, e.get("text").getAsString());
    }

    /** One optional item id — empty on absence, an unknown id, or air. */
    private static ItemStack item(JsonObject e, String member) {
        if (!e.has(member)) return ItemStack.EMPTY;
        // tryParse returns null for a malformed id, which is treated as absent.
        ResourceLocation id = ResourceLocation.tryParse(e.get(member).getAsString());
        if (id == null || !BuiltInRegistries.ITEM.containsKey(id)) return ItemStack.EMPTY;
        Item item = BuiltInRegistries.ITEM.get(id);
        return item == Items.AIR ? ItemStack.EMPTY : new ItemStack(item);
    }

    /** A binding by its live control-options name — bound mouse buttons come back with their button id. */
    public static Bound bound(String bindingName) {
        // The first mapping with that name wins.
        for (var mapping : Minecraft.getInstance().options.keyMappings) {
            if (!mapping.getName().equals(bindingName)) continue;
            var key = mapping.getKey();
            // Only buttons 0 to 2 (left, right, middle in GLFW numbering) get a button id. Higher
            // mouse buttons keep their label but report -1.
            if (key.getType() == InputConstants.Type.MOUSE && key.getValue() <= 2) {
                return new Bound(key.getValue(), mapping.getTranslatedKeyMessage());
            }
            return new Bound(-1, mapping.getTranslatedKeyMessage());
        }
        // An unknown binding name is shown as its raw text.
        return new Bound(-1, Component.literal(bindingName));
    }

    /** The mark above the key for a non-tap press — tap is the unmarked default. */
    @Nullable
    public static Component pressMark(Press press) {
        // The switch has no default, so a new Press constant will not compile until it gets a case
        // here.
        return switch (press) {
            case HOLD -> Component.translatable("book.bookofdragons.manual.press.hold");
            case TWICE -> Component.translatable("book.bookofdragons.manual.press.twice");
            case THRICE -> Component.translatable("book.bookofdragons.manual.press.thrice");
            case TAP -> null;
        };
    }
}

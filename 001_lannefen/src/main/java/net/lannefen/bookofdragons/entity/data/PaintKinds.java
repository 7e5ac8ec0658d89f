/*
 * Loads the paint kinds from the JSON files under "paint" in the data packs each time the data
 * reloads. apply reads each file into a Kind and logs and skips any file that fails. It then sorts
 * the result and swaps it into one shared static list. of and get scan that list to find a kind by
 * the stack it matches or by its id. Until the first reload the list is empty, so both lookups
 * return null.
 */
package net.lannefen.bookofdragons.entity.data;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.platform.Logs;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.tags.TagKey;
import net.minecraft.util.GsonHelper;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.slf4j.Logger;

/**
 * The paint kinds read from the data pack's paint files, reloaded with the data.
 */
public final class PaintKinds extends SimpleJsonResourceReloadListener {
    private static final Logger LOGGER = Logs.get();

    /** One paint kind as read from its file. */
    public record Kind(ResourceLocation id, @Nullable TagKey<Item> tag, @Nullable Item item, int lastsTicks, 
            boolean keepsFromDespawn, boolean tracked, int glowTicks, 
            boolean washesInWater, boolean washesInRain, int washTicks, 
            int fadedTicks) {

        /** Matches by the tag when the kind has one, otherwise by the item. */
        boolean carries(ItemStack stack) {
            // A tag takes precedence over an item; read always sets exactly one of the two.
            return tag != null ? stack.is(tag) : item != null && stack.is(item);
        }
    }

    /**
     * Volatile so that a list swapped in during a reload is seen by threads that call of and get;
     * the whole list is replaced, never changed in place.
     */
    private static volatile List<Kind> kinds = List.of();

    public PaintKinds() {
        // Each file is keyed by its path under the paint folder without ".json", so
        // data/ns/paint/red.json becomes ns:red.
        super(new Gson(), "paint");
    }

    /** The paint this stack is, null when none - kinds are sorted by id, so the first match is stable. */
    public static @Nullable Kind of(ItemStack stack) {
        // When two kinds both match a stack, the one whose id sorts first wins.
        for (Kind kind : kinds) {
            if (kind.carries(stack)) return kind;
        }
        return null;
    }

    /** The kind with the given id, null when none. */
    public static @Nullable Kind get(ResourceLocation id) {
        for (Kind kind : kinds) {
            if (kind.id().equals(id)) return kind;
        }
        return null;
    }

    @Override
    protected void apply(Map<ResourceLocation, JsonElement> files, ResourceManager manager, ProfilerFiller profiler) {
        List<Kind> loaded = new ArrayList<>();
        for (Map.Entry<ResourceLocation, JsonElement> file : files.entrySet()) {
            try {
                // convertToJsonObject throws when the file's top level is not an object, and the
                // catch below skips that file.
                loaded.add(read(file.getKey(), GsonHelper.convertToJsonObject(file.getValue(), "paint")));
            } catch (RuntimeException malformed) {
                // A bad kind is not read, not the whole set - the rest stand.
                LOGGER.error("paint/{}.json is not read: {}", file.getKey().getPath(), malformed.getMessage());
            }
        }
        // Sorting by the id's full string sorts by namespace first, so "a:z" comes before "b:a".
        loaded.sort(Comparator.comparing(kind -> kind.id().toString()));
        // An immutable copy is published in one write, so readers see either the old set or the
        // new one.
        kinds = List.copyOf(loaded);
    }

    private static Kind read(ResourceLocation id, JsonObject json) {
        // "items" is required. A leading "#" names an item tag, as "#minecraft:wool" gives the tag
        // minecraft:wool; otherwise it must name a registered item.
        String items = GsonHelper.getAsString(json, "items");
        TagKey<Item> tag = null;
        Item item = null;
        if (items.startsWith("#")) {
            // tryParse returns null for an id with invalid characters, and that fails the file.
            ResourceLocation tagId = ResourceLocation.tryParse(items.substring(1));
            if (tagId == null) throw new IllegalArgumentException("items is not a tag: " + items);
            tag = TagKey.create(Registries.ITEM, tagId);
        } else {
            ResourceLocation itemId = ResourceLocation.tryParse(items);
            // containsKey is checked first so that an unknown id fails the file instead of
            // resolving to the registry's default item.
            if (itemId == null || !BuiltInRegistries.ITEM.containsKey(itemId)) {
                throw new IllegalArgumentException("items names no item: " + items);
            }
            item = BuiltInRegistries.ITEM.get(itemId);
        }

        // A missing "washes" object means no washing in water or rain, and ticks defaults to 1.
        JsonObject washes = GsonHelper.getAsJsonObject(json, "washes", new JsonObject());
        // Only lasts_ticks has no default; keeps_from_despawn and tracked default to true, and
        // glow_ticks and faded_ticks default to 0.
        Kind kind = new Kind(id, tag, item,
                GsonHelper.getAsInt(json, "lasts_ticks"),
                GsonHelper.getAsBoolean(json, "keeps_from_despawn", true),
                GsonHelper.getAsBoolean(json, "tracked", true),
                GsonHelper.getAsInt(json, "glow_ticks", 0),
                GsonHelper.getAsBoolean(washes, "water", false),
                GsonHelper.getAsBoolean(washes, "rain", false),
                GsonHelper.getAsInt(washes, "ticks", 1),
                GsonHelper.getAsInt(json, "faded_ticks", 0));

        // These checks run on the built record; their exceptions are caught in apply, so only this
        // file is dropped.
        if (kind.lastsTicks() <= 0) throw new IllegalArgumentException("lasts_ticks must be over zero");
        if (kind.glowTicks() < 0 || kind.washTicks() < 1 || kind.fadedTicks() < 0) {
            throw new IllegalArgumentException("glow_ticks and faded_ticks must not be under zero, washes.ticks not under one");
        }
        return kind;
    }
}

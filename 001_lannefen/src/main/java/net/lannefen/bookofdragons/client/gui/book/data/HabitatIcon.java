package net.lannefen.bookofdragons.client.gui.book.data;

import com.google.gson.JsonParser;

import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

import net.lannefen.bookofdragons.entity.data.DragonType;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;

/**
 * Habitat circle icons for the book, all drawn at SIZE.
 */
public enum HabitatIcon {
    MOUNTAIN("overlayhabitatmountain"),
    FOREST("overlayhabitatforest"),
    PLAINS("overlayhabitatplains"),
    SWAMP("overlayhabitatswamp"),
    BARRENS("overlayhabitatbarrens"),
    COASTAL("overlayhabitatcoastal"),
    CAVE("overlayhabitatcave"),
    /** No known habitat — the question mark, instead of an invented classification. */
    UNKNOWN("overlayhabitat");

    /** On-screen size of the circle icon: one fixed size for every habitat. */
    public static final int SIZE = 62;

    private final String textureName;

    HabitatIcon(String textureName) {
        this.textureName = textureName;
    }

    public ResourceLocation getTexture() {
        return ResourceLocation.fromNamespaceAndPath("bookofdragons", "textures/gui/book/" + textureName + ".png");
    }

    /**
     * Maps a dragon to a habitat icon.
     *
     * <p>The picked family from the habitats.json file wins whenever it exists; otherwise the
     * species' habitat kind is used. Anything that matches no icon shows the question mark
     * ({@link #UNKNOWN}).
     */
    public static HabitatIcon forDragon(DragonType dragon) {
        // A value in habitats.json is used as a family name directly, without passing through
        // family().
        String family = picks().get(dragon.getSerializedName());
        if (family == null) family = SpeciesFacts.habitatKind(dragon);
        return switch (family) {
            case "high" -> MOUNTAIN;
            case "wood" -> FOREST;
            case "wild" -> PLAINS;
            case "wet" -> SWAMP;
            case "dry" -> BARRENS;
            case "sea" -> COASTAL;
            case "cave" -> CAVE;
            default -> UNKNOWN;
        };
    }

    private static final ResourceLocation PICKS =
            ResourceLocation.fromNamespaceAndPath("bookofdragons", "book/habitats.json");
    /**
     * Null means not yet read. Once set, even to an empty map, nothing here resets it, so the file
     * is read at most once.
     */
    private static Map<String, String> picks;

    /** The family picks, read once from the resource file (empty when it is missing). */
    private static Map<String, String> picks() {
        if (picks != null) return picks;
        Map<String, String> out = new HashMap<>();
        var found = Minecraft.getInstance().getResourceManager().getResource(PICKS);
        if (found.isPresent()) {
            try (Reader in = found.get().openAsReader()) {
                // A non-object root or a non-string value throws, and the catch then discards
                // every pick.
                for (var e : JsonParser.parseReader(in).getAsJsonObject().entrySet())
                    out.put(e.getKey(), e.getValue().getAsString());
            } catch (Exception e) {
                out.clear(); // a malformed file yields no picks, not a half-applied set
            }
        }
        picks = out;
        return picks;
    }

    /** Normalize a kind onto the icon family names. */
    public static String family(String kind) {
        // For example "lush" becomes "wood" and "river" becomes "wet"; "dry" and "cave" already
        // are family names.
        return switch (kind) {
            case "wood", "lush" -> "wood";
            case "high", "cold" -> "high";
            case "wet", "river" -> "wet";
            case "sea", "shore" -> "sea";
            default -> kind; // any other kind passes through unchanged
        };
    }
}

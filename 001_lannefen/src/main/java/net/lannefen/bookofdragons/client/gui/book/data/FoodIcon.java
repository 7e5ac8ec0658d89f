package net.lannefen.bookofdragons.client.gui.book.data;

import net.lannefen.bookofdragons.entity.data.DragonType;
import net.lannefen.liberanimalium.body.gameplay.SpeciesGameplayProfile;
import net.lannefen.liberanimalium.body.gameplay.SpeciesGameplayRegistry;
import net.minecraft.resources.ResourceLocation;

/** Food icons shown in the book. */
public enum FoodIcon {
    /**
     * Sizes are per icon: the specific foods are 52×50 and the two generic kinds 62×62, so callers
     * must use getWidth and getHeight rather than one shared size.
     */
    SALMON("overlayfavfoodsalmon", 52, 50),
    CHICKEN("overlayfavfoodchicken", 52, 50),
    COD("overlayfavfoodcod", 52, 50),
    MUTTON("overlayfavfoodmutton", 52, 50),
    BEEF("overlayfavfoodbeef", 52, 50),
    GENERIC_MEAT("overlaygenericfoodmeat", 62, 62),
    GENERIC_FISH("overlaygenericfoodfish", 62, 62),
    GENERIC("overlayfavfood", 52, 50);

    private final String textureName;
    private final int width;
    private final int height;

    FoodIcon(String textureName, int width, int height) {
        this.textureName = textureName;
        this.width = width;
        this.height = height;
    }

    public ResourceLocation getTexture() {
        return ResourceLocation.fromNamespaceAndPath("bookofdragons", "textures/gui/book/" + textureName + ".png");
    }

    public int getWidth() { return width; }
    public int getHeight() { return height; }

    /**
     * The species' GENERAL food classified by KIND (fish / meat). Falls back to the kind of the
     * favorite foods, and to meat when nothing reads as fish.
     */
    public static FoodIcon generalFoodForDragon(DragonType dragon) {
        var profile = SpeciesGameplayRegistry.getProfile(dragon.getSerializedName());
        // No profile gives GENERIC, whereas a profile whose foods match nothing gives
        // GENERIC_MEAT.
        if (profile == null) return GENERIC;
        for (ResourceLocation f : profile.generalFoods()) {
            String p = f.getPath();
            // Only the path is tested, fish before meat, and the first general food matching
            // either kind decides; a path containing both words reads as fish.
            if (p.contains("cod") || p.contains("salmon") || p.contains("fish")) return GENERIC_FISH;
            if (p.contains("beef") || p.contains("pork") || p.contains("mutton") || p.contains("chicken") || p.contains("meat")) {
                return GENERIC_MEAT;
            }
        }
        // Fall back to the favorite's kind so the icon is still a fish/meat read.
        for (ResourceLocation f : profile.favoriteFoods()) {
            String p = f.getPath();
            if (p.contains("cod") || p.contains("salmon") || p.contains("fish")) return GENERIC_FISH;
        }
        return GENERIC_MEAT;
    }

    /**
     * Get the icon representing this dragon's favorite food.
     * Uses the first favorite food that has an icon, then the kind of the general foods.
     * Falls back to GENERIC if the dragon has no food data or nothing matches.
     */
    public static FoodIcon forDragon(DragonType dragon) {
        var profile = SpeciesGameplayRegistry.getProfile(dragon.getSerializedName());
        if (profile == null) return GENERIC;

        // Check favorites first
        for (ResourceLocation fav : profile.favoriteFoods()) {
            // The full "namespace:path" string is matched, so the exact cases only hit minecraft
            // items; other namespaces fall to the substring tests.
            FoodIcon icon = fromItemId(fav.toString());
            // A favourite that maps only to GENERIC is skipped, letting a later favourite decide.
            if (icon != GENERIC) return icon;
        }

        // Fall back: general foods classified by KIND (fish/meat has a generic icon); foods of
        // neither kind leave the GENERIC icon.
        for (ResourceLocation f : profile.generalFoods()) {
            String p = f.getPath();
            if (p.contains("cod") || p.contains("salmon") || p.contains("fish")) return GENERIC_FISH;
            if (p.contains("beef") || p.contains("pork") || p.contains("mutton") || p.contains("chicken") || p.contains("meat")) {
                return GENERIC_MEAT;
            }
        }

        // Unlike generalFoodForDragon, foods of neither kind leave GENERIC here, not GENERIC_MEAT.
        return GENERIC;
    }

    private static FoodIcon fromItemId(String itemId) {
        return switch (itemId) {
            case "minecraft:cod", "minecraft:cooked_cod" -> COD;
            case "minecraft:salmon", "minecraft:cooked_salmon" -> SALMON;
            case "minecraft:beef", "minecraft:cooked_beef" -> BEEF;
            case "minecraft:chicken", "minecraft:cooked_chicken" -> CHICKEN;
            case "minecraft:mutton", "minecraft:cooked_mutton" -> MUTTON;
            // Porkchop has no icon of its own, so it uses generic meat.
            case "minecraft:porkchop", "minecraft:cooked_porkchop" -> GENERIC_MEAT;
            default -> {
                // If item contains "fish" or "salmon" or "cod", use generic fish
                if (itemId.contains("fish") || itemId.contains("salmon") || itemId.contains("cod")) {
                    yield GENERIC_FISH;
                }
                // If item contains "beef", use the beef icon
                if (itemId.contains("beef")) {
                    yield BEEF;
                }
                // If item contains "pork" or "mutton" or "meat", use generic meat
                if (itemId.contains("pork") || itemId.contains("mutton") || itemId.contains("meat")) {
                    yield GENERIC_MEAT;
                }
                yield GENERIC;
            }
        };
    }
}

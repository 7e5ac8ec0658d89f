package net.lannefen.bookofdragons.client.gui.book;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.lannefen.bookofdragons.client.gui.book.data.SpeciesFacts;
import net.lannefen.bookofdragons.entity.base.dragon.DragonClass;
import net.lannefen.bookofdragons.entity.data.DragonType;
import net.lannefen.liberanimalium.body.gameplay.SpeciesGameplayRegistry;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/**
 * The book's dragon classes, kept in one fixed order.
 *
 * Kept in one place so every page asks the same list which species belong under a class.
 *
 * Only species with game data are counted. A class with no species the book can show drops out
 * entirely, so the presence of a bookmark always promises a page that exists.
 *
 * Knowledge is read through SpeciesFacts; a secret species stays hidden until something about it
 * is known.
 */
public final class ClassProgress {

    /** The classes in the order the book shows them. */
    public static final List<DragonClass> ORDER = List.of(
            DragonClass.STOKER, DragonClass.BOULDER, DragonClass.SHARP, DragonClass.TRACKER,
            DragonClass.TIDAL, DragonClass.MYSTERY, DragonClass.STRIKE);

    /** The class icons, side by side in ORDER, one ICON square each. */
    private static final ResourceLocation ICONS = ResourceLocation.fromNamespaceAndPath(
            "bookofdragons", "textures/gui/book/class.png");
    private static final int ICON = 128;

    /** The number of dye levels of the progress bars. */
    public static final int DYES = 6;

    private ClassProgress() {}

    /** The class a species sits under in the book. */
    public static DragonClass classOf(DragonType type) {
        return DragonClass.ofSpecies(type.getSerializedName());
    }

    /** Where a species sits among the book's species: class first, species order within it. */
    public static int bookOrder(DragonType type) {
        // Class position outweighs species order because each class block is
        // DragonType.values().length wide and an ordinal is always smaller than that. For example,
        // with 10 species, class index 2 and ordinal 3 give 23. A class missing from ORDER has
        // index -1, so its species sort before every listed class.
        return ORDER.indexOf(classOf(type)) * DragonType.values().length + type.ordinal();
    }

    /** The species under a class, in the enum's order, each one the book could show. */
    public static List<DragonType> species(DragonClass dragonClass) {
        List<DragonType> out = new ArrayList<>();
        for (DragonType type : DragonType.values()) {
            // A species without a gameplay profile is never listed, so it never counts toward
            // present() or completion().
            if (SpeciesGameplayRegistry.getProfile(type.getSerializedName()) != null
                    && shown(type) && classOf(type) == dragonClass) {
                out.add(type);
            }
        }
        return out;
    }

    /**
     * A secret species has no bookmark and no entry until its knowledge tier is above zero.
     */
    public static boolean shown(DragonType type) {
        return !type.secret() || SpeciesFacts.tier(type) > 0;
    }

    /** The classes the book can currently show, in order. A class with no species is withheld. */
    public static List<DragonClass> present() {
        List<DragonClass> out = new ArrayList<>();
        for (DragonClass c : ORDER) if (!species(c).isEmpty()) out.add(c);
        return out;
    }

    /** How much of a class is known, 0.0 to 1.0: the mean of its species' progress. */
    public static float completion(DragonClass dragonClass) {
        List<DragonType> species = species(dragonClass);
        // An empty class reports 0.0 instead of dividing zero by zero, which would give NaN.
        if (species.isEmpty()) return 0.0F;
        float known = 0.0F;
        for (DragonType type : species) known += SpeciesFacts.progress(type);
        return known / species.size();
    }

    /**
     * A completion value as a dye level from 0 to DYES - 1. The top level is reserved for a
     * complete class.
     */
    public static int dye(float completion) {
        // The 0.999 cut lets a mean of float progress values that lands just under 1.0 still count
        // as complete.
        if (completion >= 0.999F) return DYES - 1;
        // Anything short of complete is capped one level below the top. For example, 0.9 * 5 = 4.5
        // gives 4, and 0.5 gives 2.
        return Math.min(DYES - 2, (int) (completion * (DYES - 1)));
    }

    /** The completion as a whole percentage. */
    public static int percent(float completion) {
        // This rounds, so 0.996 already shows 100 while dye() still gives DYES - 2.
        return Math.round(completion * 100.0F);
    }

    public static Component name(DragonClass dragonClass) {
        String id = dragonClass.name().toLowerCase(Locale.ROOT);
        // The fallback is the enum name in lower case with a capital first letter, for example
        // STOKER becomes "Stoker".
        return Component.translatableWithFallback("book.bookofdragons.class." + id,
                Character.toUpperCase(id.charAt(0)) + id.substring(1));
    }

    /** Draws a class's icon from the icon sheet, scaled to size. */
    public static void drawIcon(GuiGraphics graphics, DragonClass dragonClass, int x, int y, int size) {
        int index = ORDER.indexOf(dragonClass);
        // A class missing from ORDER has no square on the sheet, so nothing is drawn.
        if (index < 0) return;
        // The sheet is ICON * ORDER.size() wide, 896 for seven classes. TIDAL at index 4 starts at
        // u = 512.
        graphics.blit(ICONS, x, y, size, size, index * ICON, 0, ICON, ICON, ICON * ORDER.size(), ICON);
    }
}

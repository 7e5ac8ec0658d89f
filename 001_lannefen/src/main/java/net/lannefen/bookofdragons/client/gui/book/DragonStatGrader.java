/*
 * Grades a species' primary attribute by letter and gives each letter a text colour. The grade is
 * the midpoint of that attribute's range in the species' genetics config, measured against fixed
 * thresholds.
 */
package net.lannefen.bookofdragons.client.gui.book;

import net.lannefen.bookofdragons.entity.data.DragonType;
import net.lannefen.liberanimalium.body.stats.PrimaryAttribute;
import net.lannefen.liberanimalium.genetics.Locus;
import net.lannefen.liberanimalium.genetics.config.SpeciesGeneticsConfig;
import net.lannefen.liberanimalium.genetics.config.SpeciesGeneticsConfigRegistry;

public class DragonStatGrader {
    public static int gradeColor(char grade) {
        return switch (grade) {
            case 'S' -> 0x8B0000;
            case 'A' -> 0x2D5A1B;
            case 'B' -> 0x00008B;
            case 'C' -> 0x6B4F00;
            // Any other letter, D included, is grey.
            default -> 0x4a4a4a;
        };
    }

    private static final int THRESHOLD_S = 75;
    private static final int THRESHOLD_A = 60;
    private static final int THRESHOLD_B = 45;
    private static final int THRESHOLD_C = 30;

    public static char grade(DragonType type, PrimaryAttribute attr) {
        SpeciesGeneticsConfig config = SpeciesGeneticsConfigRegistry.getConfig(type.getSerializedName());
        // The attribute is looked up as the locus of the same name; Enum.valueOf throws when no
        // such locus exists.
        SpeciesGeneticsConfig.AttributeRange range = config.getAttributeRange(
                Locus.valueOf(attr.name()));
        int floor = range != null ? range.floor() : 0;
        int ceiling = range != null ? range.ceiling() : 100;
        // Integer division rounds down: floor 40 and ceiling 81 give 60, an A. With no range, 0
        // and 100 give 50, a B.
        int score = (floor + ceiling) / 2;
        return gradeFromScore(score);
    }

    /**
     * Checked highest first, so a score gets the best letter whose minimum it reaches.
     */
    public static char gradeFromScore(int score) {
        if (score >= THRESHOLD_S) return 'S';
        if (score >= THRESHOLD_A) return 'A';
        if (score >= THRESHOLD_B) return 'B';
        if (score >= THRESHOLD_C) return 'C';
        return 'D';
    }
}

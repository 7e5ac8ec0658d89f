package net.lannefen.bookofdragons.entity.base.dragon;

import java.util.EnumMap;
import java.util.Map;

import net.lannefen.bookofdragons.entity.data.DragonType;
import net.lannefen.liberanimalium.fauna.api.Gullet;
import net.lannefen.liberanimalium.fauna.api.Halter;
import net.lannefen.liberanimalium.fauna.behavior.Loaf;
import net.lannefen.liberanimalium.fauna.behavior.Perch;
import net.lannefen.liberanimalium.fauna.behavior.Pilfer;
import net.lannefen.liberanimalium.fauna.drive.LoafDrive;
import net.lannefen.liberanimalium.fauna.drive.PerchDrive;
import net.lannefen.liberanimalium.fauna.drive.PilferDrive;
import net.lannefen.liberanimalium.fauna.know.Beckons;
import net.lannefen.liberanimalium.fauna.know.Chests;
import net.lannefen.liberanimalium.fauna.nature.LoafHandoff;
import net.lannefen.liberanimalium.fauna.nature.Nature;
import net.lannefen.liberanimalium.fauna.nature.Natures;
import net.lannefen.liberanimalium.fauna.nature.PerchHandoff;
import net.lannefen.liberanimalium.fauna.nature.PilferHandoff;

/**
 * the nature of each dragon type. every registered dragon has one here, so a species without one
 * fails when its nature is asked for instead of waking into a missing mind.
 */
public final class DragonNatures {

    private DragonNatures() {}

    /**
     * static initializers run in textual order. HOBGOBBLER and TERROR are declared above the
     * static block, so they are built before it puts them. Moved below it, null would be stored.
     */
    private static final Map<DragonType, Nature> NATURES = new EnumMap<>(DragonType.class);

    /** an unrideable dragon that loafs, knows chests, and perches under a halter, knowing beckons. */
    private static final Nature HOBGOBBLER = Natures.unrideable()
            .extend("hobgobbler")
                .pursue(LoafDrive::new, Loaf::new, LoafHandoff::new).faculty(Chests::new)
                .pursue(PerchDrive::new, Perch::new, PerchHandoff::new, Halter.class).faculty(Beckons::new)
            .build();

    /** an unrideable dragon that pilfers for its gullet and perches under a halter, knowing beckons. */
    private static final Nature TERROR = Natures.unrideable()
            .extend("terror")
                .pursue(PilferDrive::new, Pilfer::new, PilferHandoff::new, Gullet.class)
                .pursue(PerchDrive::new, Perch::new, PerchHandoff::new, Halter.class).faculty(Beckons::new)
            .build();

    static {
        NATURES.put(DragonType.NIGHTFURY, Natures.standard());
        NATURES.put(DragonType.DEADLY_NADDER, Natures.standard());
        NATURES.put(DragonType.MONSTROUS_NIGHTMARE, Natures.standard());
        NATURES.put(DragonType.GRONCKLE, Natures.standard());
        NATURES.put(DragonType.HIDEOUS_ZIPPLEBACK, Natures.standard());
        NATURES.put(DragonType.SKRILL, Natures.standard());
        NATURES.put(DragonType.WHISPERING_DEATH, Natures.standard());
        NATURES.put(DragonType.TERRIBLE_TERROR, TERROR);
        NATURES.put(DragonType.HOBGOBBLER, HOBGOBBLER);
        // the unrideable base with no extending drives.
        NATURES.put(DragonType.SPEED_STINGER, Natures.unrideable());
    }

    /** composes, or replaces, the nature of a species. */
    public static void compose(DragonType type, Nature nature) {
        // the last put wins, so this overrides the defaults from the static block whenever it runs
        // after class initialization.
        NATURES.put(type, nature);
    }

    /**
     * the nature of a dragon type. a type with no composed nature is a boot defect, so it throws
     * rather than sending a dragon on with no mind.
     */
    public static Nature of(DragonType type) {
        // an absent type and a type mapped to null both throw here.
        Nature nature = NATURES.get(type);
        if (nature == null)
            throw new IllegalStateException("no nature composed for " + type + " - add its line to DragonNatures");
        return nature;
    }
}

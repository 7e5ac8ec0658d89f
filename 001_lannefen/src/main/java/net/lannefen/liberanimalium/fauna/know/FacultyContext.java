package net.lannefen.liberanimalium.fauna.know;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.lannefen.liberanimalium.fauna.api.AnimalHandle;
import net.lannefen.liberanimalium.fauna.api.HeardSound;
import net.lannefen.liberanimalium.fauna.api.SensedItem;
import net.lannefen.liberanimalium.fauna.api.SpeciesProfile;
import net.lannefen.liberanimalium.fauna.identity.Temper;
import net.minecraft.world.phys.Vec3;

/** What a faculty may read during one knowledge pass over an animal. */
public interface FacultyContext {

    AnimalHandle handle();

    Temper temper();

    /**
     * KnowledgePass fixes this once per pass, so every faculty in a pass reads the same tick.
     */
    long now();

    /** This animal's species profile. */
    SpeciesProfile species();

    /** Sounds heard this pass whose source is not known. */
    List<HeardSound> mysteries();

    /** This pass's stimuli of one kind. */
    <T extends Record> List<T> stimuli(Class<T> kind);

    /** Item entities sensed this pass. */
    List<SensedItem> items();

    /** Whether this mind declines food from the given courter. */
    default boolean refusesFood(UUID tamer) {
        // By default nothing is refused. KnowledgePass overrides this with the satiety and
        // hold-off checks.
        return false;
    }

    /** Everything this animal knows about. */
    Collection<Representation> known();

    /** The most likely current position of a known thing. */
    Vec3 estimate(Representation rep);

    /** How far the animal can reach. */
    double reach();

    /** The room the animal likes to keep around it. */
    float space();

    /** Another faculty by class, if the animal has one. */
    <T extends Faculty> Optional<T> faculty(Class<T> kind);

}

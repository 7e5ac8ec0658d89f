/*
 * The read-only view a faculty gets during one pass: the animal, its temper and species, the tick,
 * the sensed inputs, the known creatures, and access to sibling faculties by type.
 */
package net.lannefen.liberanimalium.fauna.know;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

import net.lannefen.liberanimalium.fauna.api.AnimalHandle;
import net.lannefen.liberanimalium.fauna.api.HeardSound;
import net.lannefen.liberanimalium.fauna.api.SensedItem;
import net.lannefen.liberanimalium.fauna.api.SpeciesProfile;
import net.lannefen.liberanimalium.fauna.identity.Temper;
import net.minecraft.world.phys.Vec3;

public interface FacultyContext {

    AnimalHandle handle();

    Temper temper();

    long now();

    SpeciesProfile species();

    /**
     * Sounds heard this pass; KnowledgePass returns its own buffer, not a copy.
     */
    List<HeardSound> mysteries();

    <T extends Record> List<T> stimuli(Class<T> type);

    List<SensedItem> items();

    Collection<Representation> known();

    /**
     * Position guess for a remembered creature at this pass's tick.
     */
    Vec3 estimate(Representation rep);

    double reach();

    float space();

    <T extends Faculty> Optional<T> faculty(Class<T> type);
}

/*
 * Bundles one knowledge pass: a fixed snapshot of the tick, temper, species, sensed items, reach
 * and space, plus fresh mystery and stimulus buffers. Faculties read it through FacultyContext.
 * Known creatures, position estimates and sibling faculties are passed straight through to the
 * backing Knowledge, so they reflect its state when called rather than a copy made at
 * construction.
 */
package net.lannefen.liberanimalium.fauna.know;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import net.lannefen.liberanimalium.fauna.api.AnimalHandle;
import net.lannefen.liberanimalium.fauna.api.HeardSound;
import net.lannefen.liberanimalium.fauna.api.SensedItem;
import net.lannefen.liberanimalium.fauna.api.SpeciesProfile;
import net.lannefen.liberanimalium.fauna.identity.Temper;
import net.minecraft.world.phys.Vec3;

/**
 * One pass's view of the animal's knowledge, handed to the faculties.
 * The mystery and stimulus buffers are mutable lists.
 */
final class KnowledgePass implements FacultyContext {

    /**
     * Source for known(), estimate() and faculty(); the pass holds no creature list of its own.
     */
    private final Knowledge knowledge;
    final AnimalHandle handle;
    final Temper temper;
    final long now;
    final SpeciesProfile species;
    /**
     * A new empty buffer each pass, so sounds never carry over between passes.
     */
    final List<HeardSound> mysteries = new ArrayList<>();
    /**
     * Holds any record type; stimuli(Class) selects one type at a time.
     */
    final List<Record> stimuli = new ArrayList<>();
    final List<SensedItem> items;
    final double reach;
    final float space;

    KnowledgePass(Knowledge knowledge, AnimalHandle handle, Temper temper,
                  long now, SpeciesProfile species,
                  List<SensedItem> items, double reach, float space) {
        this.knowledge = knowledge;
        this.handle = handle;
        this.temper = temper;
        this.now = now;
        this.species = species;
        this.items = items;
        this.reach = reach;
        this.space = space;
    }

    @Override public AnimalHandle handle() { return handle; }
    @Override public Temper temper() { return temper; }
    @Override public long now() { return now; }
    @Override public SpeciesProfile species() { return species; }
    @Override public List<HeardSound> mysteries() { return mysteries; }

    /**
     * Each call builds a new list of the matching records in insertion order; when the buffer is
     * empty it returns List.of(), which rejects additions, so callers must not write to the
     * result.
     */
    @Override
    public <T extends Record> List<T> stimuli(Class<T> type) {
        if (stimuli.isEmpty()) return List.of();
        List<T> out = new ArrayList<>();
        for (Record stimulus : stimuli) {
            if (type.isInstance(stimulus)) out.add(type.cast(stimulus));
        }
        return out;
    }

    @Override public List<SensedItem> items() { return items; }
    /**
     * Asked of Knowledge on every call.
     */
    @Override public Collection<Representation> known() { return knowledge.all(); }

    @Override
    public Vec3 estimate(Representation rep) {
        // Supplies the pass's tick and species so faculties need only the record.
        return knowledge.estimate(rep, now, species);
    }

    @Override public double reach() { return reach; }
    @Override public float space() { return space; }

    @Override
    public <T extends Faculty> Optional<T> faculty(Class<T> type) {
        return knowledge.faculty(type);
    }
}

/*
 * Carries one knowledge pass's snapshot: handle, temper, time, species, sensed items, reach and
 * space. It answers FacultyContext either by returning those fields or by delegating to the owning
 * Knowledge for known representations, position estimates, other faculties and food refusal.
 * mysteries and stimuli start empty here and are package-visible mutable lists. stimuli() filters
 * its list by record class.
 */
package net.lannefen.liberanimalium.fauna.know;

import java.util.ArrayList;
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

final class KnowledgePass implements FacultyContext {
    private final Knowledge knowledge;
    final AnimalHandle handle;
    final Temper temper;
    final long now;
    final SpeciesProfile species;
    final List<HeardSound> mysteries = new ArrayList<>();
    final List<Record> stimuli = new ArrayList<>();
    final List<SensedItem> items;
    final double reach;
    final float space;

    KnowledgePass(Knowledge knowledge, AnimalHandle handle, Temper temper, long now,
            SpeciesProfile species, List<SensedItem> items, double reach, float space) {
        this.knowledge = knowledge;
        this.handle = handle;
        this.temper = temper;
        this.now = now;
        this.species = species;
        this.items = items;
        this.reach = reach;
        this.space = space;
    }

    /**
     * Replaces the interface default of false. The hold-off check runs only when the courter has
     * not sated this mind on meals.
     */
    @Override
    public boolean refusesFood(UUID tamer) {
        // sated on meals from this courter, or holding off from them
        return knowledge.courtship().sated(tamer, Courtship.Act.MEAL)
                || knowledge.holdsOff(handle, knowledge.about(tamer));
    }

    @Override
    public AnimalHandle handle() {
        return handle;
    }

    @Override
    public Temper temper() {
        return temper;
    }

    @Override
    public long now() {
        return now;
    }

    @Override
    public SpeciesProfile species() {
        return species;
    }

    @Override
    public List<HeardSound> mysteries() {
        return mysteries;
    }

    @Override
    public <T extends Record> List<T> stimuli(Class<T> kind) {
        // When nothing was recorded, this returns an immutable empty list rather than a fresh one,
        // so callers must not add to the result.
        if (stimuli.isEmpty()) {
            return List.of();
        }
        List<T> out = new ArrayList<>();
        for (Record s : stimuli) {
            // Records are final, so isInstance matches only stimuli of exactly this record type.
            // Matches keep their recorded order.
            if (kind.isInstance(s)) {
                out.add(kind.cast(s));
            }
        }
        return out;
    }

    @Override
    public List<SensedItem> items() {
        return items;
    }

    @Override
    public Collection<Representation> known() {
        return knowledge.all();
    }

    /**
     * Passes the pass's fixed time and species, so every estimate made during one pass uses the
     * same moment.
     */
    @Override
    public Vec3 estimate(Representation rep) {
        return knowledge.estimate(rep, now, species);
    }

    @Override
    public double reach() {
        return reach;
    }

    @Override
    public float space() {
        return space;
    }

    /**
     * Looks up the faculty through the owning Knowledge, so faculties reach one another only by
     * class.
     */
    @Override
    public <T extends Faculty> Optional<T> faculty(Class<T> kind) {
        return knowledge.faculty(kind);
    }
}

package net.lannefen.liberanimalium.fauna.know;

import net.lannefen.liberanimalium.fauna.api.AnimalHandle;
import net.lannefen.liberanimalium.fauna.api.Halter;
import net.lannefen.liberanimalium.fauna.api.Relation;
import net.lannefen.liberanimalium.fauna.api.SpeciesProfile;
import net.lannefen.liberanimalium.fauna.api.Urged;
import net.lannefen.liberanimalium.fauna.core.PairSession;
import net.lannefen.liberanimalium.fauna.debug.UrgeProbe;
import net.lannefen.liberanimalium.fauna.sense.Perception;

/**
 * Consumes the perceiver's drained {@link net.lannefen.liberanimalium.fauna.api.Urged} facts and bends this animal's
 * standing about the flagged target by the urge times obedience. The urge fact and the trust decision stay split: the
 * perceiver carries what the rider pointed at, this integrator decides whether the animal yields. Calling off reads
 * live memory standing, so it only acts on a target the animal already knows. Owner-gated against this animal's own
 * owner, and an urge aimed at the animal itself or at its owner is ignored.
 */
final class Urges {
    private Urges() {
    }

    static void integrate(Knowledge knowledge, AnimalHandle handle, Perception perception) {
        SpeciesProfile species = handle.species();
        for (Urged urge : perception.drainUrges()) {
            // Ignores urges from anyone but this animal's owner, and urges aimed at itself or at
            // that owner.
            if (!Halter.of(handle).ownedBy(urge.ownerId()) || urge.targetId().equals(handle.faunaId()) ||
                    urge.targetId().equals(urge.ownerId())) {
                continue;
            }
            // Even a barely trained animal heeds its owner's word at a floor of 0.6.
            float word = Math.max(knowledge.obedience().share(), ObedienceTuning.WORD_FLOOR);
            // Calling off never creates a memory: it only bends a target already known.
            if (urge.calm()) {
                Representation rep = knowledge.known.get(urge.targetId());
                if (rep != null) {
                    Relation before = rep.relation();
                    knowledge.callOff(handle, rep, word);
                    probe(handle, urge, word, before, rep.relation());
                } else {
                    // Nothing known to call off: just close any open pair session with the target.
                    PairSession.close(handle.faunaId(), urge.targetId());
                }
                continue;
            }
            if (word <= 0f) {
                probe(handle, urge, word, Relation.NONE, Relation.NONE);
                continue;
            }
            // Urging on an unknown target first creates its memory, seeded from the urge's kind,
            // position and tick.
            Representation rep = knowledge.known.computeIfAbsent(
                    urge.targetId(),
                    id -> knowledge.meet(id, urge.targetKind().typeKey(), urge.targetKind().sameSpecies(),
                            species.relationTo(urge.targetKind()), urge.position(), urge.tick()));
            // Captured before bending so the probe can report the change.
            Relation before = rep.relation();
            knowledge.bend(rep, Bend.urgedOn(rep.relation(), word, urge.targetKind().sameSpecies()));
            // Stamped with the handle's current time, not the urge's own tick.
            knowledge.noteUrged(handle.gameTime());
            probe(handle, urge, word, before, rep.relation());
        }
    }

    private static void probe(AnimalHandle handle, Urged urge, float word, Relation before, Relation after) {
        // Returns early so no probe record is built when nothing is listening.
        if (!UrgeProbe.listening()) {
            return;
        }
        UrgeProbe.urged(new UrgeProbe.Urge(handle.faunaId(), urge.ownerId(), urge.targetId(),
                urge.calm(), word, before, after, handle.gameTime()));
    }
}

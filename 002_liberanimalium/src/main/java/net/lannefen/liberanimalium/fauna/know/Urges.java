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
 * The inbound half of {@link Urged}: an owner's calm call stands the creature down from a
 * target, and an owner's urging bends its relation to a target, both scaled by the
 * creature's obedience.
 */
final class Urges {
    private Urges() {}

    /** Applies every urge drained from the perception. */
    static void integrate(Knowledge knowledge, AnimalHandle handle, Perception perception) {
        SpeciesProfile species = handle.species();
        for (Urged urge : perception.drainUrges()) {
            // Skips urges from anyone but the owner, and urges aimed at the creature itself or at
            // the owner.
            if (!Halter.of(handle).ownedBy(urge.ownerId())
                || urge.targetId().equals(handle.faunaId())
                || urge.targetId().equals(urge.ownerId()))
                continue; // Only the owner's urges count, and never at the creature itself or the owner.
            // Obedience scales how strongly the owner's word is heard.
            float word = knowledge.obedience().share();
            // Calm urges are handled before the obedience check, so they act even when the word is
            // 0; callOff receives the word as it is.
            if (urge.calm()) {
                Representation rep = knowledge.known.get(urge.targetId());
                if (rep != null) {
                    // A known target: call the creature off it.
                    Relation before = rep.relation();
                    knowledge.callOff(handle, rep, word);
                    probe(handle, urge, word, before, rep.relation());
                }
                else {
                    // An unknown target: still settle and close any territory contest with it.
                    PairSession.noteSettled(handle.faunaId(), urge.targetId(),
                        "territory_contest", handle.gameTime());
                    PairSession.close(handle.faunaId(), urge.targetId());
                }
                continue;
            }
            // With no obedience the urge is not heard at all.
            if (word <= 0f) { probe(handle, urge, word, Relation.NONE, Relation.NONE); continue; }
            // An unknown target is first met at the urge's own position and tick, with the
            // species' default relation to its kind.
            Representation rep = knowledge.known.computeIfAbsent(urge.targetId(),
                id -> knowledge.meet(id, urge.targetKind().typeKey(), urge.targetKind().sameSpecies(),
                    species.relationTo(urge.targetKind()), urge.position(), urge.tick()));
            // Bend the relation to the target by the owner's word.
            Relation before = rep.relation();
            knowledge.bend(rep, Bend.urgedOn(rep.relation(), word, urge.targetKind().sameSpecies()));
            probe(handle, urge, word, before, rep.relation());
        }
    }

    private static void probe(AnimalHandle handle, Urged urge, float word, Relation before, Relation after) {
        // Reported only while a probe is listening.
        if (!UrgeProbe.listening()) return;
        UrgeProbe.urged(new UrgeProbe.Urge(handle.faunaId(), urge.ownerId(), urge.targetId(),
            urge.calm(), word, before, after, handle.gameTime()));
    }
}

package net.lannefen.liberanimalium.spawn;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.fauna.api.MoveMode;
import net.lannefen.liberanimalium.fauna.api.RelationType;
import net.lannefen.liberanimalium.fauna.api.SpeciesProfile;
import net.lannefen.liberanimalium.fauna.api.SpeciesProfiles;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

/**
 * The spawn system's view of a creature type: which species it is, and the few traits the
 * population bookkeeping needs. The species id is asked once per type and remembered.
 */
public final class SpawnSpecies {
    /** The relation target that stands for a species' own kind. */
    static final String OWN_KIND = "#fauna:same_species";

    /**
     * An empty string marks a type that is not ours, because ConcurrentHashMap cannot store null.
     * Nothing here ever removes an entry, so a type's first answer is kept.
     */
    private static final Map<EntityType<?>, String> IDS = new ConcurrentHashMap<>();

    private SpawnSpecies() {
    }

    /**
     * The species id of the type, or null when the type is not one of ours. Types are recognized by
     * creating a probe instance and checking its body class, not by the registry namespace.
     */
    @Nullable
    public static String idOf(EntityType<?> type, ServerLevel level) {
        String known = IDS.get(type);
        if (known != null) {
            return known.isEmpty() ? null : known;
        }
        // create can return null; that case is cached as "" just like a type whose instance is not
        // a FaunaBase.
        Entity probe = type.create(level);
        String id = probe instanceof FaunaBase creature ? creature.speciesId() : "";
        if (probe != null) {
            // The probe is discarded once its id has been read.
            probe.discard();
        }
        IDS.put(type, id);
        return id.isEmpty() ? null : id;
    }

    /** The species' profile, or null when the type has no species. */
    @Nullable
    public static SpeciesProfile profileOf(EntityType<?> type, ServerLevel level) {
        String id = idOf(type, level);
        return id == null ? null : SpeciesProfiles.get(id);
    }

    /** A profile's answer to "does this species live in groups": PACK toward its own kind. */
    public static boolean livesInGroups(@Nullable SpeciesProfile profile) {
        if (profile == null) {
            return false;
        }
        // The first rule that targets its own kind decides the answer; any later such rules are
        // ignored.
        for (SpeciesProfile.RelationRule rule : profile.relations()) {
            if (OWN_KIND.equals(rule.targets())) {
                return rule.type() == RelationType.PACK;
            }
        }
        return false;
    }

    /** Whether a species moves through the air, read off its profile (it has an air move cost). */
    public static boolean flies(@Nullable SpeciesProfile profile) {
        // Only the presence of an AIR entry matters here, not its cost.
        return profile != null && profile.movement().cost().get(MoveMode.AIR) != null;
    }
}

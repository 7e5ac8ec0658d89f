/*
 * Holds the prebuilt Nature presets and reshapes a preset from a species' drive declarations.
 * STANDARD is the full set, including endowment-gated states; UNRIDEABLE and CATALOGUE derive from
 * it, and GRAZER is a separate, smaller set. shape drops named states from a base through
 * Nature.without, then adds states taken from CATALOGUE along with the faculties
 * CATALOGUE_FACULTIES lists for them, and logs any id it cannot place. The presets are static
 * finals built once, so each getter returns the same instance every call.
 */
package net.lannefen.liberanimalium.fauna.nature;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.lannefen.liberanimalium.fauna.api.Arms;
import net.lannefen.liberanimalium.fauna.api.Gullet;
import net.lannefen.liberanimalium.fauna.api.Halter;
import net.lannefen.liberanimalium.fauna.api.SpeciesProfile;
import net.lannefen.liberanimalium.fauna.behavior.Buck;
import net.lannefen.liberanimalium.fauna.behavior.Contest;
import net.lannefen.liberanimalium.fauna.behavior.Escort;
import net.lannefen.liberanimalium.fauna.behavior.Explore;
import net.lannefen.liberanimalium.fauna.behavior.Flee;
import net.lannefen.liberanimalium.fauna.behavior.Forage;
import net.lannefen.liberanimalium.fauna.behavior.Hunt;
import net.lannefen.liberanimalium.fauna.behavior.Investigate;
import net.lannefen.liberanimalium.fauna.behavior.Loaf;
import net.lannefen.liberanimalium.fauna.behavior.Obey;
import net.lannefen.liberanimalium.fauna.behavior.Perch;
import net.lannefen.liberanimalium.fauna.behavior.Pilfer;
import net.lannefen.liberanimalium.fauna.behavior.Play;
import net.lannefen.liberanimalium.fauna.behavior.Rejoin;
import net.lannefen.liberanimalium.fauna.behavior.Rest;
import net.lannefen.liberanimalium.fauna.behavior.Shoo;
import net.lannefen.liberanimalium.fauna.behavior.Solicit;
import net.lannefen.liberanimalium.fauna.behavior.Spar;
import net.lannefen.liberanimalium.fauna.behavior.Unstick;
import net.lannefen.liberanimalium.fauna.behavior.Wander;
import net.lannefen.liberanimalium.fauna.behavior.Warn;
import net.lannefen.liberanimalium.fauna.drive.BegDrive;
import net.lannefen.liberanimalium.fauna.drive.BuckDrive;
import net.lannefen.liberanimalium.fauna.drive.CommandDrive;
import net.lannefen.liberanimalium.fauna.drive.EnmityDrive;
import net.lannefen.liberanimalium.fauna.drive.ExploreDrive;
import net.lannefen.liberanimalium.fauna.drive.ForageDrive;
import net.lannefen.liberanimalium.fauna.drive.FriendDrive;
import net.lannefen.liberanimalium.fauna.drive.LoafDrive;
import net.lannefen.liberanimalium.fauna.drive.NoiseDrive;
import net.lannefen.liberanimalium.fauna.drive.PackDrive;
import net.lannefen.liberanimalium.fauna.drive.PerchDrive;
import net.lannefen.liberanimalium.fauna.drive.PilferDrive;
import net.lannefen.liberanimalium.fauna.drive.PlayDrive;
import net.lannefen.liberanimalium.fauna.drive.PreyDrive;
import net.lannefen.liberanimalium.fauna.drive.RestDrive;
import net.lannefen.liberanimalium.fauna.drive.RivalDrive;
import net.lannefen.liberanimalium.fauna.drive.SpaceDrive;
import net.lannefen.liberanimalium.fauna.drive.SparDrive;
import net.lannefen.liberanimalium.fauna.drive.StuckDrive;
import net.lannefen.liberanimalium.fauna.drive.ThreatDrive;
import net.lannefen.liberanimalium.fauna.drive.WanderDrive;
import net.lannefen.liberanimalium.fauna.drive.WarnDrive;
import net.lannefen.liberanimalium.fauna.know.Beckons;
import net.lannefen.liberanimalium.fauna.know.Bedding;
import net.lannefen.liberanimalium.fauna.know.Chests;
import net.lannefen.liberanimalium.fauna.know.Larder;
import net.lannefen.liberanimalium.fauna.know.Noises;
import net.lannefen.liberanimalium.fauna.know.Places;
import net.lannefen.liberanimalium.fauna.know.Territory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Natures {

    /**
     * Static-only holder; the private constructor keeps it from being instantiated.
     */
    private Natures() {
    }

    public static Nature standard() {
        return STANDARD;
    }

    /**
     * Builder order is the priority order, so obey ranks first and wander last. Classes after the
     * handoff gate a state: spar needs both Arms and Halter, so fitTo drops it from a body lacking
     * either one. EnmityDrive reuses the Hunt leaf with FightHandoff; each pursuit builds its own
     * fresh leaf, so the two never share one.
     */
    private static final Nature STANDARD = Nature.builder("standard")
            .pursue(CommandDrive::new, Obey::new, ObeyHandoff::new, Halter.class)
            .pursue(BuckDrive::new, Buck::new, BuckHandoff::new, Halter.class)
            .pursue(ThreatDrive::new, Flee::new, FleeHandoff::new)
            .pursue(WarnDrive::new, Warn::new, WarnHandoff::new)
            .pursue(StuckDrive::new, Unstick::new, UnstickHandoff::new)
            .pursue(PreyDrive::new, Hunt::new, HuntHandoff::new, Arms.class)
            .pursue(ForageDrive::new, Forage::new, ForageHandoff::new, Gullet.class)
            .pursue(BegDrive::new, Solicit::new, SolicitHandoff::new, Halter.class)
            .pursue(EnmityDrive::new, Hunt::new, FightHandoff::new, Arms.class)
            .pursue(RivalDrive::new, Contest::new, ContestHandoff::new, Arms.class)
            .pursue(SpaceDrive::new, Shoo::new, ShooHandoff::new)
            .pursue(PackDrive::new, Rejoin::new, RejoinHandoff::new)
            .pursue(FriendDrive::new, Escort::new, EscortHandoff::new)
            .pursue(PlayDrive::new, Play::new, PlayHandoff::new)
            .pursue(SparDrive::new, Spar::new, SparHandoff::new, Arms.class, Halter.class)
            .pursue(RestDrive::new, Rest::new, RestHandoff::new)
            .pursue(NoiseDrive::new, Investigate::new, InvestigateHandoff::new)
            .pursue(ExploreDrive::new, Explore::new, ExploreHandoff::new)
            .pursue(WanderDrive::new, Wander::new, WanderHandoff::new)
            .faculty(Noises::new)
            .faculty(Bedding::new)
            .faculty(Territory::new)
            .faculty(Larder::new)
            .faculty(Places::new)
            .build();

    /** The standard nature without the buck state. */
    public static Nature unrideable() {
        return UNRIDEABLE;
    }

    /**
     * Must stay below STANDARD because static fields initialize in textual order; placed above it,
     * STANDARD would still be null here. without throws if buck were missing, which would fail
     * class initialization.
     */
    private static final Nature UNRIDEABLE = STANDARD.without("unrideable", "buck");

    public static Nature grazer() {
        // GRAZER is assigned at the end of the class; the getter reads it at call time, once
        // static initialization has run.
        return GRAZER;
    }

    /**
     * The standard nature plus the loaf, perch and pilfer states — the pool {@link #shape}
     * draws added states from.
     */
    public static Nature catalogue() {
        return CATALOGUE;
    }

    /**
     * Seeded from STANDARD through extend, so the standard states keep their order and loaf, perch
     * and pilfer follow them. The Chests and Beckons faculties come after the standard faculties;
     * CATALOGUE_FACULTIES lists none for pilfer, so shape adds no faculty with it.
     */
    private static final Nature CATALOGUE = STANDARD.extend("catalogue")
            .pursue(LoafDrive::new, Loaf::new, LoafHandoff::new)
            .faculty(Chests::new)
            .pursue(PerchDrive::new, Perch::new, PerchHandoff::new, Halter.class)
            .faculty(Beckons::new)
            .pursue(PilferDrive::new, Pilfer::new, PilferHandoff::new, Gullet.class)
            .build();

    /** The catalogue faculties a pursued state needs beyond the standard base — added alongside
     *  the state so an extension is self-sufficient. */
    private static final Map<String, List<String>> CATALOGUE_FACULTIES = Map.of(
            "loaf", List.of("chests"),
            "perch", List.of("beckons"));

    /**
     * Used only by shape's warnings about ids it cannot place.
     */
    private static final Logger LOGGER =
            LoggerFactory.getLogger("Natures");

    /**
     * A {@link SpeciesProfile.DriveSet} resolved against the catalogue.
     *
     * <ul>
     *   <li>{@code without} names the {@code base}'s states to drop;</li>
     *   <li>{@code with} names the {@link #CATALOGUE}'s states to add on, together with the
     *       faculties they need.</li>
     * </ul>
     *
     * Unknown ids on either side log a warning rather than silently disappearing. A none
     * {@link SpeciesProfile.DriveSet} returns {@code base} unchanged.
     */
    public static Nature shape(Nature base, SpeciesProfile.DriveSet drives, String species) {
        // Returns before any lookup, so no derived name is built and the caller gets base itself.
        if (drives.isNone()) {
            return base;
        }
        // out starts as base and is swapped for each derived Nature, so a DriveSet that changes
        // nothing returns base unchanged.
        Nature out = base;
        List<String> drop = new ArrayList<>();
        // Ids are checked against base first because Nature.without throws on an unknown id; here
        // an unknown id only logs a warning.
        for (String id : drives.without()) {
            if (base.ids().contains(id)) {
                drop.add(id);
            } else {
                LOGGER.warn("[Natures] {}: drives.without names '{}', which {} does not pursue",
                        species, id, base.name());
            }
        }
        if (!drop.isEmpty()) {
            // The derived name joins the dropped ids: standard dropping buck and spar becomes
            // standard-buck-spar.
            out = out.without(base.name() + "-" + String.join("-", drop),
                    drop.toArray(String[]::new));
        }
        List<String> add = new ArrayList<>();
        for (String id : drives.with()) {
            // Checked against out, not base, so an id dropped above and named again under with is
            // added back from the catalogue.
            if (out.ids().contains(id)) {
                continue; // already pursued by the base; the declaration is a no-op
            } else if (CATALOGUE.recipeOf(id) != null) {
                add.add(id);
            } else {
                LOGGER.warn("[Natures] {}: drives.with names '{}', which the catalogue does not compose", species, id);
            }
        }
        // With nothing to add, the drop-only result, or base itself, returns without building
        // anything.
        if (add.isEmpty()) {
            return out;
        }
        // Name example: standard with loaf added becomes standard+loaf, and after a drop
        // standard-buck+loaf.
        Nature.Builder builder = out.extend(out.name() + "+" + String.join("+", add));
        for (String id : add) {
            // The package-private pursue reuses the catalogue's Supplier and endowment set, so an
            // added state stays gated as before; perch still needs Halter when fitTo runs.
            builder.pursue(id, CATALOGUE.recipeOf(id), CATALOGUE.needsOf(id));
            // Each added state brings the faculty it reads — idempotent, so a faculty already
            // present in the kept base is a no-op.
            for (String faculty : CATALOGUE_FACULTIES.getOrDefault(id, List.of())) {
                // New faculties are appended after those the kept base already registers.
                builder.facultyIfAbsent(faculty, CATALOGUE.facultyRecipeOf(faculty));
            }
        }
        // Dropping a state never removes a faculty, since without keeps them all, so a base that
        // drops loaf still keeps chests if it had it.
        return builder.build();
    }

    /** A nature with no endowment-gated states and no Territory or Larder faculty. */
    private static final Nature GRAZER = Nature.builder("grazer")
            .pursue(ThreatDrive::new, Flee::new, FleeHandoff::new)
            .pursue(WarnDrive::new, Warn::new, WarnHandoff::new)
            .pursue(StuckDrive::new, Unstick::new, UnstickHandoff::new)
            .pursue(SpaceDrive::new, Shoo::new, ShooHandoff::new)
            .pursue(PackDrive::new, Rejoin::new, RejoinHandoff::new)
            .pursue(FriendDrive::new, Escort::new, EscortHandoff::new)
            .pursue(PlayDrive::new, Play::new, PlayHandoff::new)
            .pursue(RestDrive::new, Rest::new, RestHandoff::new)
            .pursue(NoiseDrive::new, Investigate::new, InvestigateHandoff::new)
            .pursue(ExploreDrive::new, Explore::new, ExploreHandoff::new)
            .pursue(WanderDrive::new, Wander::new, WanderHandoff::new)
            .faculty(Noises::new)
            .faculty(Bedding::new)
            .faculty(Places::new)
            .build();
}

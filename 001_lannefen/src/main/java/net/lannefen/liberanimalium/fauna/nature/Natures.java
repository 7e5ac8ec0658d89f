/*
 * Holds the fixed drive compositions as shared static Natures, plus shape, which tailors one to a
 * species. Each pursue binds a drive, the behavior it runs and the handoff that connects them,
 * with optional capability classes the animal must have. STANDARD is the full set, UNRIDEABLE is
 * STANDARD without buck, GRAZER is built separately, and CATALOGUE extends STANDARD with optional
 * drives. shape first strips the ids a species declares under without, then copies the ids under
 * with from CATALOGUE's recipes and adds the faculties those drives need.
 */
package net.lannefen.liberanimalium.fauna.nature;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.lannefen.liberanimalium.fauna.api.Arms;
import net.lannefen.liberanimalium.fauna.api.Gullet;
import net.lannefen.liberanimalium.fauna.api.Halter;
import net.lannefen.liberanimalium.fauna.api.SpeciesProfile;
import net.lannefen.liberanimalium.fauna.behavior.Bring;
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
import net.lannefen.liberanimalium.fauna.behavior.Rescue;
import net.lannefen.liberanimalium.fauna.behavior.Rest;
import net.lannefen.liberanimalium.fauna.behavior.Shoo;
import net.lannefen.liberanimalium.fauna.behavior.Solicit;
import net.lannefen.liberanimalium.fauna.behavior.Spar;
import net.lannefen.liberanimalium.fauna.behavior.Unstick;
import net.lannefen.liberanimalium.fauna.behavior.Wander;
import net.lannefen.liberanimalium.fauna.behavior.Warn;
import net.lannefen.liberanimalium.fauna.drive.BegDrive;
import net.lannefen.liberanimalium.fauna.drive.BringDrive;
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
import net.lannefen.liberanimalium.fauna.drive.RescueDrive;
import net.lannefen.liberanimalium.fauna.drive.RestDrive;
import net.lannefen.liberanimalium.fauna.drive.RivalDrive;
import net.lannefen.liberanimalium.fauna.drive.SniffDrive;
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
import net.lannefen.liberanimalium.platform.Logs;

import org.slf4j.Logger;

/**
 * The {@link Nature}s this mod composes, and {@link #shape shape}, which adapts one to a species' declared drives.
 */
public final class Natures {
    /**
     * Only static members; no instances are made.
     */
    private Natures() {}

    /**
     * Every entry passes constructor references, so each animal gets its own drive, behavior and
     * handoff objects, and the trailing classes (Halter, Arms, Gullet) are the needs later read
     * back through needsOf. Solicit serves both BegDrive and SniffDrive, and Hunt serves both
     * PreyDrive and EnmityDrive, each with a different handoff.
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
            .pursue(SniffDrive::new, Solicit::new, SniffHandoff::new, Halter.class)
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
            .faculty(Noises::new).faculty(Bedding::new).faculty(Territory::new)
            .faculty(Larder::new).faculty(Places::new)
            .build();

    /**
     * The full composition most animals use.
     */
    public static Nature standard() {
        // Every caller gets this same instance.
        return STANDARD;
    }

    /**
     * The standard composition without the {@code buck} drive.
     */
    public static Nature unrideable() {
        return UNRIDEABLE;
    }

    /**
     * Its initializer reads STANDARD, so it must stay declared after STANDARD.
     */
    private static final Nature UNRIDEABLE = STANDARD.without("unrideable", "buck");

    /**
     * A reduced composition for grazing animals: no commands, hunting, foraging, fighting or sparring.
     */
    public static Nature grazer() {
        // Returns the one shared grazer instance.
        return GRAZER;
    }

    /**
     * Built from scratch rather than from STANDARD, so it carries only these eleven drives and
     * only the Noises, Bedding and Places faculties, with no Territory or Larder.
     */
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
            .faculty(Noises::new).faculty(Bedding::new).faculty(Places::new)
            .build();

    /**
     * The standard composition plus the optional drives a species may add through {@link #shape shape}; also the source of their recipes.
     */
    private static final Nature CATALOGUE = STANDARD.extend("catalogue")
            .pursue(LoafDrive::new, Loaf::new, LoafHandoff::new)
            .faculty(Chests::new)
            .pursue(PerchDrive::new, Perch::new, PerchHandoff::new, Halter.class)
            .faculty(Beckons::new)
            .pursue(PilferDrive::new, Pilfer::new, PilferHandoff::new, Gullet.class)
            .pursue(BringDrive::new, Bring::new, BringHandoff::new, Halter.class)
            .pursue(RescueDrive::new, Rescue::new, RescueHandoff::new, Halter.class)
            .build();

    /**
     * The faculties each {@link #CATALOGUE} drive needs, keyed by drive id; added along with the drive in {@link #shape shape}.
     */
    private static final Map<String, List<String>> CATALOGUE_FACULTIES = Map.of(
            "loaf", List.of("chests"),
            "perch", List.of("beckons"));

    /**
     * Used only by shape, to report ids it skips.
     */
    private static final Logger LOGGER = Logs.get("Natures");

    /**
     * Shapes a base composition to one species' declared drives: the ids under {@code without} are removed, the ids
     * under {@code with} are added from the {@link #CATALOGUE} together with the faculties they need. Ids that cannot
     * be removed or added are logged and skipped.
     */
    public static Nature shape(Nature base, SpeciesProfile.DriveSet drives, String species) {
        // An empty drive set returns the base itself, unchanged and unrenamed.
        if (drives.isNone()) return base;

        Nature out = base;
        // Collects the drops first so that all of them are removed in a single without call.
        List<String> drop = new ArrayList<>();
        for (String id : drives.without()) {
            // A without id that the base does not pursue is logged and ignored, not an error.
            if (base.ids().contains(id)) drop.add(id);
            else LOGGER.warn("[Natures] {}: drives.without names '{}', which {} does not pursue",
                    species, id, base.name());
        }
        if (!drop.isEmpty()) {
            // The name records the drops in declared order; for example base "standard" with
            // without ["buck", "spar"] becomes "standard-buck-spar".
            Nature stripped = out.without(base.name() + "-" + String.join("-", drop), drop.toArray(String[]::new));
            out = stripped;
        }

        List<String> add = new ArrayList<>();
        for (String id : drives.with()) {
            // Checked against the stripped composition, so an id named under both without and with
            // is first removed and then added back from the catalogue.
            if (out.ids().contains(id)) continue;
            // Any drive the catalogue composes qualifies, including the standard ones, so a with
            // list can give a grazer drives it lacks.
            if (CATALOGUE.recipeOf(id) != null) add.add(id);
            else LOGGER.warn("[Natures] {}: drives.with names '{}', which the catalogue does not compose",
                    species, id);
        }
        // With nothing to add, this returns the stripped composition, or the base itself if
        // nothing was dropped.
        if (add.isEmpty()) return out;
        // Continues the name; for example "standard-buck" with with ["loaf", "perch"] becomes
        // "standard-buck+loaf+perch".
        Nature.Builder builder = out.extend(out.name() + "+" + String.join("+", add));
        for (String id : add) {
            // The needs come from the catalogue too, so an added perch or bring drive still
            // requires Halter.
            builder.pursue(id, CATALOGUE.recipeOf(id), CATALOGUE.needsOf(id));
            // Drives missing from CATALOGUE_FACULTIES add no faculty; loaf adds chests and perch
            // adds beckons.
            for (String faculty : CATALOGUE_FACULTIES.getOrDefault(id, List.of())) {
                // Using IfAbsent means a faculty the composition already has, or that an earlier
                // id in this loop added, is not added a second time.
                builder.facultyIfAbsent(faculty, CATALOGUE.facultyRecipeOf(faculty));
            }
        }
        // Builds a new composition, so the base passed in is left unchanged.
        return builder.build();
    }
}

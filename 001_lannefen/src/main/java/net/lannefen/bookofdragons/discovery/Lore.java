package net.lannefen.bookofdragons.discovery;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import net.lannefen.bookofdragons.datagen.data.DragonDiscoveryData;
import net.lannefen.bookofdragons.entity.data.DragonType;
import net.lannefen.liberanimalium.body.gameplay.SpeciesGameplayProfile;
import net.lannefen.liberanimalium.body.gameplay.SpeciesGameplayRegistry;
import net.lannefen.liberanimalium.fauna.api.Check;
import net.lannefen.liberanimalium.fauna.api.Ladder;
import net.lannefen.liberanimalium.fauna.api.RelationType;
import net.lannefen.liberanimalium.fauna.api.SpeciesProfile;
import net.lannefen.liberanimalium.fauna.api.SpeciesProfiles;
import net.lannefen.liberanimalium.fauna.know.Courtship;
import net.minecraft.resources.ResourceLocation;

/**
 * What may be written in a dragon book about each species, and in what order.
 */
public final class Lore {

    private Lore() {
    }

    /** Prefix for a step of the taming ladder, e.g. {@code "ask:approach"}. */
    public static final String ASK = "ask:";
    /** Prefix for something it eats. */
    public static final String FOOD = "food:";
    /** Prefix for something it will not eat. */
    public static final String DISLIKE = "dislike:";
    /** Prefix for something it hoards. */
    public static final String GIFT = "gift:";
    /** Prefix for a taming phase, e.g. {@code "phase:tolerates"}. */
    public static final String PHASE = "phase:";
    /** Prefix for a kind of relation it has, e.g. {@code "seen:prey"}. */
    public static final String SEEN = "seen:";
    /** It hunts something. */
    public static final String PREY = "prey";
    /** It flees something. */
    public static final String FEAR = "fear";
    /** It fights something. */
    public static final String FOE = "foe";
    /** The share of a species' lore at which its page counts as full. */
    public static final float FULL = 0.75F;

    /**
     * Every fact that can be known of a species: ladder steps, foods, dislikes,
     * hoarded items, phases and relation kinds.
     */
    public static Set<String> all(String species) {
        List<String> steps = new ArrayList<>();
        SpeciesProfile p = SpeciesProfiles.get(species);
        if (p != null) {
            // Goes through stages(p), so only the first company-keeping stage becomes a fact.
            for (Ladder.StageDef stage : stages(p)) {
                steps.add(step(stage.check()));
            }
        }
        // Without a gameplay profile there are no food, dislike or hoard facts. Without a species
        // profile there are no steps, phases or seen facts.
        SpeciesGameplayProfile g = SpeciesGameplayRegistry.getProfile(species);
        return all(steps, g == null ? List.of() : foods(g),
                g == null ? List.of() : sorted(g.dislikedFoods()),
                g == null ? List.of() : sorted(g.hoardItems()),
                p == null ? List.of() : seen(p));
    }

    /** The taming ladder as the book shows it. */
    public static List<Ladder.StageDef> stages(SpeciesProfile p) {
        List<Ladder.StageDef> out = new ArrayList<>();
        boolean company = false;
        // Keeps pool order and drops every company-keeping stage after the first.
        for (Ladder.StageDef stage : p.taming().pool().stages()) {
            if (company(stage.check())) {
                // Only the first company-keeping stage is listed.
                if (company) {
                    continue;
                }
                company = true;
            }
            out.add(stage);
        }
        return out;
    }

    /**
     * An {@code ask:} fact naming any company-keeping stage is stored as the
     * first such stage; every other fact is returned unchanged.
     */
    public static String kept(String species, String fact) {
        // fact must be non-null. Facts for an unknown species, and facts that are not ask: facts,
        // pass through unchanged.
        SpeciesProfile p = SpeciesProfiles.get(species);
        if (p == null || !fact.startsWith(ASK)) {
            return fact;
        }
        String asked = fact.substring(ASK.length());
        Ladder.StageDef first = null;
        boolean company = false;
        // Scans every company stage; first is set before company can become true, so first is
        // non-null when it is used.
        for (Ladder.StageDef stage : p.taming().pool().stages()) {
            if (!company(stage.check())) {
                continue;
            }
            if (first == null) {
                first = stage;
            }
            company |= step(stage.check()).equals(asked);
        }
        // E.g. with company stages x then y, "ask:y" is kept as "ask:x". A step matching no
        // company stage is returned as given.
        return company ? ASK + step(first.check()) : fact;
    }

    private static boolean company(Check check) {
        return Courtship.keepsCompany(Courtship.actOf(check));
    }

    /** Which of prey, fear and foe the species' relations name, in that order. */
    static List<String> seen(SpeciesProfile p) {
        // Rules aimed at players or at its own species are left out.
        Set<String> kinds = new HashSet<>();
        for (SpeciesProfile.RelationRule rule : p.relations()) {
            // Targets are compared as exact strings.
            if (rule.targets().equals("minecraft:player") || rule.targets().equals("#fauna:same_species")) {
                continue;
            }
            String kind = kind(rule.type());
            if (kind != null) {
                kinds.add(kind);
            }
        }
        List<String> out = new ArrayList<>();
        // The output order is always prey, fear, foe, whatever order the rules are in. The set
        // drops repeats.
        for (String kind : List.of(PREY, FEAR, FOE)) {
            if (kinds.contains(kind)) {
                out.add(kind);
            }
        }
        return out;
    }

    /** The seen: key for a relation type, or null if it has none. */
    @Nullable
    public static String kind(RelationType type) {
        // Other relation types give no seen: fact.
        return switch (type) {
            case EATS -> PREY;
            case AFRAID -> FEAR;
            case ATTACKS -> FOE;
            default -> null;
        };
    }

    static Set<String> all(List<String> steps, List<ResourceLocation> foods, List<ResourceLocation> dislikes,
            List<ResourceLocation> hoard) {
        return all(steps, foods, dislikes, hoard, List.of());
    }

    static Set<String> all(List<String> steps, List<ResourceLocation> foods, List<ResourceLocation> dislikes,
            List<ResourceLocation> hoard, List<String> seen) {
        // Insertion order fixes the book's order: steps, foods, dislikes, gifts, phases, seen.
        // Repeated facts are kept once.
        Set<String> out = new LinkedHashSet<>();
        for (String step : steps) {
            out.add(ASK + step);
        }
        for (ResourceLocation food : foods) {
            out.add(FOOD + food);
        }
        for (ResourceLocation food : dislikes) {
            out.add(DISLIKE + food);
        }
        for (ResourceLocation item : hoard) {
            out.add(GIFT + item);
        }
        // Phases only apply to species that have a taming ladder.
        if (!steps.isEmpty()) {
            for (String phase : PHASES) {
                out.add(PHASE + phase);
            }
        }
        for (String kind : seen) {
            out.add(SEEN + kind);
        }
        return out;
    }

    /**
     * Set.of has no fixed iteration order, so plain() returns these in an unspecified order.
     */
    private static final Set<String> PLAIN_STEPS = Set.of("approach", "meal");

    private static final List<String> PHASES = List.of("tolerates", "accepted", "familiar");

    /** Facts counted as known for any species once it has been met. */
    public static Set<String> plain() {
        Set<String> out = new LinkedHashSet<>();
        for (String step : PLAIN_STEPS) {
            out.add(ASK + step);
        }
        return out;
    }

    /** A species is met once any of the four flags is set. */
    private static boolean met(DragonDiscoveryData data, DragonType type) {
        return data.hasEncountered(type) || data.hasKilled(type)
                || data.hasTamed(type) || data.isBonded(type);
    }

    /** The facts the player knows of a species; empty until it has been met. */
    public static Set<String> known(net.lannefen.bookofdragons.datagen.data.DragonDiscoveryData data, DragonType type) {
        if (!met(data, type)) {
            return Set.of();
        }
        String species = type.getSerializedName();
        return known(all(species), plain(), data.facts(type));
    }

    /** Plain and learned facts, limited to those the species has. */
    static Set<String> known(Set<String> all, Set<String> plain, Set<String> learned) {
        Set<String> out = new LinkedHashSet<>(plain);
        out.addAll(learned);
        // Drops learned facts the lore no longer lists, so known never exceeds all and progress
        // stays at most 1.
        out.retainAll(all);
        return out;
    }

    /** The share of a species' lore the player knows. */
    public static float progress(net.lannefen.bookofdragons.datagen.data.DragonDiscoveryData data, DragonType type) {
        // E.g. 8 facts with 6 known gives 0.75, which is full.
        return share(all(type.getSerializedName()).size(), known(data, type).size());
    }

    static float share(int all, int known) {
        // A species with no lore yields 0 instead of dividing by zero, so it stays at tier 1 once
        // met.
        return all == 0 ? 0 : (float) known / all;
    }

    static boolean full(float share) {
        return share >= FULL;
    }

    /** 0 if the species has not been met, 2 if its lore is full, otherwise 1. */
    public static int tier(net.lannefen.bookofdragons.datagen.data.DragonDiscoveryData data, DragonType type) {
        if (!met(data, type)) {
            return 0;
        }
        return full(progress(data, type)) ? 2 : 1;
    }

    public static List<ResourceLocation> sorted(Set<ResourceLocation> ids) {
        List<ResourceLocation> out = new ArrayList<>(ids);
        // Natural ResourceLocation order keeps the fact order independent of set iteration order.
        out.sort(null);
        return out;
    }

    public static List<ResourceLocation> foods(SpeciesGameplayProfile g) {
        // Favourite foods first, then special ones, without repeats.
        LinkedHashSet<ResourceLocation> out = new LinkedHashSet<>(sorted(g.favoriteFoods()));
        // A food that is both favourite and special appears once, in its favourite position.
        out.addAll(sorted(g.specialFoods()));
        return new ArrayList<>(out);
    }

    /** What a step is called: the part of its check's id after the namespace. */
    public static String step(Check check) {
        String id = check.id();
        // E.g. "mod:approach" gives "approach". An id with no colon gives indexOf -1, so the whole
        // id is returned.
        return id.substring(id.indexOf(':') + 1);
    }
}

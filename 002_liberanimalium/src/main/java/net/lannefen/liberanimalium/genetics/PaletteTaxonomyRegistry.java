package net.lannefen.liberanimalium.genetics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.resources.ResourceLocation;

/**
 * Static registry mapping palette texture {@link ResourceLocation} to
 * {@link PaletteCoord}.
 */
public final class PaletteTaxonomyRegistry {

    private static final Map<ResourceLocation, PaletteCoord> REGISTRY = new HashMap<>();

    private PaletteTaxonomyRegistry() {}

    public static void register(ResourceLocation paletteId, PaletteCoord coord) {
        // A second registration for the same palette replaces its coordinate.
        REGISTRY.put(paletteId, coord);
    }

    /**
     * Returns the taxonomy coordinate for a palette, or null if absent.
     */
    public static PaletteCoord get(ResourceLocation paletteId) {
        return REGISTRY.get(paletteId);
    }

    /**
     * Returns the candidates of the bucket with the smallest fine distance to the anchor.
     * The bucket is returned unchanged if the anchor or any candidate has no coordinate,
     * or if the bucket has fewer than two entries.
     */
    public static List<ResourceLocation> nearestByFineDistance(
            List<ResourceLocation> bucket, ResourceLocation anchorId) {
        PaletteCoord anchor = REGISTRY.get(anchorId);
        // Every early exit returns the input list itself, not a copy.
        if (anchor == null || bucket.size() < 2) return bucket;

        int bestDist = Integer.MAX_VALUE;
        List<ResourceLocation> closest = new ArrayList<>();
        for (ResourceLocation candidate : bucket) {
            PaletteCoord coord = REGISTRY.get(candidate);
            // One missing coordinate returns the whole bucket unchanged.
            if (coord == null) return bucket; // abort shaping if any candidate lacks coordinates
            int distance = anchor.fineDistance(coord);
            // A strictly smaller distance restarts the list, and equal distances accumulate;
            // distances 3, 1, 1 keep the last two candidates.
            if (distance < bestDist) {
                bestDist = distance;
                closest.clear();
            }
            if (distance == bestDist) closest.add(candidate);
        }
        return closest;
    }

    /**
     * Buckets candidates by tier distance to the anchor after applying the conflict caliper.
     *
     * @param candidates    palettes to bucket
     * @param anchorId      the anchor palette
     * @param conflictCaliper maximum tier distance allowed, or negative for no limit
     * @return candidates bucketed by tier distance, ordered nearest-first;
     *         candidates without coordinates go under {@code Integer.MAX_VALUE}
     */
    public static TreeMap<Integer, List<ResourceLocation>> findCandidatesByTier(
            List<ResourceLocation> candidates, ResourceLocation anchorId, int conflictCaliper) {
        // With no anchor coordinate, every candidate lands in the Integer.MAX_VALUE bucket.
        PaletteCoord anchor = REGISTRY.get(anchorId);
        TreeMap<Integer, List<ResourceLocation>> tiers = new TreeMap<>();

        for (ResourceLocation candidate : candidates) {
            PaletteCoord coord = REGISTRY.get(candidate);
            int dist;
            if (anchor != null && coord != null) {
                dist = anchor.tierDistance(coord);
            } else {
                dist = Integer.MAX_VALUE; // unknown → farthest tier
            }
            // Apply caliper
            if (conflictCaliper >= 0 && dist > conflictCaliper && dist != Integer.MAX_VALUE) {
                continue;
            }
            // TreeMap orders keys ascending, so firstEntry() is the nearest tier.
            tiers.computeIfAbsent(dist, k -> new ArrayList<>()).add(candidate);
        }
        return tiers;
    }

    public static void clear() {
        REGISTRY.clear();
    }

    public static int size() {
        return REGISTRY.size();
    }
}

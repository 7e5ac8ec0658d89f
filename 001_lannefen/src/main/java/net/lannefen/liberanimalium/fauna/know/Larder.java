/*
 * Keeps a creature's view of food: loose items on the ground, each tagged with how much nearby
 * known individuals loom over its spot and with the pile it sits in, plus items held out by
 * others, merged to one offer per holder. settle pulls the sensed items, reach, personal space,
 * temperament and known individuals from the context, drops food from refused sources, and hands
 * the rest to integrate. integrate rebuilds both lists on each call. Snubbed items stay out of the
 * ground list until their timer runs out, and forceOffer can pin a holder's offer for a while.
 */
package net.lannefen.liberanimalium.fauna.know;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.fauna.api.RelationType;
import net.lannefen.liberanimalium.fauna.api.SensedItem;
import net.lannefen.liberanimalium.fauna.identity.Trait;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public final class Larder implements Faculty {

    @Override
    public String id() {
        return "larder";
    }

    @Override
    public void settle(FacultyContext ctx) {
        // Guardedness from sympathy and nervousness sets the loom scale through heed, and refused
        // sources are filtered out before integrate sees the items.
        integrate(wanted(ctx.items(), ctx::refusesFood), ctx.reach(), ctx.space(),
                heed(Crowding.guardedness(ctx.temper().get(Trait.SYMPATHY),
                        ctx.temper().get(Trait.NERVOUSNESS))),
                ctx.known(), ctx.now());
    }

    /**
     * One ground item as piles builds it: loom is already scaled by heed and clamped to 0..1, and
     * pileSize and pileAt are the count and centroid of ground items within reach of this one,
     * itself included. The seven-argument form leaves giver null.
     */
    public record Morsel(UUID id, Vec3 at, boolean edible, float craving, float loom,
                         int pileSize, Vec3 pileAt, @Nullable UUID giver) {

        public Morsel(UUID id, Vec3 at, boolean edible, float craving, float loom,
                      int pileSize, Vec3 pileAt) {
            this(id, at, edible, craving, loom, pileSize, pileAt, null);
        }
    }

    /**
     * One holder's best offer. The two-argument form marks it edible, which is what a forced pin
     * produces.
     */
    public record Offer(UUID holder, float craving, boolean edible) {

        public Offer(UUID holder, float craving) {
            this(holder, craving, true);
        }
    }

    // Drops edible items offered or given by someone whose food is refused.
    public static List<SensedItem> wanted(List<SensedItem> items, Predicate<UUID> refused) {
        List<SensedItem> out = new ArrayList<>(items);
        out.removeIf(item -> {
            // Offered items are credited to their holder, others to their giver, and a null source
            // never matches.
            UUID from = item.offered() ? item.holder() : item.giver();
            return item.edible() && from != null && refused.test(from);
        });
        return out;
    }

    /**
     * Item id to the tick its snub ends, in insertion order, so the first key is always the oldest
     * snub when the cap forces an eviction.
     */
    private final Map<UUID, Long> snubbed = new LinkedHashMap<>();

    private List<Morsel> morsels = List.of();
    private List<Offer> offers = List.of();

    /**
     * Holder pinned by forceOffer, with the pinned craving and the tick at which the pin lapses.
     * Null when there is no pin.
     */
    @Nullable private UUID offerPin;
    private float offerPinCraving;
    private long offerPinUntil;

    public List<Morsel> morsels() {
        return morsels;
    }

    public List<Offer> offers() {
        return offers;
    }

    public boolean isSnubbed(UUID id, long now) {
        Long until = snubbed.get(id);
        // A snub ends exactly at its stored tick: with until 100, tick 99 is snubbed and tick 100
        // is not, matching expire.
        return until != null && now < until;
    }

    public void snub(UUID id, long now) {
        // Removing first moves a repeated snub to the end of the insertion order, so it is evicted
        // last instead of keeping its old slot.
        snubbed.remove(id);
        snubbed.put(id, now + LarderTuning.SNUB_TICKS);
        // Evict the oldest entries beyond the cap.
        while (snubbed.size() > LarderTuning.SNUB_CAP) {
            snubbed.remove(snubbed.keySet().iterator().next());
        }
    }

    /**
     * The pin only takes effect at the next integrate, which drops it once now reaches until.
     */
    public void forceOffer(UUID holder, float craving, long until) {
        offerPin = holder;
        offerPinCraving = Mth.clamp(craving, 0f, 1f);
        offerPinUntil = until;
    }

    public void integrate(List<SensedItem> items, double reach, float space, float heed,
                          Iterable<Representation> reps, long now) {
        // Lapsed snubs are removed first, so the map keeps only live ones.
        expire(now);

        List<SensedItem> ground = new ArrayList<>();
        Map<UUID, Offer> held = new LinkedHashMap<>();
        for (SensedItem item : items) {
            // Items with no craving count as neither ground food nor an offer.
            if (item.craving() <= 0f) continue;
            if (item.offered()) {
                Offer was = held.get(item.holder());
                // Per holder the highest craving wins, ties keep the first, and the offer is
                // edible if any offered item was. For example, 0.4 inedible then 0.3 edible gives
                // 0.4 edible, and a later 0.6 inedible still gives 0.6 edible.
                if (was != null && !(item.craving() > was.craving())) {
                    if (item.edible() && !was.edible()) {
                        held.put(item.holder(), new Offer(was.holder(), was.craving(), true));
                    }
                    continue;
                }
                held.put(item.holder(), new Offer(item.holder(), item.craving(),
                        item.edible() || (was != null && was.edible())));
                continue;
            }
            // Snubs filter only ground items; offered items pass regardless.
            if (isSnubbed(item.id(), now)) continue;
            ground.add(item);
        }
        if (offerPin != null) {
            if (now >= offerPinUntil) {
                offerPin = null;
            } else {
                Offer was = held.get(offerPin);
                // The pin replaces a sensed offer only with a strictly higher craving, and the
                // replacement is always edible.
                if (was == null || offerPinCraving > was.craving()) {
                    held.put(offerPin, new Offer(offerPin, offerPinCraving));
                }
            }
        }
        offers = List.copyOf(held.values());
        morsels = piles(ground, reach, space, heed, reps);
    }

    private static List<Morsel> piles(List<SensedItem> ground, double reach, float space,
                                      float heed,
                                      Iterable<Representation> reps) {
        if (ground.isEmpty()) return List.of();

        List<Morsel> out = new ArrayList<>(ground.size());
        // Loom is computed once per item, exempting that item's giver, before the pairwise pass.
        Map<UUID, Float> looms = new HashMap<>();
        for (SensedItem item : ground) {
            looms.put(item.id(), loom(item.position(), space, reps, item.giver()));
        }
        for (SensedItem item : ground) {
            double x = 0;
            double y = 0;
            double z = 0;
            int members = 0;
            // Each item is compared with every ground item, itself included at distance zero, so
            // members is at least one and the division below never divides by zero.
            for (SensedItem other : ground) {
                if (other.position().distanceToSqr(item.position()) > reach * reach) continue;
                x += other.position().x;
                y += other.position().y;
                z += other.position().z;
                members++;
            }
            // Items at x 0, 1 and 5 with reach 2: the first two each count both, giving size 2 and
            // centre x 0.5, while the third counts only itself.
            Vec3 centre = new Vec3(x / members, y / members, z / members);
            out.add(new Morsel(item.id(), item.position(), item.edible(), item.craving(),
                    Mth.clamp(looms.get(item.id()) * heed, 0f, 1f), members, centre, item.giver()));
        }
        return List.copyOf(out);
    }

    /**
     * Returns the strongest single pressure, not a sum. Each individual contributes its depth
     * squared, from Crowding.within of its last known distance and space, times regard and its
     * clamped presence. The exempt id and anything this creature eats are skipped, and with
     * nothing left the result is 0.
     */
    public static float loom(Vec3 at, float space,
                             Iterable<Representation> reps,
                             @Nullable UUID exempt) {
        float worst = 0f;
        for (Representation rep : reps) {
            if (exempt != null && rep.id().equals(exempt)) continue;
            if (rep.relation().type() == RelationType.EATS) continue;
            float depth = Crowding.within(rep.lastKnownPos().distanceTo(at), space);
            if (depth <= 0f) continue;
            float press = Mth.clamp(depth * depth * regard(rep)
                    * Mth.clamp(rep.presence(), 0f, 1f), 0f, 1f);
            if (press > worst) worst = press;
        }
        return worst;
    }

    private static float regard(Representation rep) {
        // Manner at or below NEUTRAL gives the LOOM_PRESENCE floor, rising linearly to 1 at manner
        // 1; a higher alarm can lift it further.
        float above = Mth.clamp((rep.manner() - Manner.NEUTRAL) / (1f - Manner.NEUTRAL), 0f, 1f);
        float presence = Mth.lerp(above, LarderTuning.LOOM_PRESENCE, 1f);
        return Math.max(presence, Mth.clamp(rep.alarm(), 0f, 1f));
    }

    public static float heed(float guardedness) {
        // Guardedness 0 gives LOOM_HEED_TOLERANT and 1 gives LOOM_HEED_GUARDED, linear between,
        // with out-of-range input clamped first.
        return Mth.lerp(Mth.clamp(guardedness, 0f, 1f),
                LarderTuning.LOOM_HEED_TOLERANT, LarderTuning.LOOM_HEED_GUARDED);
    }

    private void expire(long now) {
        snubbed.entrySet().removeIf(entry -> now >= entry.getValue());
    }

    public int snubCount() {
        return snubbed.size();
    }
}

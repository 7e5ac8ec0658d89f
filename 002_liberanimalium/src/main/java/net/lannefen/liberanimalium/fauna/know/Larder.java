/*
 * Sorts sensed food into hand-held offers and ground morsels, and remembers snubbed ground items
 * for a time. settle feeds integrate with the pass's items, reach, space and temper. integrate
 * first drops expired snubs, merges offers per holder, applies any pinned offer, then groups
 * ground items into overlapping piles. Each pile carries a loom: the strongest pressure that
 * nearby non-prey creatures put on it, scaled by how guarded the animal is.
 */
package net.lannefen.liberanimalium.fauna.know;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.fauna.api.RelationType;
import net.lannefen.liberanimalium.fauna.api.SensedItem;
import net.lannefen.liberanimalium.fauna.identity.Trait;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public final class Larder implements Faculty {

    @Override public String id() { return "larder"; }

    /**
     * Runs in the settle hook, not integrate. Guardedness comes from the temper's sympathy and
     * nervousness, and heed scales it to the weight that looming creatures get.
     */
    @Override
    public void settle(FacultyContext ctx) {
        integrate(ctx.items(), ctx.reach(), ctx.space(),
                heed(Crowding.guardedness(
                        ctx.temper().get(Trait.SYMPATHY),
                        ctx.temper().get(Trait.NERVOUSNESS))),
                ctx.known(), ctx.now());
    }

    /**
     * loom is already scaled by heed and clamped to 0–1; pileSize counts ground items within reach
     * of this one, itself included, and pileAt is their mean position.
     */
    public record Morsel(UUID id, Vec3 at, boolean edible,
                         float craving, float loom,
                         int pileSize, Vec3 pileAt) {}

    public record Offer(UUID holder, float craving, boolean edible) {
        /**
         * Offers made this way count as edible.
         */
        public Offer(UUID holder, float craving) {
            this(holder, craving, true);
        }
    }

    /**
     * Maps item id to the tick its snub ends; insertion order doubles as eviction order.
     */
    private final Map<UUID, Long> snubbed = new LinkedHashMap<>();

    private List<Morsel> morsels = List.of();
    private List<Offer> offers = List.of();
    /**
     * A pinned offer from forceOffer, valid while now is before offerPinUntil.
     */
    @Nullable private UUID offerPin;
    private float offerPinCraving;
    private long offerPinUntil;

    public List<Morsel> morsels() { return morsels; }
    public List<Offer> offers() { return offers; }

    public boolean isSnubbed(UUID id, long now) {
        Long until = snubbed.get(id);
        return until != null && now < until;
    }

    /**
     * Removing first moves a re-snubbed id to the newest position, so the oldest entries are
     * evicted once more than SNUB_CAP (8) are held.
     */
    public void snub(UUID id, long now) {
        snubbed.remove(id);
        snubbed.put(id, now + LarderTuning.SNUB_TICKS);
        while (snubbed.size() > LarderTuning.SNUB_CAP) {
            snubbed.remove(snubbed.keySet().iterator().next());
        }
    }

    /**
     * Replaces any earlier pin; the pin lasts until the given tick.
     */
    public void forceOffer(UUID holder, float craving, long until) {
        offerPin = holder;
        offerPinCraving = Mth.clamp(craving, 0.0F, 1.0F);
        offerPinUntil = until;
    }

    public void integrate(List<SensedItem> items, double reach, float space,
                          float heed, Iterable<Representation> reps, long now) {
        expire(now);
        List<SensedItem> ground = new ArrayList<>();
        Map<UUID, Offer> held = new LinkedHashMap<>();
        for (SensedItem item : items) {
            // Items with zero or negative craving are ignored, whether offered or on the ground.
            if (item.craving() <= 0.0F) continue;
            if (item.offered()) {
                Offer was = held.get(item.holder());
                // Per holder, the highest craving wins and edibility is kept if any offered item
                // was edible. For example, 0.7 inedible followed by 0.4 edible leaves an offer of
                // 0.7 that is edible; equal cravings keep the first.
                if (was != null && !(item.craving() > was.craving())) {
                    if (item.edible() && !was.edible()) {
                        held.put(item.holder(),
                                new Offer(was.holder(), was.craving(), true));
                    }
                    continue;
                }
                held.put(item.holder(),
                        new Offer(item.holder(), item.craving(),
                                item.edible() || was != null && was.edible()));
                continue;
            }
            // Snubs filter only ground items; offered items never go through this check.
            if (isSnubbed(item.id(), now)) continue;
            ground.add(item);
        }
        if (offerPin != null) {
            // The pin lapses here, at the first integrate on or after its end tick.
            if (now >= offerPinUntil) {
                offerPin = null;
            } else {
                Offer was = held.get(offerPin);
                // The pin replaces the holder's real offer only when its craving is higher, and
                // then counts as edible.
                if (was == null || offerPinCraving > was.craving()) {
                    held.put(offerPin, new Offer(offerPin, offerPinCraving));
                }
            }
        }
        // Offers keep the order in which each holder was first seen.
        offers = List.copyOf(held.values());
        morsels = piles(ground, reach, space, heed, reps);
    }

    /**
     * Piles overlap rather than partition: with reach 2, items at x = 0, 1 and 5 form piles of
     * size 2 (centre 0.5), 2 (centre 0.5) and 1 (centre 5). Every item falls in its own pile, so
     * members is never zero.
     */
    private static List<Morsel> piles(List<SensedItem> ground, double reach,
                                      float space, float heed,
                                      Iterable<Representation> reps) {
        if (ground.isEmpty()) return List.of();
        List<Morsel> out = new ArrayList<>(ground.size());
        Map<UUID, Float> looms = new HashMap<>();
        for (SensedItem item : ground) {
            // The item's giver is exempt from its own loom.
            looms.put(item.id(), loom(item.position(), space, reps, item.giver()));
        }
        for (SensedItem item : ground) {
            double x = 0, y = 0, z = 0;
            int members = 0;
            for (SensedItem other : ground) {
                if (other.position().distanceToSqr(item.position()) > reach * reach) continue;
                x += other.position().x;
                y += other.position().y;
                z += other.position().z;
                members++;
            }
            Vec3 centre = new Vec3(x / members, y / members, z / members);
            out.add(new Morsel(item.id(), item.position(), item.edible(),
                    item.craving(),
                    Mth.clamp(looms.get(item.id()) * heed, 0.0F, 1.0F),
                    members, centre));
        }
        return List.copyOf(out);
    }

    /**
     * Strongest pressure at the given point from any remembered creature, skipping the exempt id
     * and those related as EATS. Each pressure is depth² × regard × presence, clamped; 0 when none
     * are near.
     */
    public static float loom(Vec3 at, float space, Iterable<Representation> reps,
                             @Nullable UUID exempt) {
        float worst = 0.0F;
        for (Representation rep : reps) {
            if ((exempt != null && rep.id().equals(exempt))
                    || rep.relation().type() == RelationType.EATS) continue;
            float depth = Crowding.within(rep.lastKnownPos().distanceTo(at), space);
            if (depth <= 0.0F) continue;
            float press = Mth.clamp(depth * depth * regard(rep)
                    * Mth.clamp(rep.presence(), 0.0F, 1.0F), 0.0F, 1.0F);
            if (press > worst) worst = press;
        }
        return worst;
    }

    /**
     * Neutral manner gives LOOM_PRESENCE (0.85), rising linearly to 1 at full manner, so manner
     * 0.575 gives 0.925; alarm is used instead when it is higher.
     */
    private static float regard(Representation rep) {
        float above = Mth.clamp((rep.manner() - Manner.NEUTRAL)
                / (1.0F - Manner.NEUTRAL), 0.0F, 1.0F);
        float presence = Mth.lerp(above,
                LarderTuning.LOOM_PRESENCE, 1.0F);
        return Math.max(presence, Mth.clamp(rep.alarm(), 0.0F, 1.0F));
    }

    /**
     * Guardedness 0 gives 0.45 and guardedness 1 gives 0.9.
     */
    public static float heed(float guardedness) {
        return Mth.lerp(Mth.clamp(guardedness, 0.0F, 1.0F),
                LarderTuning.LOOM_HEED_TOLERANT,
                LarderTuning.LOOM_HEED_GUARDED);
    }

    private void expire(long now) {
        // Runs at the start of integrate; snubCount can include lapsed entries until that next
        // call.
        snubbed.entrySet().removeIf(entry -> now >= entry.getValue());
    }

    public int snubCount() { return snubbed.size(); }
}

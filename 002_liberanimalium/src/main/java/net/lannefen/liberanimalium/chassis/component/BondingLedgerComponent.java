package net.lannefen.liberanimalium.chassis.component;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.lannefen.liberanimalium.body.stats.TamingStage;
import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.fauna.api.Delivery;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/**
 * Bonding ledger — each fauna's affection memory, per player, saved with the
 * body.
 */
public class BondingLedgerComponent implements IFaunaComponent {

    /** Ceiling on a single player's bond value. */
    public static final int MAX_BOND = 1000;

    /** Bond points for a fully received hand-delivered gift. */
    private static final int GIFT_HAND = 30;

    /** How strongly each repeat divides a channel award. */
    private static final float REPEAT_FOLD = 1.0f;

    private FaunaBase body;

    /** Bond points per player UUID. */
    private final Map<UUID, Integer> bond = new ConcurrentHashMap<>();

    @Override
    public void onAttach(FaunaBase host) {
        this.body = host;
    }

    /** @return how much this fauna bonds with {@code playerUUID} — 0 if unknown. */
    public int getBond(UUID playerUUID) {
        return bond.getOrDefault(playerUUID, 0);
    }

    /** The highest bond this body has with anyone — 0 for the untouched. */
    public int highestBond() {
        int highest = 0;
        // An empty ledger gives 0. Stored values are never negative, so 0 is a valid floor.
        for (int value : bond.values()) highest = Math.max(highest, value);
        return highest;
    }

    /** Set the bond for {@code playerUUID} (clamped to {@code [0, MAX_BOND]}). */
    public void setBond(UUID playerUUID, int amount) {
        // Asking for 1200 stores 1000, and asking for -5 stores 0.
        bond.put(playerUUID, Math.max(0, Math.min(MAX_BOND, amount)));
    }

    /** Add to the bond for {@code playerUUID}, clamped to {@code [0, MAX_BOND]}. */
    public void addBond(UUID playerUUID, int amount) {
        // Works on the clamped stored value, so any excess is lost. At 990, adding 30 stores 1000,
        // and a later -30 gives 970.
        setBond(playerUUID, getBond(playerUUID) + amount);
    }

    /**
     * The bonding stage with {@code playerUUID}.
     *
     * @param playerUUID the player
     * @return their {@link TamingStage}
     */
    public TamingStage stageFor(UUID playerUUID) {
        // Ownership counts only while the body is tame and its owner UUID matches.
        boolean owned = body != null && body.isTame()
                && playerUUID.equals(body.getOwnerUUID());
        return TamingStage.of(getBond(playerUUID), owned);
    }

    // ── Channels ───────────────────────────────────────────────────────────

    /**
     * A gift of a non-empty stack from {@code giver}.
     *
     * @return the points awarded.
     */
    public int awardGift(LivingEntity giver, ItemStack stack, Delivery delivery) {
        // A null giver or an empty stack awards nothing and leaves the ledger untouched.
        if (giver == null || stack == null || stack.isEmpty()) return 0;
        return awardGift(giver.getUUID(), delivery);
    }

    /**
     * The hand-delivery channel, scaled by how much of the gift arrived.
     *
     * @return the points awarded.
     */
    public int awardGift(UUID giverId, Delivery delivery) {
        if (giverId == null || delivery == null) return 0;
        // With GIFT_HAND at 30, a share of 0.5 gives 15 points, and a share of 0.25 gives 7.5,
        // which rounds to 8.
        int points = Math.round(GIFT_HAND * delivery.share());
        addBond(giverId, points);
        return points;
    }

    /**
     * Awards {@code base} points, divided down by how often it has repeated.
     *
     * @return the points awarded.
     */
    public int awardChannel(UUID playerUUID, int base, float repeats) {
        // With REPEAT_FOLD at 1, base 30 gives 30 at 0 repeats and 10 at 2. Negative repeats count
        // as 0.
        int points = Math.round(base / (1.0f + REPEAT_FOLD * Math.max(0f, repeats)));
        // A result that rounds to zero or below, such as base 3 at 6 repeats, adds nothing. So
        // this channel never lowers a bond.
        if (points <= 0) return 0;
        addBond(playerUUID, points);
        return points;
    }

    // ── Persistence ────────────────────────────────────────────────────────

    @Override
    public void save(CompoundTag tag) {
        CompoundTag bonds = new CompoundTag();
        for (Map.Entry<UUID, Integer> e : bond.entrySet()) {
            // Keys are saved as UUID strings, which load parses back.
            bonds.putInt(e.getKey().toString(), e.getValue());
        }
        tag.put("BondLedger", bonds);
    }

    @Override
    public void load(CompoundTag tag) {
        // Defensive clear: a full assignment is not a merge.
        bond.clear();
        // A missing tag leaves the ledger empty rather than keeping earlier contents.
        if (!tag.contains("BondLedger")) return;

        CompoundTag bonds = tag.getCompound("BondLedger");
        // Parse fully before touching the live map.
        Map<UUID, Integer> loaded = new HashMap<>();
        for (String key : bonds.getAllKeys()) {
            try {
                loaded.put(UUID.fromString(key), bonds.getInt(key));
            } catch (IllegalArgumentException ignored) {
                // Malformed UUID key — skip.
            }
        }
        // Loaded values bypass setBond, so they are not clamped to [0, MAX_BOND].
        bond.putAll(loaded);
    }
}

/*
 * Tracks how readily a creature follows orders. integrate, fed with bond, temperament and danger
 * readings, takes a ceiling from Compliance, scales it by temper and by how long the owner has
 * gone unsensed, and stores each order's demand from Demand. obeys compares listens, the share
 * floored at 0.3, with that demand. Until the first integrate or force, obeys returns true for
 * every order. Only the last-sensed tick and the ordered post are saved.
 */
package net.lannefen.liberanimalium.fauna.know;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.fauna.api.Order;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public final class Obedience {

    private float value;
    private boolean settled;
    /**
     * NaN means not forced. Once force sets a level, integrate uses it in place of the computed
     * value.
     */
    private float forced = Float.NaN;

    private long lastSensed = Long.MIN_VALUE;

    private float ceiling;
    private float away = 1f;
    private float ownerFind;
    private float worstAlarm;
    private float ownerDanger;

    private final float[] demand = new float[Order.values().length];
    private boolean estranged;
    private @Nullable Vec3 post;

    private static final String TAG_SEEN = "ComplySeen";
    private static final String TAG_POST = "ComplyPost";

    public void integrate(long now, float bond, float steadiness, float sympathy,
                          float bravery,
                          float ownerFind, float worstAlarm, float ownerDanger,
                          float temper, boolean estranged, float estrangement) {
        this.ownerFind = ownerFind;
        this.worstAlarm = worstAlarm;
        this.ownerDanger = ownerDanger;
        this.estranged = estranged;

        // The first call starts the absence clock at now; after that, only a positive ownerFind
        // resets it.
        if (ownerFind > 0f || lastSensed == Long.MIN_VALUE) lastSensed = now;
        ceiling = Compliance.ceiling(bond, steadiness, sympathy, estranged ? estrangement : 0f);
        away = Compliance.away(now - lastSensed, SocialBookTuning.bondLevel(bond));
        // For example, ceiling 0.4, temper 0.9 and away 0.5 give 0.18.
        value = Float.isNaN(forced) ? Mth.clamp(ceiling * temper * away, 0f, 1f) : forced;
        settled = true;

        for (Order order : Order.values()) {
            demand[order.ordinal()] = Demand.of(order, worstAlarm, ownerDanger, bravery);
        }
    }

    public boolean obeys(Order order) {
        return !settled || Demand.obeys(listens(), demand[order.ordinal()]);
    }

    public float demand(Order order) {
        return demand[order.ordinal()];
    }

    public boolean estranged() {
        return estranged;
    }

    public float cap() {
        return ceiling;
    }

    public float compliance() {
        return value;
    }

    public float equilibrium() {
        return ceiling;
    }

    public float ownerFind() {
        return ownerFind;
    }

    public float away() {
        return away;
    }

    public float worstAlarm() {
        return worstAlarm;
    }

    public float ownerDanger() {
        return ownerDanger;
    }

    public float share() {
        return settled ? value : 0f;
    }

    public float listens() {
        // A share below 0.3, including the 0 returned before settling, is treated as 0.3.
        return Math.max(share(), 0.3f);
    }

    public void ordered(Vec3 at) {
        post = at;
    }

    public @Nullable Vec3 post() {
        return post;
    }

    public boolean settled() {
        return settled;
    }

    public float force(float level) {
        forced = Mth.clamp(level, 0f, 1f);
        value = forced;
        settled = true;
        return forced;
    }

    public void save(CompoundTag tag) {
        // The clock is written only once it has been set, and load leaves it unset when the key is
        // absent.
        if (lastSensed != Long.MIN_VALUE) tag.putLong(TAG_SEEN, lastSensed);
        if (post != null) {
            // The post is stored as three doubles under ComplyPostX, Y and Z, and load checks only
            // the X key before reading all three.
            tag.putDouble(TAG_POST + "X", post.x);
            tag.putDouble(TAG_POST + "Y", post.y);
            tag.putDouble(TAG_POST + "Z", post.z);
        }
    }

    public void load(CompoundTag tag) {
        if (tag.contains(TAG_POST + "X")) {
            post = new Vec3(tag.getDouble(TAG_POST + "X"), tag.getDouble(TAG_POST + "Y"),
                    tag.getDouble(TAG_POST + "Z"));
        }
        if (tag.contains(TAG_SEEN)) lastSensed = tag.getLong(TAG_SEEN);
    }
}

package net.lannefen.liberanimalium.fauna.api;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Scores how sheltered a spot is for a body standing there, reading the world only through a
 * {@link Terrain}.
 */
public final class ShelterProbe {

    /** The highest total a reading without danger can reach: four terms of at most one each. */
    public static final float MAX_SCORE = 4.0F;

    /** How many blocks up a roof still counts, and how far each fan ray marches. */
    public static final int REACH = 10;

    /** How far the side rays of the fan lean from straight up: the narrow set and the wide set. */
    public static final double FAN_NARROW_LEAN = 0.45;
    /**
     * After normalizing, the narrow rays lean about 24 degrees from vertical and the wide rays
     * about 68.
     */
    public static final double FAN_WIDE_LEAN = 2.5;

    /** Zenith plus four narrow-lean and four wide-lean rays, on the same four sides: 1 + 4 + 4. */
    public static final int FAN_RAYS = 9;

    /** How many evenly spaced directions {@link #enclosure} walks. */
    public static final int RING_SAMPLES = 8;

    /** How far the enclosure ring reaches, in body widths (at least one block). */
    public static final double RING_BODIES = 2.0;

    /** The step of the ray march, in blocks. */
    public static final double RAY_STEP = 0.5;

    /** Full sky light, the denominator of the darkness term. */
    private static final int MAX_LIGHT = 15;

    private ShelterProbe() {
    }

    /**
     * The body the probe is taken for.
     *
     * @param width     the body's width; sets the footprint and the enclosure reach
     * @param eyeHeight the height above the feet that the fan and ring are cast from
     */
    public record Body(double width, double eyeHeight) {
    }

    /**
     * The terms of a shelter reading.
     *
     * @param roof      fraction of the fan's rays that hit something solid
     * @param enclosure fraction of the wall ring that is wall
     * @param darkness  {@code 1 -} the sky light the body stands in
     * @param dryness   {@code 0} where the body stands in fluid, else {@code 1}
     * @param danger    the worst danger over the footprint, in {@code [0,1]}
     */
    public record Reading(float roof, float enclosure, float darkness, float dryness, float danger) {

        /** The sum of the shelter terms less the danger, never below zero. */
        public float total() {
            // Danger is subtracted and the result is floored at 0. For example, 0.5 + 0.25 + 1 + 1
            // - 0.8 = 1.95. MAX_SCORE is reached only when every term is 1 and danger is 0.
            return Math.max(0F, roof + enclosure + darkness + dryness - danger);
        }

        /** A reading with every term zero. */
        public static final Reading NONE = new Reading(0F, 0F, 0F, 0F, 0F);
    }

    /** Whether a solid block lies within {@link #REACH} blocks above {@code at}. */
    public static boolean roofed(Terrain terrain, BlockPos at) {
        // Counting starts one block up, so the block at at itself never counts as a roof.
        for (int up = 1; up <= REACH; up++) {
            if (terrain.solid(at.above(up))) {
                return true;
            }
        }
        return false;
    }

    /**
     * The shelter reading of a body standing at {@code at} (its feet), taken across the whole footprint:
     * each shelter term is the worst over the sampled points, and the danger is the highest.
     */
    public static Reading score(Terrain terrain, Body body, Vec3 at) {
        // Sample points are never closer than half a block to the centre: width 0.6 gives 0.5, and
        // width 3 gives 1.5.
        float half = (float) Math.max(0.5, body.width() * 0.5);
        // Centre plus the four side points, half a body width out.
        List<Vec3> samples = new ArrayList<>(1 + FOOTPRINT.length);
        samples.add(at);
        for (Vec3 offset : FOOTPRINT) {
            samples.add(at.add(offset.scale(half)));
        }
        // The shelter terms start at their maximum and keep the worst (lowest) value, while danger
        // starts at 0 and keeps the highest.
        float roof = 1F, enclosure = 1F, darkness = 1F, dryness = 1F, danger = 0F;
        for (Vec3 sample : samples) {
            BlockPos block = BlockPos.containing(sample);
            roof = Math.min(roof, fan(terrain, sample.add(0, body.eyeHeight(), 0)));
            enclosure = Math.min(enclosure, enclosure(terrain, body, sample));
            // Sky light 15 gives darkness 0, and sky light 0 gives 1.
            darkness = Math.min(darkness, 1F - terrain.skyLight(block) / (float) MAX_LIGHT);
            dryness = Math.min(dryness, terrain.fluid(block) ? 0F : 1F);
            // Each sample's danger is clamped to [0,1] before the maximum is taken, so no single
            // sample can push the total past the range the terms assume.
            danger = Math.max(danger, Mth.clamp(terrain.danger(sample), 0F, 1F));
        }
        return new Reading(roof, enclosure, darkness, dryness, danger);
    }

    /** The fraction of the fan's rays from {@code from} that hit something solid within {@link #REACH}. */
    private static float fan(Terrain terrain, Vec3 from) {
        int blocked = 0;
        for (Vec3 direction : FAN) {
            if (obstructed(terrain, from, direction)) {
                blocked++;
            }
        }
        // Each blocked ray adds 1/9 to the roof term.
        return blocked / (float) FAN.length;
    }

    /** Whether a ray from {@code from} along {@code direction} hits something solid within {@link #REACH}. */
    private static boolean obstructed(Terrain terrain, Vec3 from, Vec3 direction) {
        // The march tests 0.5, 1.0 and so on up to 10: twenty points. The origin block itself is
        // never tested. Steps of 0.5 add up exactly, so 10 is reached.
        for (double travelled = RAY_STEP; travelled <= REACH; travelled += RAY_STEP) {
            if (terrain.solid(BlockPos.containing(from.add(direction.scale(travelled))))) {
                return true;
            }
        }
        return false;
    }

    /** Unit offsets to the four sides, scaled by half the body width. */
    private static final Vec3[] FOOTPRINT = {
            new Vec3(1, 0, 0),
            new Vec3(-1, 0, 0),
            new Vec3(0, 0, 1),
            new Vec3(0, 0, -1)
    };

    /**
     * FAN_RAYS must equal 1 plus 4 for each lean in buildFan. A mismatch either overflows the
     * array or leaves null rays, which fan() would dereference.
     */
    private static final Vec3[] FAN = buildFan();

    private static Vec3[] buildFan() {
        Vec3[] fan = new Vec3[FAN_RAYS];
        int i = 0;
        fan[i++] = new Vec3(0, 1, 0);
        for (double lean : new double[]{FAN_NARROW_LEAN, FAN_WIDE_LEAN}) {
            for (int quadrant = 0; quadrant < 4; quadrant++) {
                double angle = quadrant * Math.PI / 2;
                // The rays are normalized so that travelled counts blocks along the ray; the wide
                // rays therefore climb less height within REACH.
                fan[i++] = new Vec3(Math.cos(angle) * lean, 1, Math.sin(angle) * lean).normalize();
            }
        }
        return fan;
    }

    /**
     * The fraction of {@link #RING_SAMPLES} horizontal directions from the body's eye height that hit
     * something solid within {@link #RING_BODIES} body widths.
     */
    private static float enclosure(Terrain terrain, Body body, Vec3 at) {
        // Reach is at least one block: width 0.6 gives 1.2, and width 0.3 gives 1.0.
        double reach = Math.max(1.0, body.width() * RING_BODIES);
        Vec3 head = at.add(0, body.eyeHeight(), 0);
        int walled = 0;
        for (int i = 0; i < RING_SAMPLES; i++) {
            // There are eight directions, 45 degrees apart, starting along +x.
            double angle = i * 2 * Math.PI / RING_SAMPLES;
            Vec3 direction = new Vec3(Math.cos(angle), 0, Math.sin(angle));
            if (obstructedWithin(terrain, head, direction, reach)) {
                walled++;
            }
        }
        return walled / (float) RING_SAMPLES;
    }

    private static boolean obstructedWithin(Terrain terrain, Vec3 from, Vec3 direction, double reach) {
        // With reach 1.2 only the points 0.5 and 1.0 are tested; the 0.5 step can fall short of a
        // fractional reach.
        for (double travelled = RAY_STEP; travelled <= reach; travelled += RAY_STEP) {
            if (terrain.solid(BlockPos.containing(from.add(direction.scale(travelled))))) {
                return true;
            }
        }
        return false;
    }
}

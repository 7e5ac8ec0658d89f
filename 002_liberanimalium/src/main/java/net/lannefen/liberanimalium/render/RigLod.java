package net.lannefen.liberanimalium.render;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.config.RideSettings;
import net.lannefen.liberanimalium.util.PerfClock;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public final class RigLod {

    public enum Rung {
        FULL, HALF, QUARTER, FAR;

        /**
         * Frames between follow-chain updates, used with due(). 0 marks FAR.
         */
        public int chainCadence() {
            return switch (this) {
                case FULL -> 1;    // every frame
                case HALF -> 2;
                case QUARTER -> 4;
                case FAR -> 0;    // 0 = never
            };
        }

        /**
         * Whether the follow-chain integrates at all.
         */
        public boolean chainActive() {
            return this != FAR;
        }

        /**
         * Whether the per-foot ground drive runs.
         */
        public boolean legsActive() {
            return this == FULL || this == HALF;
        }
    }

    private RigLod() {
    }

    /**
     * When set, every entity gets this rung, even with the procedural rig disabled.
     */
    private static volatile Rung pinned;

    // { frame da ultima computacao, ordinal do rung }
    private static final int MEMO_FRAME = 0, MEMO_RUNG = 1;
    private static final Map<Integer, long[]> MEMO = new ConcurrentHashMap<>();
    private static final int[] COUNTS = new int[Rung.values().length];

    public static void pin(Rung rung) {
        pinned = rung;
    }

    public static Rung pinned() {
        return pinned;
    }

    private static long[] memo(Entity entity) {
        // Long.MIN_VALUE means no previous rung, so the first computation uses the plain
        // thresholds without hysteresis.
        return MEMO.computeIfAbsent(entity.getId(), id -> new long[]{Long.MIN_VALUE, 0});
    }

    public static Rung of(FaunaBase body) {
        return of((Entity) body);
    }

    /**
     * O Rung da entidade na camera, memoizado por FRAME: a mesma resposta para cada query do frame.
     */
    public static Rung of(Entity entity) {
        Rung pin = pinned;
        if (pin != null) return pin;
        // A disabled rig returns FAR without touching the memo or the counts.
        if (!RideSettings.isProceduralRigEnabled())
            return Rung.FAR;

        int frame = PerfClock.frameId();
        long[] memo = memo(entity);
        if (memo[MEMO_FRAME] == frame) return Rung.values()[(int) memo[MEMO_RUNG]];

        Rung was = memo[MEMO_FRAME] == Long.MIN_VALUE ? null : Rung.values()[(int) memo[MEMO_RUNG]];
        Rung rung = compute(entity, was);
        memo[MEMO_FRAME] = frame;
        memo[MEMO_RUNG] = rung.ordinal();
        // Each entity counts once per frame, and only on a fresh computation.
        COUNTS[rung.ordinal()]++;
        return rung;
    }

    private static Rung compute(Entity entity, Rung was) {
        Minecraft mc = Minecraft.getInstance();
        // Uma entity montada pelo jogador fica sempre em FULL
        if (mc.player != null && entity.hasPassenger(mc.player))
            return Rung.FULL;

        // Distancia da CAMERA, com a folga da histerese.
        Vec3 camera = mc.gameRenderer.getMainCamera().getPosition();
        // Measured from the bounding-box centre to the camera.
        double d2 = entity.getBoundingBox().getCenter().distanceToSqr(camera);
        return rungFor(Math.sqrt(d2), was);
    }

    /**
     * O rung desta distancia DADO onde a entidade estava: cruza uma fronteira a 4 blocos da
     * borda, nao na borda. Um animal parado no limiar de 32 nao alterna FULL/HALF a cada frame.
     */
    public static Rung rungFor(double blocks, Rung was) {
        // Worked numbers at the 32 boundary: from FULL, HALF is taken once blocks-4 >= 32, at 36.
        // From HALF, FULL returns only once blocks+4 < 32, below 28.
        if (was == null) return rungFor(blocks);
        Rung pior = rungFor(blocks - 4.0);
        if (pior.ordinal() > was.ordinal()) return pior;
        Rung melhor = rungFor(blocks + 4.0);
        if (melhor.ordinal() < was.ordinal()) return melhor;
        return was;
    }

    public static Rung rungFor(double blocks) {
        if (blocks < 32.0) return Rung.FULL;
        if (blocks < 64.0) return Rung.HALF;
        if (blocks < 128.0) return Rung.QUARTER;
        return Rung.FAR;
    }

    /**
     * Staggers entities by id: with every 4 and id 10, a call is due when counter mod 4 is 2.
     * floorMod keeps negative ids and counters in 0..every-1. An every of 1 or less, including
     * FAR's 0, is due on each call.
     */
    public static boolean due(int counter, int every, int id) {
        if (every <= 1) return true;
        return Math.floorMod(counter, every) == Math.floorMod(id, every);
    }

    public static int[] countsAndReset() {
        int[] out = COUNTS.clone();
        Arrays.fill(COUNTS, 0);
        return out;
    }

    public static void forget(int entityId) {
        MEMO.remove(entityId);
    }
}

/*
 * Decides whether a mob may despawn and tracks how long it has gone unwatched. refusal() checks
 * the facts in a fixed order and returns the first reason that applies. unwatched() and timeUp()
 * drive a per-tick counter and a random roll.
 */
package net.lannefen.liberanimalium.spawn;

import javax.annotation.Nullable;

public final class DespawnRule {
    private DespawnRule() {
    }

    public record Facts(
            boolean roosted,
            boolean tame,
            boolean persistent,
            boolean young,
            boolean courted,
            boolean held,
            boolean paired,
            long lifeTicks
    ) {
    }

    public static boolean mayDespawn(Facts facts) {
        return refusal(facts) == null;
    }

    public static int unwatched(int ticks, double nearestPlayer, SpawnSettings.Despawn despawn) {
        // A player at or inside safeRadius resets the counter.
        if (nearestPlayer <= despawn.safeRadius()) {
            return 0;
        }
        // The counter saturates at Integer.MAX_VALUE instead of overflowing.
        return ticks == Integer.MAX_VALUE ? ticks : ticks + 1;
    }

    public static boolean timeUp(int ticks, double roll, SpawnSettings.Despawn despawn) {
        // Despawning needs both the tick threshold and a roll below the per-tick chance.
        return ticks >= despawn.unwatchedTicks() && roll < despawn.chancePerTick();
    }

    @Nullable
    public static String refusal(Facts facts) {
        // Only the first matching reason is reported, so this order decides the message.
        if (facts.roosted()) return "holds a roost";
        if (facts.tame()) return "tame";
        if (facts.persistent()) return "persistent";
        if (facts.young()) return "young";
        if (facts.courted()) return "a player has started taming it";
        if (facts.held()) return "leashed";
        if (facts.paired()) return "in a pair session";
        if (facts.lifeTicks() < SpawnTuning.MIN_LIFE_TICKS) return "younger than one spawn period";
        return null;
    }
}

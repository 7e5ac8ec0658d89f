package net.lannefen.liberanimalium.attack.runtime;

import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Per-input glue handed to the controller. Carries the "who" (owner / level /
 * attack id), how to find the shot origin and aim, the stamina / crippled
 * gates, and an {@link #onFire} hook the caller uses to emit a one-shot cue.
 */
public record AttackContext(
        LivingEntity owner,
        Level level,
        ResourceLocation attackId,
        Supplier<Vec3> origin,
        Supplier<Vec3> direction,
        @Nullable BooleanSupplier tryConsumeStamina,
        @Nullable BooleanSupplier isCrippled,
        @Nullable Runnable onFire) {

    /** Drains the body's stamina for one shot; false = can't afford it. Null = ungated. */
    @Override @Nullable
    public BooleanSupplier tryConsumeStamina() { return tryConsumeStamina; }

    /** True while the muzzle is crippled. Null = never crippled. */
    @Override @Nullable
    public BooleanSupplier isCrippled() { return isCrippled; }

    /** Fired once when a shot actually spawns. Null = no cue. */
    @Override @Nullable
    public Runnable onFire() { return onFire; }
}

package net.lannefen.liberanimalium.network;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.minecraft.server.level.ServerPlayer;

/**
 * Shared validation for packets a rider sends about the body it rides, so every one of them
 * gates on the same checks.
 */
public final class RiderPackets {

    private RiderPackets() {}

    /** The body {@code sender} is CONTROLLING, or {@code null} — only the driver may steer it. */
    @Nullable
    public static FaunaBase driven(@Nullable ServerPlayer sender) {
        // A null sender, or one not riding a FaunaBase, gives null.
        if (sender == null || !(sender.getVehicle() instanceof FaunaBase body)) return null;
        return body.getControllingPassenger() == sender ? body : null;
    }

    /** The body {@code sender} rides, or {@code null} unless the body's riding player is {@code sender}. */
    @Nullable
    public static FaunaBase ridden(@Nullable ServerPlayer sender) {
        // Unlike driven, this gates on ridingPlayer rather than on getControllingPassenger.
        if (sender == null || !(sender.getVehicle() instanceof FaunaBase body)) return null;
        return body.ridingPlayer() == sender ? body : null;
    }
}

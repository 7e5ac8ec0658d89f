/*
 * Carries one breath attack step to the client for replay. The public constructor narrows the
 * mouth and direction vectors to floats. encode writes the fields in a fixed order that decode
 * reads back in the same order. handle queues the replay through the packet context and runs it
 * only when the platform reports a client side.
 */
package net.lannefen.liberanimalium.network;

import net.lannefen.liberanimalium.attack.client.BreathReplay;
import net.lannefen.liberanimalium.attack.runtime.AttackPhaseClock;
import net.lannefen.liberanimalium.platform.Services;
import net.lannefen.liberanimalium.platform.net.PacketContext;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;

/**
 * One step of a breath attack, with the attack's tick, phase and progress and the beam's
 * mouth position and direction, replayed on the client by {@link BreathReplay}.
 */
public class BreathEmitMessage {
    private final int entityId;
    private final int tick;
    private final AttackPhaseClock.Phase phase;
    private final float progress;
    /**
     * Mouth position and beam direction are stored as floats, so each coordinate keeps float
     * precision only, not the double precision of the source Vec3.
     */
    private final float mx, my, mz;
    private final float dx, dy, dz;

    public BreathEmitMessage(int entityId, int tick, AttackPhaseClock.Phase phase, float progress, Vec3 mouth, Vec3 direction) {
        // The casts from double to float happen here, before encoding, and the private constructor
        // takes the already narrowed components.
        this(entityId, tick, phase, progress, (float) mouth.x, (float) mouth.y, (float) mouth.z,
                (float) direction.x, (float) direction.y, (float) direction.z);
    }

    private BreathEmitMessage(int entityId, int tick, AttackPhaseClock.Phase phase, float progress,
                              float mx, float my, float mz, float dx, float dy, float dz) {
        this.entityId = entityId;
        this.tick = tick;
        this.phase = phase;
        this.progress = progress;
        this.mx = mx;
        this.my = my;
        this.mz = mz;
        this.dx = dx;
        this.dy = dy;
        this.dz = dz;
    }

    public static void encode(BreathEmitMessage msg, FriendlyByteBuf buf) {
        buf.writeVarInt(msg.entityId);
        buf.writeVarInt(msg.tick);
        // The phase goes over the wire as its enum ordinal, so both sides need the same constant
        // order in AttackPhaseClock.Phase.
        buf.writeEnum(msg.phase);
        buf.writeFloat(msg.progress);
        buf.writeFloat(msg.mx);
        buf.writeFloat(msg.my);
        buf.writeFloat(msg.mz);
        buf.writeFloat(msg.dx);
        buf.writeFloat(msg.dy);
        buf.writeFloat(msg.dz);
    }

    public static BreathEmitMessage decode(FriendlyByteBuf buf) {
        // The argument order here must match the write order in encode, one read per written
        // field: entity id, tick, phase, progress, then mouth x/y/z and direction x/y/z.
        return new BreathEmitMessage(
                buf.readVarInt(), buf.readVarInt(), buf.readEnum(AttackPhaseClock.Phase.class),
                buf.readFloat(),
                buf.readFloat(), buf.readFloat(), buf.readFloat(),
                buf.readFloat(), buf.readFloat(), buf.readFloat());
    }

    public static void handle(BreathEmitMessage msg, PacketContext ctx) {
        ctx.enqueueWork(() -> {
            // The queued work does nothing unless this side is a client, so a copy handled on the
            // server is dropped.
            if (Services.platform().isClient()) {
                BreathReplay.apply(msg.entityId, msg.tick, msg.phase, msg.progress,
                        new Vec3(msg.mx, msg.my, msg.mz), new Vec3(msg.dx, msg.dy, msg.dz));
            }
        });
    }
}

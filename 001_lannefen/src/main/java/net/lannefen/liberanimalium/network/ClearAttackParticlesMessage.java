package net.lannefen.liberanimalium.network;

import net.lannefen.liberanimalium.attack.client.particle.AttackParticle;
import net.lannefen.liberanimalium.platform.Services;
import net.lannefen.liberanimalium.platform.net.PacketContext;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;

/**
 * S2C: remove the particles of one attack within a sphere around a world point, as when a gas
 * cloud is ignited and burns away.
 */
public class ClearAttackParticlesMessage {

    private final ResourceLocation attackId;
    private final double x, y, z;
    private final float radius;

    public ClearAttackParticlesMessage(ResourceLocation attackId, double x, double y, double z, float radius) {
        this.attackId = attackId;
        this.x = x;
        this.y = y;
        this.z = z;
        this.radius = radius;
    }

    /** The write order must match the read order in decode. */
    public static void encode(ClearAttackParticlesMessage msg, FriendlyByteBuf buf) {
        buf.writeResourceLocation(msg.attackId);
        buf.writeDouble(msg.x);
        buf.writeDouble(msg.y);
        buf.writeDouble(msg.z);
        buf.writeFloat(msg.radius);
    }

    public static ClearAttackParticlesMessage decode(FriendlyByteBuf buf) {
        return new ClearAttackParticlesMessage(buf.readResourceLocation(),
                buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readFloat());
    }

    public static void handle(ClearAttackParticlesMessage msg, PacketContext ctx) {
        ctx.enqueueWork(() -> {
            // The particles live only on the client.
            if (Services.platform().isClient()) {
                AttackParticle.clearNear(msg.attackId, msg.x, msg.y, msg.z, msg.radius);
            }
        });
    }
}

/*
 * Carries the sender's grip stance offset for one body from client to server. The offset is
 * narrowed from Vec3 doubles to three floats for the wire. On the server it is rebuilt as a Vec3
 * and handed to the body's GripComponent together with the sender's entity id.
 */
package net.lannefen.liberanimalium.network;

import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.chassis.component.GripComponent;
import net.lannefen.liberanimalium.platform.net.PacketContext;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * C2S: the sender's grip stance as an offset, passed on to the body's grip component on the server.
 */
public class GripStancePayload {

    private final int bodyId;
    private final float x;
    private final float y;
    private final float z;

    public GripStancePayload(int bodyId, Vec3 local) {
        // Casting to float keeps only about seven significant digits, so the server sees a value
        // close to the client's Vec3 but not always equal to it.
        this(bodyId, (float) local.x, (float) local.y, (float) local.z);
    }

    /**
     * Private, so outside code builds the message from a Vec3, while decode uses this constructor
     * to rebuild it from raw floats.
     */
    private GripStancePayload(int bodyId, float x, float y, float z) {
        this.bodyId = bodyId;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public static void encode(GripStancePayload msg, FriendlyByteBuf buf) {
        buf.writeVarInt(msg.bodyId);
        buf.writeFloat(msg.x);
        buf.writeFloat(msg.y);
        buf.writeFloat(msg.z);
    }

    public static GripStancePayload decode(FriendlyByteBuf buf) {
        return new GripStancePayload(buf.readVarInt(), buf.readFloat(), buf.readFloat(), buf.readFloat());
    }

    public static void handle(GripStancePayload msg, PacketContext ctx) {
        ctx.enqueueWork(() -> {
            ServerPlayer sender = ctx.sender();
            if (sender == null) return;
            Entity e = sender.level().getEntity(msg.bodyId);
            // Each lookup step returns quietly: when there is no sender, when the id is not a
            // FaunaBase in the sender's level, or when the body has no grip component.
            if (!(e instanceof FaunaBase body)) return;
            GripComponent grip = body.grip();
            if (grip == null) return;
            grip.acceptStance(sender.getId(), new Vec3(msg.x, msg.y, msg.z));
        });
    }
}

/*
 * Sends one body's grip-deck box from server to client as a VarInt id, a presence flag and, when
 * present, six doubles. The client handler forwards the id and box, or null, to
 * GripDeckReplay.apply.
 */
package net.lannefen.liberanimalium.network;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.body.grip.client.GripDeckReplay;
import net.lannefen.liberanimalium.platform.Services;
import net.lannefen.liberanimalium.platform.net.PacketContext;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.AABB;

/**
 * S2C: hands a body's grip-deck box (or {@code null} to clear it) to the client's
 * {@link GripDeckReplay}.
 */
public class GripDeckPayload {

    private final int bodyId;
    /** The deck box; {@code null} clears it. */
    @Nullable private final AABB part;

    public GripDeckPayload(int bodyId, @Nullable AABB part) {
        this.bodyId = bodyId;
        this.part = part;
    }

    public static void encode(GripDeckPayload msg, FriendlyByteBuf buf) {
        buf.writeVarInt(msg.bodyId);
        // The boolean lets a null box travel as one false byte with no coordinates after it.
        // decode reads this flag to know whether six doubles follow.
        buf.writeBoolean(msg.part != null);
        if (msg.part == null) return;
        buf.writeDouble(msg.part.minX); buf.writeDouble(msg.part.minY); buf.writeDouble(msg.part.minZ);
        buf.writeDouble(msg.part.maxX); buf.writeDouble(msg.part.maxY); buf.writeDouble(msg.part.maxZ);
    }

    public static GripDeckPayload decode(FriendlyByteBuf buf) {
        int id = buf.readVarInt();
        if (!buf.readBoolean()) return new GripDeckPayload(id, null);
        // The six doubles come back as minX, minY, minZ, maxX, maxY, maxZ, the same order encode
        // wrote them, and are passed straight into the AABB constructor.
        return new GripDeckPayload(id, new AABB(
                buf.readDouble(), buf.readDouble(), buf.readDouble(),
                buf.readDouble(), buf.readDouble(), buf.readDouble()));
    }

    public static void handle(GripDeckPayload msg, PacketContext ctx) {
        ctx.enqueueWork(() -> {
            // The null case reaches GripDeckReplay.apply unchanged, which the class comment
            // describes as clearing the box.
            if (Services.platform().isClient()) GripDeckReplay.apply(msg.bodyId, msg.part);
        });
    }
}

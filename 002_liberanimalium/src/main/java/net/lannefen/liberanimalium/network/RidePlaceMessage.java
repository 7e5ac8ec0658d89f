package net.lannefen.liberanimalium.network;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.platform.net.PacketContext;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;

/**
 * Rider → server: where the rider has placed the remote crosshair, in WORLD coordinates.
 * Only applied when the sender is the body's controlling passenger.
 */
public class RidePlaceMessage {

    /** The remote crosshair in world space; {@code null} when there is no place. */
    @Nullable
    private final Vec3 place;

    public RidePlaceMessage(@Nullable Vec3 place) {
        this.place = place;
    }

    public static void encode(RidePlaceMessage msg, FriendlyByteBuf buf) {
        // The presence flag goes first. A null place writes only this flag; otherwise x, y and z
        // follow as doubles, in that order.
        buf.writeBoolean(msg.place != null);
        if (msg.place == null) return;
        buf.writeDouble(msg.place.x);
        buf.writeDouble(msg.place.y);
        buf.writeDouble(msg.place.z);
    }

    public static RidePlaceMessage decode(FriendlyByteBuf buf) {
        if (!buf.readBoolean()) return new RidePlaceMessage(null);
        return new RidePlaceMessage(new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()));
    }

    public static void handle(RidePlaceMessage msg, PacketContext ctx) {
        ctx.enqueueWork(() -> {
            // driven() gives null unless the sender is the body's controlling passenger, so anyone
            // else changes nothing. A null place is passed on as it is.
            FaunaBase body = RiderPackets.driven(ctx.sender());
            if (body != null) body.acceptRidePlace(msg.place);
        });
    }
}

/*
 * Mirrors the rider's flight state from client to server: entity id, transport mode ordinal,
 * pitch, a dive-break flag and a motion vector. On receipt the server looks the id up in the
 * sender's level. It applies the values only when that entity is a FaunaBase controlled by the
 * sender: the mode goes to the locomotion orchestrator, the pitch goes into synced entity data,
 * the motion goes to RiderMotion, and the horizontal speed is recomputed from the stored motion.
 */
package net.lannefen.liberanimalium.network;

import net.lannefen.liberanimalium.body.state.RiderMotion;
import net.lannefen.liberanimalium.body.state.TransportMode;
import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.platform.net.PacketContext;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public class FlightTellsSyncMessage {
    private final int entityId;
    private final int transportOrdinal;
    private final float pitch;
    private final boolean isDiveBreaking;
    private final float motionX;
    private final float motionY;
    private final float motionZ;

    public FlightTellsSyncMessage(int entityId, int transportOrdinal, float pitch, boolean isDiveBreaking,
                                  float motionX, float motionY, float motionZ) {
        this.entityId = entityId;
        this.transportOrdinal = transportOrdinal;
        this.pitch = pitch;
        this.isDiveBreaking = isDiveBreaking;
        this.motionX = motionX;
        this.motionY = motionY;
        this.motionZ = motionZ;
    }

    public static void encode(FlightTellsSyncMessage msg, FriendlyByteBuf buffer) {
        buffer.writeInt(msg.entityId);
        // The ordinal is written as a single byte. The server turns it back into a TransportMode
        // with TransportMode.fromOrdinal.
        buffer.writeByte(msg.transportOrdinal);
        buffer.writeFloat(msg.pitch);
        buffer.writeBoolean(msg.isDiveBreaking);
        buffer.writeFloat(msg.motionX);
        buffer.writeFloat(msg.motionY);
        buffer.writeFloat(msg.motionZ);
    }

    public static FlightTellsSyncMessage decode(FriendlyByteBuf buffer) {
        // Reads the fields in exactly the order encode writes them. Reordering either side alone
        // would shift every later field.
        return new FlightTellsSyncMessage(buffer.readInt(), buffer.readByte(), buffer.readFloat(),
                buffer.readBoolean(), buffer.readFloat(), buffer.readFloat(), buffer.readFloat());
    }

    public static void handle(FlightTellsSyncMessage msg, PacketContext ctx) {
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.sender();
            if (player == null) return;

            Entity entity = player.level().getEntity(msg.entityId);
            // The controlling-passenger check means a player only updates a body they are
            // steering. A message for another rider's body, for an id not found, or for a
            // non-FaunaBase entity is ignored.
            if (entity instanceof FaunaBase body && body.getControllingPassenger() == player) {
                body.getLocomotionOrchestrator().acceptClientMode(TransportMode.fromOrdinal(msg.transportOrdinal));
                // Mirror the client's dive-break edge and pitch onto the server-side body.
                body.setIsDiveBreaking(msg.isDiveBreaking);
                body.getEntityData().set(FaunaBase.DATA_SYNCED_PITCH, msg.pitch);
                // Optional explicit motion override — applied only when finite.
                if (Float.isFinite(msg.motionX) && Float.isFinite(msg.motionY) && Float.isFinite(msg.motionZ)) {
                    // For example, motion (0.5, NaN, 0) skips this set, yet the mode, dive-break
                    // flag and pitch above are still applied. The horizontal speed is then taken
                    // from the motion RiderMotion already held.
                    RiderMotion.set(body, msg.motionX, msg.motionY, msg.motionZ);
                }
                // Denormalize to FaunaBase.horizontalSpeed for consumers that read it.
                body.setHorizontalSpeed((float) RiderMotion.of(body).horizontalDistance());
            }
        });
    }
}

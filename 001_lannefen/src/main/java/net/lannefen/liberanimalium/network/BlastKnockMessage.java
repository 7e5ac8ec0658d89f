/*
 * Carries a knock vector from the server to one client and applies it there. The vector is stored
 * as three floats and written and read in x, y, z order. handle queues the work and calls
 * BlastKnock.apply only when the platform reports a client side, so a server that receives it does
 * nothing.
 */
package net.lannefen.liberanimalium.network;

import net.lannefen.liberanimalium.attack.client.BlastKnock;
import net.lannefen.liberanimalium.platform.Services;
import net.lannefen.liberanimalium.platform.net.PacketContext;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;

/** A one-shot knock vector sent to the client, which applies it there. */
public class BlastKnockMessage {

    private final float x, y, z;

    public BlastKnockMessage(Vec3 knock) {
        // Narrows each double component to float, so the client receives a slightly rounded
        // vector; this halves the payload to twelve bytes.
        this((float) knock.x, (float) knock.y, (float) knock.z);
    }

    private BlastKnockMessage(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /**
     * Field order here must match decode, because the buffer holds three untagged floats.
     */
    public static void encode(BlastKnockMessage msg, FriendlyByteBuf buf) {
        buf.writeFloat(msg.x);
        buf.writeFloat(msg.y);
        buf.writeFloat(msg.z);
    }

    public static BlastKnockMessage decode(FriendlyByteBuf buf) {
        return new BlastKnockMessage(buf.readFloat(), buf.readFloat(), buf.readFloat());
    }

    public static void handle(BlastKnockMessage msg, PacketContext ctx) {
        // The client check sits inside the queued work, so a server-side receipt queues a task
        // that does nothing.
        ctx.enqueueWork(() -> {
            if (Services.platform().isClient()) {
                BlastKnock.apply(msg.x, msg.y, msg.z);
            }
        });
    }
}

package net.lannefen.bookofdragons.network.message;

import net.lannefen.bookofdragons.datagen.data.DragonDiscoveryData;
import net.lannefen.liberanimalium.platform.Services;
import net.lannefen.liberanimalium.platform.net.PacketContext;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;

/**
 * <b>Server → client:</b> the serialized {@link DragonDiscoveryData} handed to the client. The whole
 * document is sent as NBT, reusing {@link DragonDiscoveryData#saveToNBT}.
 *
 * <p><b>Threat model:</b> display/codex state only — it cannot grant anything.
 */
public class SyncDiscoveryDataMessage {

    private final DragonDiscoveryData data;

    public SyncDiscoveryDataMessage(DragonDiscoveryData data) {
        this.data = data;
    }

    public static void encode(SyncDiscoveryDataMessage msg, FriendlyByteBuf buf) {
        CompoundTag tag = new CompoundTag();
        msg.data.saveToNBT(tag);
        // The whole document goes as one NBT tag, so its format is whatever saveToNBT writes.
        buf.writeNbt(tag);
    }

    public static SyncDiscoveryDataMessage decode(FriendlyByteBuf buf) {
        // A null tag yields fresh default data rather than a null message, so the handler always
        // gets an object.
        DragonDiscoveryData data = new DragonDiscoveryData();
        CompoundTag tag = buf.readNbt();
        if (tag != null) {
            data.loadFromNBT(tag);
        }
        return new SyncDiscoveryDataMessage(data);
    }

    public static void handle(SyncDiscoveryDataMessage msg, PacketContext ctx) {
        ctx.enqueueWork(() -> {
            // Only the client applies it; anywhere else the message is dropped.
            if (Services.platform().isClient()) {
                ClientPacketHandler.handleSyncDiscoveryData(msg.data);
            }
        });
    }
}

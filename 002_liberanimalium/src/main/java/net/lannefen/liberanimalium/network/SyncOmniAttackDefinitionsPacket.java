/*
 * Replaces the client's whole set of attack definitions with the server's. Each definition is sent
 * as its id followed by an NBT tag made through AttackDefinition's codec; decode rebuilds the map
 * and handle passes it to AttackManager.replaceDefinitions on the main thread.
 */
package net.lannefen.liberanimalium.network;

import java.util.HashMap;
import java.util.Map;

import net.lannefen.liberanimalium.attack.AttackManager;
import net.lannefen.liberanimalium.attack.data.AttackDefinition;
import net.lannefen.liberanimalium.platform.net.PacketContext;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;

public class SyncOmniAttackDefinitionsPacket {

    private final Map<ResourceLocation, AttackDefinition> attacks;

    public SyncOmniAttackDefinitionsPacket(Map<ResourceLocation, AttackDefinition> attacks) {
        this.attacks = attacks;
    }

    public static void encode(SyncOmniAttackDefinitionsPacket message, FriendlyByteBuf buffer) {
        buffer.writeVarInt(message.attacks.size());
        for (Map.Entry<ResourceLocation, AttackDefinition> entry : message.attacks.entrySet()) {
            buffer.writeResourceLocation(entry.getKey());
            // Any codec error throws rather than sending part of a definition; the cast below
            // expects the encoded tag to be a compound.
            Tag encoded = AttackDefinition.CODEC
                    .encodeStart(NbtOps.INSTANCE, entry.getValue())
                    .resultOrPartial(err -> { throw new RuntimeException("Failed to encode AttackDefinition: " + err); })
                    .orElseThrow();
            buffer.writeNbt((CompoundTag) encoded);
        }
    }

    public static SyncOmniAttackDefinitionsPacket decode(FriendlyByteBuf buffer) {
        int count = buffer.readVarInt();
        // A HashMap, so the sent order of ids is not kept.
        Map<ResourceLocation, AttackDefinition> decoded = new HashMap<>();
        for (int i = 0; i < count; i++) {
            ResourceLocation id = buffer.readResourceLocation();
            CompoundTag tag = buffer.readNbt();
            // An entry whose tag reads as null is skipped while the loop still advances, so the
            // map can hold fewer entries than the count sent.
            if (tag != null) {
                AttackDefinition def = AttackDefinition.CODEC
                        .parse(NbtOps.INSTANCE, tag)
                        .resultOrPartial(err -> { throw new RuntimeException("Failed to decode AttackDefinition: " + err); })
                        .orElseThrow();
                decoded.put(id, def);
            }
        }
        return new SyncOmniAttackDefinitionsPacket(decoded);
    }

    public static void handle(SyncOmniAttackDefinitionsPacket message, PacketContext context) {
        context.enqueueWork(() -> AttackManager.getInstance().replaceDefinitions(message.attacks));
    }
}

package net.lannefen.bookofdragons.network.message;

import java.util.UUID;

import net.lannefen.bookofdragons.datagen.data.DragonDiscoveryProvider;
import net.lannefen.bookofdragons.entity.base.dragon.DragonBase;
import net.lannefen.bookofdragons.entity.component.RegistryComponent;
import net.lannefen.bookofdragons.network.Strip;
import net.lannefen.liberanimalium.platform.net.PacketContext;
import net.minecraft.ChatFormatting;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/** Client → server: rename an owned dragon. The server checks ownership, sanitises the name (strip the
 *  client's formatting codes, trim, cap length), applies it via {@code setCustomName}, and refreshes the
 *  dragon registry so the registry record picks the new name up too.
 *
 *  <p><b>Threat model:</b> entirely server-checked. The renamer must be the dragon's owner; a uuid that
 *  doesn't resolve to a tame dragon owned by the sender gets a notice instead of a rename. The new name
 *  is never trusted client-side. */
public class RenameDragonMessage {

    /** Cap on the stored name; the wire string is bounded at four times this. */
    public static final int MAX_LENGTH = 24;

    private final UUID dragonUUID;
    private final String name;

    public RenameDragonMessage(UUID dragonUUID, String name) {
        this.dragonUUID = dragonUUID;
        this.name = name;
    }

    public static void encode(RenameDragonMessage msg, FriendlyByteBuf buf) {
        buf.writeUUID(msg.dragonUUID);
        // The wire allows four times MAX_LENGTH (96 characters) so a name that still carries
        // formatting codes can arrive at all; stripping and the 24-character cut happen later, in
        // handle.
        buf.writeUtf(msg.name, MAX_LENGTH * 4);
    }

    public static RenameDragonMessage decode(FriendlyByteBuf buf) {
        // The bound must match encode: readUtf throws on a longer string, and that fails the whole
        // packet.
        return new RenameDragonMessage(buf.readUUID(), buf.readUtf(MAX_LENGTH * 4));
    }

    public static void handle(RenameDragonMessage msg, PacketContext ctx) {
        ctx.enqueueWork(() -> {
            ServerPlayer sender = ctx.sender();
            if (sender == null) return;

            Entity entity = null;
            // The loop never breaks, so if this uuid resolves to a dragon in more than one level,
            // the last level searched wins.
            for (ServerLevel level : sender.server.getAllLevels()) {
                Entity e = level.getEntity(msg.dragonUUID);
                if (e instanceof DragonBase) entity = e;
            }
            // A uuid that resolves to nothing, to a non-dragon, to an untamed dragon or to another
            // player's dragon all get the same notice and no rename.
            if (!(entity instanceof DragonBase dragon) || !dragon.isTame()
                    || !dragon.isOwnedBy(sender)) {
                Strip.say(sender, Component.translatable("book.bookofdragons.dragon.rename_away"));
                return;
            }

            // Sanitise: drop the client's formatting codes, trim whitespace, enforce the cap.
            String clean = ChatFormatting.stripFormatting(msg.name);
            // A null result becomes an empty name instead of failing.
            clean = clean == null ? "" : clean.trim();
            // Trimming runs before the cut, so leading spaces don't count toward the 24
            // characters; a 30-character name keeps its first 24.
            if (clean.length() > MAX_LENGTH) clean = clean.substring(0, MAX_LENGTH);

            // An empty result clears the custom name rather than setting an empty one.
            dragon.setCustomName(clean.isEmpty() ? null : Component.literal(clean));

            // Refresh the registry so its record carries the new name too.
            RegistryComponent reg = dragon.componentRegistry
                    .get(RegistryComponent.class);
            // A dragon without a registry component is still renamed; only its registry record
            // keeps the old name.
            if (reg != null) reg.updateRegistryPosition();

            // Re-sync the taming book so the renamed dragon shows its new name there as well.
            DragonDiscoveryProvider.syncTamedDragons(sender);
        });
    }
}

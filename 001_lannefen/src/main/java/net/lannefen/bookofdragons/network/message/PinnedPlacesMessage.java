package net.lannefen.bookofdragons.network.message;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.lannefen.bookofdragons.client.gui.book.ClientPins;
import net.lannefen.bookofdragons.client.gui.hud.PinnedHud;
import net.lannefen.bookofdragons.datagen.data.DragonRegistryData;
import net.lannefen.bookofdragons.datagen.data.DragonRegistryEntry;
import net.lannefen.bookofdragons.datagen.data.PaintMarks;
import net.lannefen.bookofdragons.discovery.DiscoveryStore;
import net.lannefen.bookofdragons.entity.base.dragon.DragonBase;
import net.lannefen.bookofdragons.entity.data.DragonNames;
import net.lannefen.bookofdragons.network.ControlNetwork;
import net.lannefen.liberanimalium.platform.Services;
import net.lannefen.liberanimalium.platform.event.CommonEvents;
import net.lannefen.liberanimalium.platform.net.PacketContext;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

/**
 * Server to client: the position of each pinned dragon, for the HUD and the book. It is sent once every
 * {@link #EVERY_TICKS} ticks to each player who has something pinned. A pinned dragon that is not loaded is sent
 * with its last known position, or marked as stored. A pin that belongs to nothing any more is freed as it is found.
 */
public class PinnedPlacesMessage {

    // How often the positions go out, in ticks.
    private static final int EVERY_TICKS = 20;

    private final List<Place> places;

    public PinnedPlacesMessage(List<Place> places) {
        this.places = places;
    }

    /**
     * Subscribes the server tick that sends players their pins; the work happens only for a player who actually
     * has something pinned.
     */
    public static void init() {
        CommonEvents.LEVEL_TICK_END.register((Consumer<Level>) PinnedPlacesMessage::onLevelTick);
    }

    private static void onLevelTick(Level level) {
        if (!(level instanceof ServerLevel server)) return;
        // Only the overworld tick sends, so the round of players happens once per interval, not once per dimension.
        if (server.getServer().overworld() != server) return;
        // Sends only when game time is a multiple of EVERY_TICKS. For example, tick 1240 sends and
        // ticks 1241 to 1259 do not, which is once a second at 20 ticks per second.
        if (server.getGameTime() % EVERY_TICKS != 0L) return;

        for (ServerPlayer player : server.getServer().getPlayerList().getPlayers()) {
            // A player who has pinned nothing gets nothing.
            boolean any = DiscoveryStore.get(player).map(d -> !d.pinned().isEmpty()).orElse(false);
            if (any) send(player);
        }
    }

    /**
     * Resolves a position for each pinned dragon and sends the whole set to the player. A pin that belongs to
     * nothing any more is dropped from the list and unpinned.
     */
    public static void send(ServerPlayer player) {
        MinecraftServer server = player.getServer();
        // Without a server there is no registry to resolve against, so nothing is sent.
        if (server == null) return;
        List<UUID> pinned = DiscoveryStore.get(player).map(d -> d.pinned()).orElse(List.of());
        DragonRegistryData registry = DragonRegistryData.get(server);
        List<Place> out = new ArrayList<>();
        for (UUID id : pinned) {
            Place place = place(server, registry, player, id);
            if (place != null) {
                out.add(place);
            } else {
                // The unpin is stored, so the dead pin is not resolved again next interval.
                DiscoveryStore.get(player).ifPresent(data -> data.setPinned(id, false));
            }
        }
        // The list is sent even when every pin was dropped. The client then receives an empty
        // list.
        ControlNetwork.sendToPlayer(new PinnedPlacesMessage(out), player);
    }

    /**
     * The position of one pinned dragon, or null when it is no longer the player's to place. A dragon is found
     * either as the player's own dragon, loaded or not, or as a wild dragon the player has painted.
     */
    private static Place place(MinecraftServer server, DragonRegistryData registry, ServerPlayer player, UUID id) {
        DragonRegistryEntry entry = registry.getDragon(id);
        // Ownership is checked against the registry entry's owner. An entry owned by someone else
        // falls through to the paint check.
        if (entry != null && player.getUUID().equals(entry.getOwnerUUID())) {
            DragonBase body = find(server, id);
            if (body != null) {
                // A loaded body is always usable and never stored. Its name comes from DragonNames
                // and not the registry's custom name.
                return new Place(id, entry.getType().name(), DragonNames.of(body), -1, true, false,
                        body.getX(), body.getY(), body.getZ(), body.level().dimension().location().toString());
            }
            // Not loaded: a stored dragon has no position in the world; otherwise the last known position is used,
            // if the registry has one.
            boolean kept = registry.isStored(id);
            // A stored dragon is never known, even if the registry still holds a last position for
            // it.
            boolean known = !kept && entry.getLastKnownPos() != null && entry.getDimension() != null;
            BlockPos at = entry.getLastKnownPos();
            // X and Z are moved to the block centre and Y is left at the block's base. For
            // example, (10, 64, -3) gives 10.5, 64.0, -2.5. When unknown, all three are 0 and the
            // dimension is empty.
            return new Place(id, entry.getType().name(), entry.getCustomName(), -1, known, kept,
                    known ? at.getX() + 0.5 : 0.0, known ? at.getY() : 0.0, known ? at.getZ() + 0.5 : 0.0,
                    known ? entry.getDimension().location().toString() : "");
        }
        PaintMarks.Mark mark = registry.painted().mark(id);
        if (mark != null && mark.painters.contains(player.getUUID())) {
            // A painted mark is placed only for a player listed among its painters. Anyone else
            // gets null, and the pin is freed.
            return new Place(id, mark.species, "", mark.rgb, true, false, mark.x, mark.y, mark.z, mark.dimension);
        }
        return null;
    }

    /**
     * Searches every loaded dimension and returns the first DragonBase with this UUID.
     */
    private static DragonBase find(MinecraftServer server, UUID id) {
        for (ServerLevel level : server.getAllLevels()) {
            Entity entity = level.getEntity(id);
            if (entity instanceof DragonBase dragon) return dragon;
        }
        return null;
    }

    /**
     * One pinned dragon's place. An owned dragon carries its species and name and no tint (-1); a painted wild
     * dragon carries its species and paint colour and no name. {@code known} tells whether the position is usable,
     * {@code kept} whether the dragon is stored.
     */
    public record Place(UUID dragon, String species, String name, int rgb, boolean known, boolean kept,
                        double x, double y, double z, String dimension) {
    }

    public static void encode(PinnedPlacesMessage message, FriendlyByteBuf buffer) {
        // The field order and string limits below must match decode exactly.
        buffer.writeVarInt(message.places.size());
        for (Place p : message.places) {
            buffer.writeUUID(p.dragon());
            // writeUtf rejects a string longer than its limit, so the species, name and dimension
            // must fit 64, 128 and 128.
            buffer.writeUtf(p.species(), 64);
            buffer.writeUtf(p.name(), 128);
            buffer.writeInt(p.rgb());
            buffer.writeBoolean(p.known());
            buffer.writeBoolean(p.kept());
            buffer.writeDouble(p.x());
            buffer.writeDouble(p.y());
            buffer.writeDouble(p.z());
            buffer.writeUtf(p.dimension(), 128);
        }
    }

    public static PinnedPlacesMessage decode(FriendlyByteBuf buffer) {
        // The count is read from an untrusted buffer, so it is capped before it drives an allocation or a loop.
        int count = Math.min(buffer.readVarInt(), 6);
        List<Place> places = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            places.add(new Place(buffer.readUUID(), buffer.readUtf(64), buffer.readUtf(128),
                    buffer.readInt(), buffer.readBoolean(), buffer.readBoolean(),
                    buffer.readDouble(), buffer.readDouble(), buffer.readDouble(), buffer.readUtf(128)));
        }
        return new PinnedPlacesMessage(places);
    }

    public static void handle(PinnedPlacesMessage message, PacketContext context) {
        context.enqueueWork(() -> {
            // The HUD and book classes are touched only on the client side.
            if (Services.platform().isClient()) {
                // Both the HUD and the book's pins are updated from the same list.
                PinnedHud.update(message.places);
                ClientPins.sync(message.places);
            }
        });
    }
}

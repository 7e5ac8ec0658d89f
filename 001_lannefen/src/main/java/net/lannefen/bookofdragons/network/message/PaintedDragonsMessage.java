/*
 * Carries a player's painted-dragon marks from server to client. of() builds the snapshot from the
 * persisted paint marks in DragonRegistryData, dropping and forgetting any mark on a dragon the
 * player now owns. encode and decode must keep the same field order and string limits. handle
 * gives the server game time and the rows to ClientPaintedDragons, and only on the client.
 */
package net.lannefen.bookofdragons.network.message;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.lannefen.bookofdragons.client.gui.book.ClientPaintedDragons;
import net.lannefen.bookofdragons.datagen.data.DragonRegistryData;
import net.lannefen.bookofdragons.datagen.data.DragonRegistryEntry;
import net.lannefen.bookofdragons.datagen.data.PaintMarks;
import net.lannefen.liberanimalium.platform.Services;
import net.lannefen.liberanimalium.platform.net.PacketContext;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** Server → client: the player's persisted painted-dragon marks, handed to
 *  {@link net.lannefen.bookofdragons.client.gui.book.ClientPaintedDragons} on the client. */
public class PaintedDragonsMessage {

    /** One painted dragon, with its last-known position. */
    public record Row(UUID dragon, String species, int rgb, boolean glow, long paintedAt, long until,
                      String ended, long endedAt, long gone,
                      double x, double y, double z, String dimension) {
        /** True while the mark has not ended. */
        public boolean on() { return ended.isEmpty(); }
    }

    /**
     * The server's game time when the snapshot was taken, sent alongside the rows.
     */
    private final long now;     // server game time
    private final List<Row> rows;

    public PaintedDragonsMessage(long now, List<Row> rows) {
        this.now = now;
        this.rows = rows;
    }

    /** Snapshot every persisted mark for this player. Marks on dragons the player now owns are forgotten
     *  and left out. */
    public static PaintedDragonsMessage of(ServerPlayer player) {
        MinecraftServer server = player.getServer();
        // The same game time is passed to painted().of() to select the marks, and is sent as the
        // message's now.
        long now = player.level().getGameTime();
        List<Row> rows = new ArrayList<>();
        // Without a server, the message still goes out with the current time and an empty row
        // list.
        if (server != null) {
            DragonRegistryData data = DragonRegistryData.get(server);
            for (PaintMarks.Mark m : data.painted().of(player.getUUID(), now)) {
                DragonRegistryEntry dragon = data.getDragon(m.dragon);
                // The mark is forgotten in the persisted data, not just skipped. Building a
                // snapshot therefore has a side effect, and later snapshots will not see this mark
                // either.
                if (dragon != null && player.getUUID().equals(dragon.getOwnerUUID())) {
                    data.painted().forget(m.dragon, player.getUUID());
                    continue;
                }
                rows.add(new Row(m.dragon, m.species, m.rgb, m.glow, m.paintedAt, m.until, m.ended,
                        m.endedAt, m.gone, m.x, m.y, m.z, m.dimension));
            }
        }
        return new PaintedDragonsMessage(now, rows);
    }

    /**
     * The write order is now, count, then per row UUID, species, colour, glow, four times,
     * position and dimension. Species, ended and dimension are capped at 64, 16 and 128
     * characters. decode must read the same order and limits.
     */
    public static void encode(PaintedDragonsMessage msg, FriendlyByteBuf buf) {
        buf.writeVarLong(msg.now);
        buf.writeVarInt(msg.rows.size());
        for (Row r : msg.rows) {
            buf.writeUUID(r.dragon());
            buf.writeUtf(r.species(), 64);
            buf.writeInt(r.rgb());
            buf.writeBoolean(r.glow());
            buf.writeVarLong(r.paintedAt());
            buf.writeVarLong(r.until());
            buf.writeUtf(r.ended(), 16);
            buf.writeVarLong(r.endedAt());
            buf.writeVarLong(r.gone());
            buf.writeDouble(r.x());
            buf.writeDouble(r.y());
            buf.writeDouble(r.z());
            buf.writeUtf(r.dimension(), 128);
        }
    }

    public static PaintedDragonsMessage decode(FriendlyByteBuf buf) {
        long now = buf.readVarLong();
        // The row count is capped at PaintMarks.PER_PLAYER. Rows past the cap are left unread in
        // the buffer, and the list's initial size stays bounded.
        int count = Math.min(buf.readVarInt(), PaintMarks.PER_PLAYER);
        List<Row> rows = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            rows.add(new Row(buf.readUUID(), buf.readUtf(64), buf.readInt(), buf.readBoolean(),
                    buf.readVarLong(), buf.readVarLong(), buf.readUtf(16), buf.readVarLong(), buf.readVarLong(),
                    buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readUtf(128)));
        }
        return new PaintedDragonsMessage(now, rows);
    }

    public static void handle(PaintedDragonsMessage msg, PacketContext ctx) {
        // The work is queued rather than run in the handler. The client check keeps
        // ClientPaintedDragons from being touched on a server.
        ctx.enqueueWork(() -> {
            if (Services.platform().isClient()) {
                ClientPaintedDragons.update(msg.now, msg.rows);
            }
        });
    }
}

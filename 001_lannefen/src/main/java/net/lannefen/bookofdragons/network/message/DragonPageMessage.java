/*
 * Serializes a Page snapshot of one dragon into a buffer and rebuilds it on the receiving side,
 * where handle passes the rebuilt page to ClientDragonPages on the client. encode and decode walk
 * the fields in one fixed order, with Injury and Where written inline and the float arrays and
 * acquaintance lists written as a varint count followed by their entries. A change to either
 * method needs the matching change in the other.
 */
package net.lannefen.bookofdragons.network.message;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.lannefen.bookofdragons.client.gui.book.ClientDragonPages;
import net.lannefen.liberanimalium.platform.Services;
import net.lannefen.liberanimalium.platform.net.PacketContext;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;

/**
 * A description of one of the player's dragons, sent to the client for the book.
 */
public class DragonPageMessage {

    /**
     * One entry of the met or kin lists; name and relation are written with limits of 128 and 32
     * characters, and secondsAgo goes as a varint.
     */
    public record Acquaintance(UUID id, String name, String relation, float intensity,
                               float like, float fear, float familiarity, int secondsAgo) {}

    /**
     * What a page renders for what is wrong with this dragon.
     */
    public record Injury(boolean down, float weaker, List<String> broken, int mendTicks) {
        /**
         * Shared value for a dragon with nothing wrong, so hurt() returns false for it.
         */
        public static final Injury NONE = new Injury(false, 0f, List.of(), 0);

        /**
         * True when any one sign holds; for example down false, weaker 0.25 and no broken parts
         * still counts as hurt.
         */
        public boolean hurt() {
            return down || weaker > 0f || !broken.isEmpty();
        }
    }

    /**
     * Where the dragon is, if known.
     */
    public record Where(boolean known, double x, double y, double z,
                        String dimension, boolean kept) {
        public static final Where UNKNOWN = new Where(false, 0, 0, 0, "", false);
    }

    /**
     * Everything a dragon page shows.
     */
    public record Page(UUID uuid, String name, String type, CompoundTag genetics,
                       boolean live, float health, float maxHealth, int bond, float food,
                       float stamina, float sleepDebt, float[] stats, float[] temper,
                       List<Acquaintance> met, List<Acquaintance> kin,
                       Injury injury, Where where) {}

    private final Page page;

    public DragonPageMessage(Page page) {
        this.page = page;
    }

//------------------------------------------------------------------------------Serialize/Deserialize
    public static void encode(DragonPageMessage msg, FriendlyByteBuf buf) {
        Page p = msg.page;
        buf.writeUUID(p.uuid());
        buf.writeUtf(p.name(), 128);
        buf.writeUtf(p.type(), 64);
        // decode replaces a null genetics tag with a new empty CompoundTag, so the rebuilt Page
        // never holds null there.
        buf.writeNbt(p.genetics());
        buf.writeBoolean(p.live());
        buf.writeFloat(p.health());
        buf.writeFloat(p.maxHealth());
        buf.writeVarInt(p.bond());
        buf.writeFloat(p.food());
        buf.writeFloat(p.stamina());
        buf.writeFloat(p.sleepDebt());
        floats(buf, p.stats());
        floats(buf, p.temper());
        acquaintances(buf, p.met());
        acquaintances(buf, p.kin());

        Injury inj = p.injury();
        buf.writeBoolean(inj.down());
        buf.writeFloat(inj.weaker());
        buf.writeVarInt(inj.broken().size());
        for (String k : inj.broken()) buf.writeUtf(k, 64);
        buf.writeVarInt(inj.mendTicks());

        Where w = p.where();
        // Where is written in full even when known is false, so every page has the same buffer
        // layout.
        buf.writeBoolean(w.known());
        buf.writeDouble(w.x());
        buf.writeDouble(w.y());
        buf.writeDouble(w.z());
        buf.writeUtf(w.dimension(), 128);
        buf.writeBoolean(w.kept());
    }

    public static DragonPageMessage decode(FriendlyByteBuf buf) {
        UUID id = buf.readUUID();
        String name = buf.readUtf(128);
        String type = buf.readUtf(64);
        CompoundTag genetics = buf.readNbt();
        boolean live = buf.readBoolean();
        float health = buf.readFloat();
        float max = buf.readFloat();
        int bond = buf.readVarInt();
        float food = buf.readFloat();
        float stam = buf.readFloat();
        float sleep = buf.readFloat();
        float[] stats = floats(buf);
        float[] temper = floats(buf);
        List<Acquaintance> met = acquaintances(buf);
        List<Acquaintance> kin = acquaintances(buf);

        boolean down = buf.readBoolean();
        float weaker = buf.readFloat();
        // The sent count is clamped to 16 before reading, so a count of 40 reads at most 16 broken
        // keys.
        int nb = Math.min(buf.readVarInt(), 16);
        List<String> broken = new ArrayList<>(nb);
        for (int i = 0; i < nb; i++) broken.add(buf.readUtf(64));
        Injury injury = new Injury(down, weaker, broken, buf.readVarInt());

        // Java evaluates these arguments left to right, matching the encode order known, x, y, z,
        // dimension, kept.
        Where where = new Where(buf.readBoolean(), buf.readDouble(), buf.readDouble(),
                buf.readDouble(), buf.readUtf(128), buf.readBoolean());

        return new DragonPageMessage(new Page(id, name, type,
                genetics == null ? new CompoundTag() : genetics,
                live, health, max, bond, food, stam, sleep, stats, temper, met, kin, injury, where));
    }

    /**
     * Writes the array length as a varint, then each float; an empty array writes only a zero
     * count.
     */
    private static void floats(FriendlyByteBuf buf, float[] values) {
        buf.writeVarInt(values.length);
        for (float v : values) buf.writeFloat(v);
    }

    private static float[] floats(FriendlyByteBuf buf) {
        // Size is the sent length clamped to 16, so stats and temper come back with at most 16
        // values each.
        float[] out = new float[Math.min(buf.readVarInt(), 16)];
        for (int i = 0; i < out.length; i++) out[i] = buf.readFloat();
        return out;
    }

    private static void acquaintances(FriendlyByteBuf buf, List<Acquaintance> list) {
        buf.writeVarInt(list.size());
        for (Acquaintance a : list) {
            buf.writeUUID(a.id());
            buf.writeUtf(a.name(), 128);
            buf.writeUtf(a.relation(), 32);
            buf.writeFloat(a.intensity());
            buf.writeFloat(a.like());
            buf.writeFloat(a.fear());
            buf.writeFloat(a.familiarity());
            buf.writeVarInt(a.secondsAgo());
        }
    }

    private static List<Acquaintance> acquaintances(FriendlyByteBuf buf) {
        // Clamped to 64 entries; each is read field by field in the same order the writing
        // overload uses.
        int n = Math.min(buf.readVarInt(), 64);
        List<Acquaintance> out = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            out.add(new Acquaintance(buf.readUUID(), buf.readUtf(128), buf.readUtf(32),
                    buf.readFloat(), buf.readFloat(), buf.readFloat(), buf.readFloat(),
                    buf.readVarInt()));
        }
        return out;
    }

    public static void handle(DragonPageMessage msg, PacketContext ctx) {
        ctx.enqueueWork(() -> {
            // The page is stored only when running on the client, inside the queued work.
            if (Services.platform().isClient()) ClientDragonPages.put(msg.page);
        });
    }
}

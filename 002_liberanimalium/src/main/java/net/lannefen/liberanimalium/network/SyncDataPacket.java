/*
 * Carries one data channel from server to client as its id plus name-to-text files, each text
 * bounded by MAX_TEXT when written and read. Decoding keeps the sent order, and handle hands the
 * files to DataSync.install on the main thread. size measures a packet by encoding it into a
 * scratch buffer.
 */
package net.lannefen.liberanimalium.network;

import io.netty.buffer.Unpooled;

import java.util.LinkedHashMap;
import java.util.Map;

import net.lannefen.liberanimalium.platform.net.PacketContext;
import net.minecraft.network.FriendlyByteBuf;

/**
 * Server → client: one data channel's files, as {@code ID → raw text}, handed to
 * {@link DataSync} for install on arrival.
 */
public final class SyncDataPacket {

    /** Upper bound on the length of one file's text. */
    private static final int MAX_TEXT = 1 << 21;

    private final String id;
    private final Map<String, String> files;

    public SyncDataPacket(String id, Map<String, String> files) {
        this.id = id;
        this.files = files;
    }

    public static void encode(SyncDataPacket message, FriendlyByteBuf buffer) {
        buffer.writeUtf(message.id);
        buffer.writeVarInt(message.files.size());
        for (Map.Entry<String, String> file : message.files.entrySet()) {
            buffer.writeUtf(file.getKey());
            // The same bound is passed to readUtf below, so any text the encoder accepts also
            // decodes: 1 << 21 is 2097152.
            buffer.writeUtf(file.getValue(), MAX_TEXT);
        }
    }

    public static SyncDataPacket decode(FriendlyByteBuf buffer) {
        String id = buffer.readUtf();
        int size = buffer.readVarInt();

        // A LinkedHashMap so installers see the files in the order they were sent.
        Map<String, String> files = new LinkedHashMap<>();
        for (int i = 0; i < size; i++) {
            String key = buffer.readUtf();
            files.put(key, buffer.readUtf(MAX_TEXT));
        }
        return new SyncDataPacket(id, files);
    }

    public static void handle(SyncDataPacket message, PacketContext context) {
        context.enqueueWork(() -> DataSync.install(message.id, message.files));
    }

    /** Encoded size of the packet in bytes. */
    static int size(SyncDataPacket packet) {
        var buffer = new FriendlyByteBuf(Unpooled.buffer());
        try {
            encode(packet, buffer);
            return buffer.readableBytes();
        } finally {
            // The scratch buffer is released even when encode throws.
            buffer.release();
        }
    }
}

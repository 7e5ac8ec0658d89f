package net.lannefen.bookofdragons.network.message;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.lannefen.bookofdragons.datagen.data.DragonDiscoveryData;
import net.lannefen.bookofdragons.discovery.DiscoveryStore;
import net.lannefen.bookofdragons.entity.data.DragonType;
import net.lannefen.liberanimalium.platform.net.PacketContext;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;

/**
 * <b>Client → server:</b> "set the notebook notes on this subject to these pages."
 *
 * <p>Covers all three note kinds (species / variant / dragon) with one message.
 *
 * <p><b>Threat model:</b> the sender is identified by the connection; one client can only ever write
 * its own discovery data, so a crafted payload can, at worst, write gibberish pages into its own notes.
 * The subject id is bounded on the wire, the page count and page length are capped on decode, and
 * variant notes are only stored for a variant the player has seen.
 */
public class SaveNotesMessage {

    /** What the notebook page behind these pages is keyed by. */
    public enum Subject {
        /** {@code id} = a {@link DragonType} name. */
        SPECIES(64),
        /** {@code id} = a variant id — only accepted for a variant actually seen. */
        VARIANT(256),
        /** {@code id} = a dragon UUID. */
        DRAGON(36);

        /** Bounds the subject id on the wire before the switch below ever looks at it. */
        private final int maxId;
        /**
         * DRAGON's 36 is exactly the length of a UUID's hyphenated string form.
         */
        Subject(int maxId) { this.maxId = maxId; }
    }

    private final Subject subject;
    private final String id;
    private final List<String> pages;

    /**
     * Private, so only the factories below pair a subject with an id of the matching kind.
     */
    private SaveNotesMessage(Subject subject, String id, List<String> pages) {
        this.subject = subject;
        this.id = id;
        this.pages = pages;
    }

    public static SaveNotesMessage species(DragonType type, List<String> pages) {
        return new SaveNotesMessage(Subject.SPECIES, type.name(), pages);
    }

    public static SaveNotesMessage variant(String variantId, List<String> pages) {
        return new SaveNotesMessage(Subject.VARIANT, variantId, pages);
    }

    public static SaveNotesMessage dragon(UUID dragon, List<String> pages) {
        return new SaveNotesMessage(Subject.DRAGON, dragon.toString(), pages);
    }

    public static void encode(SaveNotesMessage msg, FriendlyByteBuf buf) {
        buf.writeEnum(msg.subject);
        // The subject goes first because decode needs it to pick the id bound.
        buf.writeUtf(msg.id, msg.subject.maxId);
        // cleanNotes caps what a well-behaved client sends.
        List<String> out = DragonDiscoveryData.cleanNotes(msg.pages);
        buf.writeVarInt(out.size());
        // 1024 must match the per-page bound in decode, or a page the client accepted fails to
        // decode on the server.
        for (String page : out) buf.writeUtf(page, DragonDiscoveryData.MAX_NOTE_CHARS);
    }

    public static SaveNotesMessage decode(FriendlyByteBuf buf) {
        Subject subject = buf.readEnum(Subject.class);
        String id = buf.readUtf(subject.maxId);
        // Bound the loop so a hostile count can't run it long.
        int size = Math.min(buf.readVarInt(), DragonDiscoveryData.MAX_NOTE_PAGES);
        List<String> pages = new ArrayList<>(size);
        for (int i = 0; i < size; i++) pages.add(buf.readUtf(DragonDiscoveryData.MAX_NOTE_CHARS));
        return new SaveNotesMessage(subject, id, pages);
    }

    public static void handle(SaveNotesMessage msg, PacketContext ctx) {
        ctx.enqueueWork(() -> {
            ServerPlayer sender = ctx.sender();
            if (sender == null) return;
            switch (msg.subject) {
                case SPECIES -> {
                    DragonType type;
                    try {
                        // valueOf needs the exact enum constant name; an unknown name drops the
                        // whole save silently.
                        type = DragonType.valueOf(msg.id);
                    } catch (IllegalArgumentException forged) {
                        return;
                    }
                    // A player with no discovery store saves nothing.
                    DiscoveryStore.get(sender).ifPresent(data -> data.setNotes(type, msg.pages));
                }
                case VARIANT -> DiscoveryStore.get(sender).ifPresent(data -> {
                    // Notes for an unseen variant are dropped without any reply.
                    if (data.hasSeenVariant(msg.id)) data.setVariantNotes(msg.id, msg.pages);
                });
                case DRAGON -> {
                    UUID dragon;
                    try {
                        // Only the string is parsed; the dragon need not exist or belong to the
                        // sender, since the notes land in the sender's own data.
                        dragon = UUID.fromString(msg.id);
                    } catch (IllegalArgumentException forged) {
                        return;
                    }
                    DiscoveryStore.get(sender).ifPresent(data -> data.setDragonNotes(dragon, msg.pages));
                }
            }
        });
    }
}

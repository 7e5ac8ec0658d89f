package net.lannefen.bookofdragons.network.message;

import java.util.ArrayList;
import java.util.List;

import net.lannefen.liberanimalium.platform.Services;
import net.lannefen.liberanimalium.platform.net.PacketContext;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;

/**
 * <b>Server → client:</b> a short Strip notice shown in chat. The line travels as a tiny translatable
 * tree of plain fields rather than a serialized {@link Component}; the {@link Component} is built later
 * by the client handler.
 *
 * <p>Display-only. Decoding hard-limits the received tree (depth, argument count) before anything
 * touches it.
 */
public class StripLineMessage {

    /** Deepest translatable nesting the wire may carry. */
    private static final int MAX_DEPTH = 4;

    /** Per-node argument cap: a hostile tree can't balloon the client's allocation. */
    private static final int MAX_ARGS = 16;

    /** One node of the translatable tree. {@code key} empty ⇒ a literal {@code words}; otherwise a
     *  translatable with {@code args} (themselves nodes, so item names nest for real). */
    public record Text(String key, String words, List<Text> args) {

        public static Text of(Component line) {
            // The root counts as depth 0, the same start decode uses.
            return of(line, 0);
        }

        /** Walks a component down to translatable nodes; anything else (siblings, other contents, too deep
         *  or too many arguments) degrades to its plain string. */
        private static Text of(Component line, int depth) {
            // Any sibling flattens the whole line, styling included, to its plain string.
            if (depth < MAX_DEPTH && line.getSiblings().isEmpty()
                    && line.getContents() instanceof TranslatableContents tr
                    && tr.getArgs().length <= MAX_ARGS) {
                List<Text> args = new ArrayList<>();
                for (Object a : tr.getArgs()) {
                    args.add(a instanceof Component c
                            ? of(c, depth + 1) : new Text("", String.valueOf(a), List.of()));
                }
                return new Text(tr.getKey(), "", args);
            }
            // Flattening keeps every node within the limits, so anything built here always passes
            // read().
            return new Text("", line.getString(), List.of());
        }

        /** Resolved on the client, where the handler builds it. */
        public Component plain() {
            // An empty key always means literal, so a translatable whose key is empty comes back
            // as its words.
            if (key.isEmpty()) return Component.literal(words);
            Object[] resolved = new Object[args.size()];
            for (int i = 0; i < resolved.length; i++) resolved[i] = args.get(i).plain();
            return Component.translatable(key, resolved);
        }

        private void write(FriendlyByteBuf buf) {
            // Key and words use readUtf's default bound on both sides; changing one side needs the
            // same change on the other.
            buf.writeUtf(key);
            buf.writeUtf(words);
            buf.writeVarInt(args.size());
            for (Text a : args) a.write(buf);
        }

        private static Text read(FriendlyByteBuf buf, int depth) {
            String key = buf.readUtf();
            String words = buf.readUtf();
            int n = buf.readVarInt();
            // The count is checked before anything is allocated for it.
            if (n < 0 || n > MAX_ARGS) {
                throw new IllegalArgumentException("strip line: " + n + " arguments at depth " + depth);
            }
            // Nodes may sit at MAX_DEPTH but carry no arguments there, matching of(), which stops
            // recursing at that depth.
            if (n > 0 && depth >= MAX_DEPTH) {
                throw new IllegalArgumentException("strip line: " + n + " arguments at depth " + depth);
            }
            List<Text> args = new ArrayList<>(n);
            for (int i = 0; i < n; i++) args.add(read(buf, depth + 1));
            return new Text(key, words, args);
        }
    }

    private final Text text;

    public StripLineMessage(Text text) {
        this.text = text;
    }

    public static void encode(StripLineMessage msg, FriendlyByteBuf buf) {
        msg.text.write(buf);
    }

    public static StripLineMessage decode(FriendlyByteBuf buf) {
        // The reading is the validation: read() throws on anything over the limits above.
        return new StripLineMessage(Text.read(buf, 0));
    }

    public static void handle(StripLineMessage msg, PacketContext ctx) {
        ctx.enqueueWork(() -> {
            // Handled only on the client side; anywhere else the line is ignored.
            if (Services.platform().isClient()) {
                ClientPacketHandler.handleStripLine(msg.text);
            }
        });
    }
}

/*
 * Serialises an animation rig with its clips, and a skinned model, into compressed and sealed
 * binary files, and reads them back. Each writer fills one ByteSink per tagged section, joins them
 * into a body, and frame deflates the body and seals it with AES-GCM behind a 24-byte header. body
 * reverses this: it checks the magic, the format version and the stated length before decrypting,
 * then returns the sections by tag. The rig hash is part of the associated data, so readModel
 * needs the rig the model was compiled on; rig files put zero there. Clip key components that are
 * not plain numbers go into an expression pool that the clip records index.
 */
package net.lannefen.liberanimalium.anim.core.model.codec;

import java.io.ByteArrayOutputStream;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;

import net.lannefen.liberanimalium.anim.core.clip.Clip;
import net.lannefen.liberanimalium.anim.core.clip.ClipSource;
import net.lannefen.liberanimalium.anim.core.model.Model;
import net.lannefen.liberanimalium.anim.core.model.Names;
import net.lannefen.liberanimalium.anim.core.model.RigFile;
import net.lannefen.liberanimalium.anim.core.molang.Node;
import net.lannefen.liberanimalium.anim.core.rig.Rig;
import net.lannefen.liberanimalium.anim.core.rig.RigBone;
import net.lannefen.liberanimalium.anim.core.rig.RigHelper;
import net.lannefen.liberanimalium.anim.core.rig.RigSocket;

/**
 * The binary reader and writer for the two compiled artefacts: the rig with its clips, and
 * the model skinned to it. Both are a set of tagged sections, deflated and sealed with
 * AES-GCM behind the same header.
 *
 * The associated data is the header plus the rig hash, so a model opens only on the rig it
 * was compiled on; {@link #readModel} also checks the hash in the model's own header against
 * the rig you pass.
 *
 * The rig's bone parentage is stored, not re-derived.
 */
final class JavaCodec implements ModelCodec {

    /**
     * The one shared instance; the constructor is private and the class keeps no state between
     * calls.
     */
    static final JavaCodec INSTANCE = new JavaCodec();

    private JavaCodec() {}

    /**
     * Also marks a profile with no anchor in the model file; both readers turn it back into -1.
     */
    private static final int NONE = 0xFFFF; // a Rig stores the top bone as -1; the file stores it sentinel

    /**
     * The nonce length in bytes. It is stored in the header, and body reads exactly this many
     * bytes back.
     */
    private static final int NONCE = 12;
    /**
     * GCM appends a tag of this many bits (16 bytes) to the ciphertext, so a sealed body is 16
     * bytes longer than the deflated one.
     */
    private static final int TAG_BITS = 128;
    /**
     * Header length as frame lays it out: magic, version, a zero field, the 12-byte nonce and the
     * plain length. With 4-, 2-, 2-, 12- and 4-byte fields this is 24, and body uses the same
     * bound to split the header from the ciphertext.
     */
    private static final int HEADER = 24;
    /**
     * The largest body this reader will inflate. The length is read off the file before the
     * tag has been checked, so it is bounded before anything is allocated for it.
     */
    private static final int MAX_PLAIN = 1 << 26;
    /**
     * GCM is a stream mode, so no padding is involved and the ciphertext length is the deflated
     * length plus the tag.
     */
    private static final String CIPHER = "AES/GCM/NoPadding";

    /**
     * Seals a body and writes the file around it: the header and the rig hash are the
     * associated data, so a file whose header is altered or whose rig is swapped fails the tag.
     */
    private static byte[] frame(int magic, long seed, long rigHash, ByteSink body) {
        // The nonce is derived from the magic, the seed and the uncompressed bytes, so it is
        // computed before deflation.
        byte[] plain = body.toArray();
        byte[] nonce;
        try {
            nonce = ModelKey.nonce(magic, seed, plain, NONCE);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("the compiled file could not be sealed", e);
        }
        // The header is built on its own because it is used twice: written in front of the
        // ciphertext and fed in as associated data.
        ByteSink head = new ByteSink();
        head.u32(magic);
        // Format version; body refuses anything but 2 with its own message, before any decryption.
        head.u16(2);
        // A zero field that the reader skips. It is still covered by the tag, because the whole
        // header is associated data.
        head.u16(0);
        head.bytes(nonce);
        // The uncompressed length, which lets the reader size its inflate buffer exactly and
        // reject an oversized claim first.
        head.u32(plain.length);
        byte[] header = head.toArray();

        try {
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.ENCRYPT_MODE, ModelKey.cipher(magic), new GCMParameterSpec(TAG_BITS, nonce));
            // Associated data must be supplied before doFinal, so it is passed here, right after
            // init.
            cipher.updateAAD(associated(header, rigHash));
            ByteSink out = new ByteSink();
            out.bytes(header);
            // Deflate first, then encrypt: ciphertext does not compress, so the reverse order
            // would gain nothing.
            out.bytes(cipher.doFinal(deflate(plain)));
            return out.toArray();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("the compiled file could not be sealed", e);
        }
    }

    /**
     * Opens a body, or says why not. Past the magic and the format version every failure
     * answers with the same refusal, including a length read off the file before the tag
     * could be checked.
     */
    private static Map<String, ByteSource> body(byte[] bytes, int magic, long rigHash, String what, String refusal) {
        ByteSource in = new ByteSource(bytes);
        // 40 is the 24-byte header plus the 16-byte tag, the smallest file that can hold any
        // sealed body at all.
        if (bytes.length < 40 || in.u32() != magic) {
            throw new IllegalArgumentException("not a compiled " + what);
        }
        // The version gets its own message and is not folded into the general refusal, so an old
        // export can be told apart from a damaged one.
        int version = in.u16();
        if (version != 2) {
            throw new IllegalArgumentException("a compiled " + what + " of format " + version
                    + "; this engine reads 2: export it again");
        }
        // The zero field is skipped here; if it was altered, the tag check below fails.
        in.u16();
        byte[] nonce = in.bytes(NONCE);
        int plainLength = in.u32();
        // Checked before inflate allocates a buffer of this size. A value read with the top bit
        // set comes out negative and is refused too.
        if (plainLength < 0 || plainLength > MAX_PLAIN) {
            throw new IllegalArgumentException(refusal);
        }
        try {
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.DECRYPT_MODE, ModelKey.cipher(magic), new GCMParameterSpec(TAG_BITS, nonce));
            // The associated data is rebuilt from the file's own first 24 bytes plus the hash the
            // caller passes: 0 for rigs, the rig's hash for models. A different rig therefore
            // fails the tag.
            cipher.updateAAD(associated(Arrays.copyOf(bytes, HEADER), rigHash));
            // doFinal checks the tag before it returns any plaintext; a mismatch throws a
            // GeneralSecurityException (AEADBadTagException).
            byte[] packed = cipher.doFinal(bytes, HEADER, bytes.length - HEADER);
            return new ByteSource(inflate(packed, plainLength)).sections();
        } catch (GeneralSecurityException | DataFormatException | RuntimeException e) {
            throw new IllegalArgumentException(refusal);
        }
    }

    /**
     * Associated data is the raw header bytes followed by the 8-byte rig hash, in that order on
     * both sides.
     */
    private static byte[] associated(byte[] header, long rigHash) {
        ByteSink out = new ByteSink();
        out.bytes(header);
        out.u64(rigHash);
        return out.toArray();
    }

    /**
     * Uses the strongest compression level and drains the deflater in 8 KB chunks until it reports
     * finished. The starting buffer of half the input plus 64 bytes is only a size hint.
     */
    private static byte[] deflate(byte[] plain) {
        Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
        deflater.setInput(plain);
        deflater.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream(plain.length / 2 + 64);
        byte[] chunk = new byte[8192];
        while (!deflater.finished()) {
            out.write(chunk, 0, deflater.deflate(chunk));
        }
        // end frees the deflater's native memory; without it that memory stays held until the
        // object is collected.
        deflater.end();
        return out.toByteArray();
    }

    /**
     * Inflates to exactly plainLength bytes and throws if the stream holds more or less than that.
     */
    private static byte[] inflate(byte[] packed, int plainLength) throws DataFormatException {
        Inflater inflater = new Inflater();
        try {
            inflater.setInput(packed);
            byte[] plain = new byte[plainLength];
            int read = 0;
            while (read < plainLength) {
                int produced = inflater.inflate(plain, read, plainLength - read);
                // A zero result on its own does not end the loop. It ends only once the inflater
                // is finished, starved of input or waiting for a dictionary, none of which more
                // calls would change.
                if (produced == 0) {
                    if (inflater.finished() || inflater.needsInput() || inflater.needsDictionary()) break;
                }
                read += produced;
            }
            // Both checks are needed: a short stream leaves read below plainLength, and a stream
            // with data left after plainLength bytes leaves finished false.
            if (read != plainLength || !inflater.finished()) {
                throw new DataFormatException("the body is not its length");
            }
            return plain;
        } finally {
            // Runs on every path, including the thrown one, so the inflater's native memory is
            // always released.
            inflater.end();
        }
    }

    /**
     * A missing section becomes an IllegalArgumentException; inside body's callers this happens
     * after decryption, so only a well-sealed file can reach it.
     */
    private static ByteSource section(Map<String, ByteSource> sections, String id) {
        ByteSource s = sections.get(id);
        if (s == null) throw new IllegalArgumentException("no " + id + " section");
        return s;
    }

    // ===== the rig file ==================================================================

    @Override
    public byte[] writeRig(Rig rig, List<ClipSource> clips, long seed) {
        // Names are written as a count followed by one text entry per bone, in rig order; the bone
        // index is the position in this list.
        ByteSink names = new ByteSink();
        names.varint(rig.size());
        for (RigBone bone : rig.bones()) names.text(bone.name());

        ByteSink bones = new ByteSink();
        // The BONE count repeats the NAME count; readRig refuses the file if the two differ.
        bones.u16(rig.size());
        for (RigBone bone : rig.bones()) {
            bones.u16(bone.parent() < 0 ? NONE : bone.parent());
            bones.f32(bone.pivotX()); bones.f32(bone.pivotY()); bones.f32(bone.pivotZ());
            bones.f32(bone.restX()); bones.f32(bone.restY()); bones.f32(bone.restZ());
            bones.u8(bone.helper() ? 1 : 0);
            // Each bone carries its name hash, and readRig recomputes it from NAME to catch a
            // mismatch between the two sections.
            bones.u64(Names.hash(bone.name()));
        }

        ByteSink helpers = new ByteSink();
        helpers.u16(rig.helpers().size());
        for (RigHelper helper : rig.helpers()) {
            helpers.u16(helper.bone()); helpers.u8(helper.kind()); helpers.f32(helper.factor());
        }

        ByteSink sockets = new ByteSink();
        sockets.u16(rig.sockets().size());
        for (RigSocket socket : rig.sockets()) {
            sockets.text(socket.name());
            sockets.u64(socket.hash());
            sockets.u16(socket.bone());
            sockets.f32(socket.positionX()); sockets.f32(socket.positionY()); sockets.f32(socket.positionZ());
            sockets.f32(socket.rotationX()); sockets.f32(socket.rotationY()); sockets.f32(socket.rotationZ()); sockets.f32(socket.rotationW());
        }

        ByteSink hash = new ByteSink();
        // The skeleton hash covers the serialized NAME, BONE, HELP and SOCK bytes in that order,
        // so changing any field or the order changes it.
        hash.u64(skeletonHash(names, bones, helpers, sockets));

        // the clips
        List<Node> pool = new ArrayList<>();
        ByteSink clipSink = new ByteSink();
        clipSink.varint(clips.size());
        for (ClipSource clip : clips) {
            clipSink.text(clip.name());
            clipSink.f64(clip.length());
            clipSink.u8(clip.loop().ordinal());
            clipSink.varint(clip.sounds().size());
            for (Clip.Sound sound : clip.sounds()) { clipSink.f64(sound.tick()); clipSink.text(sound.effect()); }
            clipSink.varint(clip.tracks().size());
            for (ClipSource.TrackSource track : clip.tracks()) {
                // A track names its bone; the file stores the bone's index as a u16, and readRig
                // maps it back through the NAME array.
                int bone = rig.indexOf(track.bone());
                if (bone < 0) throw new IllegalArgumentException("a track on " + track.bone() + ", not a bone of the rig");
                clipSink.u16(bone);
                keys(clipSink, track.rotation(), pool);
                keys(clipSink, track.position(), pool);
                keys(clipSink, track.scale(), pool);
            }
        }

        // Written only after every clip has been walked, so the pool is complete. Readers find
        // sections by tag, so their position in the body does not matter.
        ByteSink expressions = new ByteSink();
        expressions.varint(pool.size());
        for (Node node : pool) node(expressions, node);

        ByteSink body = new ByteSink();
        body.section("NAME", names);
        body.section("BONE", bones);
        body.section("HELP", helpers);
        body.section("SOCK", sockets);
        body.section("HASH", hash);
        body.section("EXPR", expressions);
        body.section("CLIP", clipSink);
        // Rig files use 0 as the rig hash in the associated data; readRig passes the same 0.
        return frame(1195987526, seed, 0L, body);
    }

    /** The hash of the skeleton sections: FNV-1a, offset `0xcbf2_9ce4_8422_2325`, prime `0x0100_0000_01b3`. */
    private static long skeletonHash(ByteSink... parts) {
        // Each byte of the parts, taken in argument order, is XORed into h and then h is
        // multiplied by the prime, wrapping modulo 2^64. For example, a first byte of 0 leaves h
        // unchanged before the first multiply.
        long h = 0xCBF2_9CE4_8422_2325L;
        for (ByteSink part : parts) {
            for (byte b : part.toArray()) {
                h ^= (b & 0xFF);
                h *= 0x0100_0000_01B3L;
            }
        }
        return h;
    }

    private static void keys(ByteSink out, List<ClipSource.Key> keys, List<Node> pool) {
        // A key list is a count, then per key: time, three component slots, an optional easing and
        // the easing arguments.
        out.varint(keys.size());
        for (ClipSource.Key key : keys) {
            out.f64(key.time());
            value(out, key.x(), pool);
            value(out, key.y(), pool);
            value(out, key.z(), pool);
            // Easing is optional: a flag byte of 0 means null and no text follows; 1 means a text
            // follows.
            if (key.easing() == null) {
                out.u8(0);
            } else {
                out.u8(1);
                out.text(key.easing());
            }
            out.varint(key.args().length);
            for (double a : key.args()) out.f64(a);
        }
    }

    /**
     * Writes one component slot — a number, or an index into the file's expression pool.
     * The pool is stored without dedup, one slot per written reference; equal expressions
     * are not merged.
     */
    private static void value(ByteSink out, Node node, List<Node> pool) {
        // Plain numbers are written inline as 0 plus a double, and any other node as 1 plus a pool
        // index. The index is the pool size before adding, so the third expression written gets
        // index 2.
        if (node instanceof Node.Num n) {
            out.u8(0);
            out.f64(n.value());
        } else {
            out.u8(1);
            out.varint(pool.size());
            pool.add(node);
        }
    }

    /** Writes one expression node: kind byte 0-7, then kind-specific fields. */
    private static void node(ByteSink out, Node node) {
        // The tree is written depth first, parent before children. The node reader below rebuilds
        // it in the same order, so no lengths or offsets are stored.
        if (node instanceof Node.Num n) {
            out.u8(0);
            out.f64(n.value());
        } else if (node instanceof Node.Name n) {
            out.u8(1);
            out.text(n.name());
        } else if (node instanceof Node.Unary n) {
            out.u8(2);
            out.u8(n.op());
            node(out, n.operand());
        } else if (node instanceof Node.Binary n) {
            out.u8(3);
            out.u8(n.op());
            node(out, n.left());
            node(out, n.right());
        } else if (node instanceof Node.Ternary n) {
            out.u8(4);
            node(out, n.condition());
            node(out, n.yes());
            node(out, n.no());
        } else if (node instanceof Node.Call n) {
            out.u8(5);
            out.text(n.name());
            out.varint(n.args().length);
            for (Node a : n.args()) node(out, a);
        } else if (node instanceof Node.Assign n) {
            out.u8(6);
            out.text(n.name());
            node(out, n.value());
        } else {
            // A node matching none of the six kinds above is cast to Block; there is no separate
            // check for it.
            Node.Block n = (Node.Block) node;
            out.u8(7);
            out.varint(n.statements().length);
            for (int i = 0; i < n.statements().length; i++) {
                // Each statement is preceded by its return flag, and the statements and flags
                // arrays are walked by the same index.
                out.u8(n.returns()[i] ? 1 : 0);
                node(out, n.statements()[i]);
            }
        }
    }

    private static Node node(ByteSource in) {
        int kind = in.u8();
        // The reader relies on Java evaluating constructor arguments left to right, so in case 3
        // left is read before right, and case 4 reads the condition into a local before yes and
        // no.
        return switch (kind) {
            case 0 -> new Node.Num(in.f64());
            case 1 -> new Node.Name(in.text());
            case 2 -> new Node.Unary(in.u8(), node(in));
            case 3 -> { int op = in.u8(); yield new Node.Binary(op, node(in), node(in)); }
            case 4 -> { Node c = node(in); yield new Node.Ternary(c, node(in), node(in)); }
            case 5 -> {
                String name = in.text();
                Node[] args = new Node[in.varint()];
                for (int i = 0; i < args.length; i++) args[i] = node(in);
                yield new Node.Call(name, args);
            }
            case 6 -> { String name = in.text(); yield new Node.Assign(name, node(in)); }
            case 7 -> {
                int n = in.varint();
                Node[] statements = new Node[n];
                boolean[] returns = new boolean[n];
                for (int i = 0; i < n; i++) {
                    returns[i] = in.u8() != 0;
                    statements[i] = node(in);
                }
                yield new Node.Block(statements, returns);
            }
            // An unknown kind byte throws; when reached through readRig after body has succeeded,
            // the caller sees this message and not the general refusal.
            default -> throw new IllegalArgumentException("an expression of kind " + kind);
        };
    }

    @Override
    public RigFile.Compiled readRig(byte[] bytes) {
        // Decrypts with a rig hash of 0, the value writeRig sealed with.
        Map<String, ByteSource> sections =
                body(bytes, 1195987526, 0L, "rig", "the rig does not open");

        ByteSource names = section(sections, "NAME");
        String[] name = new String[names.varint()];
        for (int i = 0; i < name.length; i++) name[i] = names.text();

        ByteSource boneIn = section(sections, "BONE");
        int count = boneIn.u16();
        // Names and bones are paired by index, so a count mismatch is refused before any bone is
        // built.
        if (count != name.length) throw new IllegalArgumentException("the rig's names do not match its bones");
        int[] parent = new int[count];
        float[][] values = new float[count][6];
        boolean[] handle = new boolean[count];
        List<List<Integer>> children = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            int p = boneIn.u16();
            // The sentinel goes back to -1, the top-bone value a Rig uses.
            parent[i] = (p == NONE) ? -1 : p;
            for (int k = 0; k < 6; k++) values[i][k] = boneIn.f32();
            handle[i] = (boneIn.u8() & 1) != 0;
            // Recomputes the name hash and compares it with the stored one, binding each bone
            // record to its NAME entry.
            if (boneIn.u64() != Names.hash(name[i])) {
                throw new IllegalArgumentException("the rig is damaged");
            }
            children.add(new ArrayList<>());
            // A parent's child list exists only once that parent's index has been reached in this
            // loop, so each parent must come before its children in the file.
            if (parent[i] >= 0) children.get(parent[i]).add(i);
        }
        List<RigBone> bones = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            int[] kids = children.get(i).stream().mapToInt(Integer::intValue).toArray();
            float[] v = values[i];
            bones.add(new RigBone(i, name[i], parent[i], v[0], v[1], v[2], v[3], v[4], v[5], List.of(), kids, handle[i]));
        }

        ByteSource helperIn = section(sections, "HELP");
        List<RigHelper> helpers = new ArrayList<>();
        // n is read once as the loop starts; each helper is a bone index, a kind and a factor, in
        // the order writeRig wrote them.
        for (int n = helperIn.u16(), i = 0; i < n; i++) {
            int bone = helperIn.u16();
            int kind = helperIn.u8();
            helpers.add(new RigHelper(bone, kind, helperIn.f32()));
        }

        ByteSource socketIn = section(sections, "SOCK");
        List<RigSocket> sockets = new ArrayList<>();
        // Socket fields are read in written order: name, stored hash, bone, three position floats,
        // then four rotation floats.
        for (int n = socketIn.u16(), i = 0; i < n; i++) {
            String socketName = socketIn.text();
            long socketHash = socketIn.u64();
            int bone = socketIn.u16();
            sockets.add(new RigSocket(socketName, socketHash, bone,
                    socketIn.f32(), socketIn.f32(), socketIn.f32(),
                    socketIn.f32(), socketIn.f32(), socketIn.f32(), socketIn.f32()));
        }

        // The stored skeleton hash is taken as is and handed to the Rig; it is what readModel
        // later compares against.
        long hash = section(sections, "HASH").u64();

        ByteSource exprIn = section(sections, "EXPR");
        Node[] pool = new Node[exprIn.varint()];
        // The pool is decoded before the clips because clip key slots index into it.
        for (int i = 0; i < pool.length; i++) pool[i] = node(exprIn);

        ByteSource clipIn = section(sections, "CLIP");
        List<ClipSource> clips = new ArrayList<>();
        Clip.Loop[] loops = Clip.Loop.values();
        int clipCount = clipIn.varint();
        for (int c = 0; c < clipCount; c++) {
            String clipName = clipIn.text();
            double length = clipIn.f64();
            // The loop mode is stored as the enum's ordinal and read back through values(), so
            // reordering Clip.Loop changes what old files mean.
            Clip.Loop loop = loops[clipIn.u8()];
            List<Clip.Sound> sounds = new ArrayList<>();
            int soundCount = clipIn.varint();
            for (int s = 0; s < soundCount; s++) sounds.add(new Clip.Sound(clipIn.f64(), clipIn.text()));
            List<ClipSource.TrackSource> tracks = new ArrayList<>();
            int trackCount = clipIn.varint();
            for (int t = 0; t < trackCount; t++) {
                // Turns the stored bone index back into the bone's name, the form ClipSource
                // tracks hold.
                String bone = name[clipIn.u16()];
                List<ClipSource.Key> rotation = keys(clipIn, pool);
                List<ClipSource.Key> position = keys(clipIn, pool);
                List<ClipSource.Key> scale = keys(clipIn, pool);
                tracks.add(new ClipSource.TrackSource(bone, rotation, position, scale));
            }
            // Tracks and sounds are copied into unmodifiable lists before the clip is built.
            clips.add(new ClipSource(clipName, length, loop, List.copyOf(tracks), List.copyOf(sounds)));
        }

        // The Rig gets the bones, helpers, sockets and the stored hash; the other arguments are
        // fixed values, because the file holds nothing else for them.
        Rig rig = Rig.of("", 0, 0, bones, List.of(), helpers, sockets, hash);
        return new RigFile.Compiled(rig, List.copyOf(clips));
    }

    private static List<ClipSource.Key> keys(ByteSource in, Node[] pool) {
        // Mirrors the writing keys method field for field, and returns an unmodifiable list.
        int keyCount = in.varint();
        List<ClipSource.Key> keys = new ArrayList<>(keyCount);
        for (int i = 0; i < keyCount; i++) {
            double time = in.f64();
            Node x = value(in, pool), y = value(in, pool), z = value(in, pool);
            String easing = in.u8() == 0 ? null : in.text();
            double[] args = new double[in.varint()];
            for (int a = 0; a < args.length; a++) args[a] = in.f64();
            keys.add(new ClipSource.Key(time, x, y, z, easing, args));
        }
        return List.copyOf(keys);
    }

    /** Reads one component slot: a number, or an index into the file's expression pool. */
    private static Node value(ByteSource in, Node[] pool) {
        // A reference is resolved to the decoded pool entry. Because the writer gives every
        // reference its own slot, no two keys share an entry.
        return in.u8() == 0 ? new Node.Num(in.f64()) : pool[in.varint()];
    }

    // ===== the model file ================================================================

    @Override
    public byte[] writeModel(ModelTables t, long seed) {
        // HEAD starts with the rig hash, which readModel checks against the rig it is given, then
        // the mark, the seed, the bone count, the texture size, six bounds floats and the id.
        ByteSink head = new ByteSink();
        head.u64(t.rigHash());
        head.u32(t.mark());
        head.u64(seed);
        head.u16(t.bones());
        head.u16(t.textureWidth()); head.u16(t.textureHeight());
        for (int i = 0; i < 6; i++) head.f32(t.bounds()[i]);
        head.text(t.id());

        ByteSink materials = new ByteSink();
        // Material count is a single byte, so at most 255 materials can be recorded; each is three
        // bytes.
        materials.u8(t.materials().length);
        for (Model.Material m : t.materials()) {
            materials.u8(m.kind()); materials.u8(m.textureSlot()); materials.u8(m.tintSlot());
        }

        ByteSink extents = new ByteSink();
        // The reader allocates nine floats per bone from this count, so extents is expected to
        // hold exactly bones × 9 values.
        extents.u16(t.bones());
        for (float f : t.extents()) extents.f32(f);

        // corners: a zigzag delta off the previous corner, per component, one running total
        // across the whole section
        ByteSink corners = new ByteSink();
        int cornerCount = t.cornerFollow().length;
        corners.varint(cornerCount);
        // Running totals for the deltas. Offsets x = 10 then 12 are written as 10 and 2; y = 5
        // then 3 as 5 and -2. Zigzag keeps small negative values short.
        int px = 0, py = 0, pz = 0;
        for (int i = 0; i < cornerCount; i++) {
            // The index of the joint this corner follows; readModel uses it to pick the corner's
            // pivot.
            corners.u16(t.cornerFollow()[i]);
            int x = t.cornerOffset()[i * 3], y = t.cornerOffset()[i * 3 + 1], z = t.cornerOffset()[i * 3 + 2];
            corners.zigzag(x - px);
            corners.zigzag(y - py);
            corners.zigzag(z - pz);
            px = x; py = y; pz = z;
        }

        ByteSink cubes = new ByteSink();
        int cubeCount = t.range().length;
        cubes.varint(cubeCount);
        int lastU = 0, lastV = 0;    // the UV deltas run across the whole section
        for (int c = 0; c < cubeCount; c++) {
            // Eight corner indices per cube, into the CORN section.
            for (int k = 0; k < 8; k++) cubes.varint(t.cubeCorner()[c * 8 + k]);
            cubes.u8(t.cubeFlags()[c]);
            cubes.u8(t.faceMask()[c]);
            cubes.u8(t.material()[c]);
            cubes.u8(t.range()[c]);
            cubes.u8(t.subdivision()[c]);
            // Bits 0 to 5 select the faces present. Only those faces store UVs and a normal: a
            // mask of 0b000101 writes faces 0 and 2 and skips the rest.
            int mask = t.faceMask()[c] & 0xFF;
            for (int f = 0; f < 6; f++) {
                if ((mask & 1 << f) == 0) continue;
                for (int k = 0; k < 4; k++) {
                    // UVs hold 48 ints per cube: 6 faces × 4 corners × (u, v). For example, cube
                    // 1, face 2, corner 3 starts at (6 + 2) × 8 + 6 = 70.
                    int u = t.cubeUv()[(c * 6 + f) * 8 + k * 2];
                    int v = t.cubeUv()[(c * 6 + f) * 8 + k * 2 + 1];
                    cubes.zigzag(u - lastU);
                    cubes.zigzag(v - lastV);
                    lastU = u; lastV = v;
                }
                // Three 16-bit components per present face; readModel reads them back as signed
                // values over 32767.
                for (int a = 0; a < 3; a++) cubes.u16(t.cubeNormal()[(c * 6 + f) * 3 + a]);
            }
        }

        ByteSink profiles = new ByteSink();
        profiles.varint(t.profiles().length);
        for (Model.Profile p : t.profiles()) {
            profiles.varint(p.cube());
            // No anchor is written as the sentinel and read back as -1.
            profiles.u16(p.anchor() < 0 ? NONE : p.anchor());
            profiles.f32(p.dorsalX()); profiles.f32(p.dorsalY()); profiles.f32(p.dorsalZ());
            profiles.u8(p.creasePeak());
            profiles.f32(p.uStart()); profiles.f32(p.uEnd());
            // Three booleans packed into one byte: bit 0 pinU0, bit 1 pinU1, bit 2 edgeExtension.
            profiles.u8((p.pinU0() ? 1 : 0) | (p.pinU1() ? 2 : 0) | (p.edgeExtension() ? 4 : 0));
            profiles.f32(p.peakScale());
            // Optional fold reference: a 0 flag, or a 1 flag followed by three u16 values.
            if (p.foldRef() == null) {
                profiles.u8(0);
            } else {
                profiles.u8(1);
                for (int k = 0; k < 3; k++) profiles.u16(p.foldRef()[k]);
            }
            profiles.f32(p.restRatio());
            profiles.u32(p.phase());
        }

        ByteSink body = new ByteSink();
        body.section("HEAD", head);
        body.section("MATL", materials);
        body.section("EXTN", extents);
        body.section("CORN", corners);
        body.section("CUBE", cubes);
        body.section("PROF", profiles);
        // The model is sealed with its rig hash in the associated data, so it can only be opened
        // by supplying the same hash.
        return frame(1279544646, seed, t.rigHash(), body);
    }

    @Override
    public Model readModel(byte[] bytes, Rig rig) {
        // Passes the given rig's hash as associated data, so a file compiled on another rig fails
        // the tag and gets the refusal message.
        Map<String, ByteSource> sections =
                body(bytes, 1279544646, rig.hash(), "model", "the model does not open on this rig");
        ByteSource head = section(sections, "HEAD");
        long rigHash = head.u64();
        // Checks the hash stored inside HEAD too, beyond the associated data.
        if (rigHash != rig.hash()) {
            throw new IllegalArgumentException("the model does not open on this rig");
        }
        int mark = head.u32();
        long seed = head.u64();
        int boneCount = head.u16();
        // Bone count must equal the rig's size, since extents and corner joints are indexed by
        // bone.
        if (boneCount != rig.size()) {
            throw new IllegalArgumentException("the model was compiled on another skeleton");
        }
        int width = head.u16(), height = head.u16();
        float[] bounds = new float[6];
        for (int i = 0; i < 6; i++) bounds[i] = head.f32();
        String id = head.text();

        ByteSource materialIn = section(sections, "MATL");
        Model.Material[] materials = new Model.Material[materialIn.u8()];
        for (int i = 0; i < materials.length; i++) {
            materials[i] = new Model.Material(materialIn.u8(), materialIn.u8(), materialIn.u8());
        }

        ByteSource extentIn = section(sections, "EXTN");
        // Nine floats per bone, the count taken from the section's own u16.
        float[] extents = new float[extentIn.u16() * 9];
        for (int i = 0; i < extents.length; i++) extents[i] = extentIn.f32();

        // the resting pivots are read off the rig itself, so a model needs no table of its own
        float[] pivots = ModelTables.followPivots(rig);

        ByteSource cornerIn = section(sections, "CORN");
        int cornerCount = cornerIn.varint();
        int[] follow = new int[cornerCount];
        float[] points = new float[cornerCount * 3];
        int px = 0, py = 0, pz = 0;
        for (int i = 0; i < cornerCount; i++) {
            int f = cornerIn.u16();
            // Each corner's joint must have all three pivot components in the rig's pivot table,
            // checked before the array is indexed.
            if (f * 3 + 2 >= pivots.length) {
                throw new IllegalArgumentException("a corner follows a joint the rig lacks");
            }
            follow[i] = f;
            // Deltas are added to running totals that carry across all corners, mirroring
            // writeModel.
            px += cornerIn.zigzag();
            py += cornerIn.zigzag();
            pz += cornerIn.zigzag();
            // The stored offset is combined with the pivot of the followed joint on each axis to
            // give the corner point.
            points[i * 3] = ModelTables.corner(pivots[f * 3], px);
            points[i * 3 + 1] = ModelTables.corner(pivots[f * 3 + 1], py);
            points[i * 3 + 2] = ModelTables.corner(pivots[f * 3 + 2], pz);
        }

        ByteSource cubeIn = section(sections, "CUBE");
        int cubes = cubeIn.varint();
        int[] cubeCorner = new int[cubes * 8];
        byte[] flags = new byte[cubes], mask = new byte[cubes], material = new byte[cubes], range = new byte[cubes], subdivision = new byte[cubes];
        float[] uv = new float[cubes * 48];
        float[] normal = new float[cubes * 18];
        int lastU = 0, lastV = 0;
        for (int c = 0; c < cubes; c++) {
            for (int k = 0; k < 8; k++) {
                int corner = cubeIn.varint();
                // A cube's corner index must name a corner already read from CORN.
                if (corner >= cornerCount) {
                    throw new IllegalArgumentException("a cube names a corner the model lacks");
                }
                cubeCorner[c * 8 + k] = corner;
            }
            flags[c] = (byte) cubeIn.u8();
            mask[c] = (byte) cubeIn.u8();
            material[c] = (byte) cubeIn.u8();
            range[c] = (byte) cubeIn.u8();
            subdivision[c] = (byte) cubeIn.u8();
            int f = mask[c] & 0xFF;
            for (int face = 0; face < 6; face++) {
                if ((f & 1 << face) == 0) continue;
                for (int k = 0; k < 4; k++) {
                    // The UV totals run across every cube and face in the section, exactly as
                    // writeModel accumulated them.
                    lastU += cubeIn.zigzag();
                    lastV += cubeIn.zigzag();
                    // Fixed point with 16 fractional bits: a total of 65536 becomes 1.0 and 32768
                    // becomes 0.5.
                    uv[(c * 6 + face) * 8 + k * 2] = lastU / 65536f;
                    uv[(c * 6 + face) * 8 + k * 2 + 1] = lastV / 65536f;
                }
                for (int a = 0; a < 3; a++) {
                    // The short cast reads the u16 as signed, so 32767 gives 1.0 and 0x8001 gives
                    // -1.0.
                    normal[(c * 6 + face) * 3 + a] = (short) cubeIn.u16() / 32767f;
                }
            }
        }

        ByteSource profileIn = section(sections, "PROF");
        Model.Profile[] profiles = new Model.Profile[profileIn.varint()];
        for (int i = 0; i < profiles.length; i++) {
            // Fields are read in the order writeModel wrote them; anchor and the pin byte are
            // decoded when the Profile is built.
            int cube = profileIn.varint(), anchor = profileIn.u16();
            float dx = profileIn.f32(), dy = profileIn.f32(), dz = profileIn.f32();
            int peak = profileIn.u8();
            float uStart = profileIn.f32(), uEnd = profileIn.f32();
            int pins = profileIn.u8();
            float peakScale = profileIn.f32();
            int[] foldRef = null;
            if (profileIn.u8() != 0) foldRef = new int[] { profileIn.u16(), profileIn.u16(), profileIn.u16() };
            float restRatio = profileIn.f32();
            int phase = profileIn.u32();
            // The anchor sentinel returns to -1, and the pin byte is unpacked: bit 0 pinU0, bit 1
            // pinU1, bit 2 edgeExtension.
            profiles[i] = new Model.Profile(cube, anchor == NONE ? -1 : anchor,
                    dx, dy, dz, peak, uStart, uEnd, (pins & 1) != 0, (pins & 2) != 0,
                    peakScale, foldRef, restRatio, (pins & 4) != 0, phase);
        }

        // The Model is built from the decoded tables; points already include the rig's pivots, and
        // uv and normal are already in float form.
        return new Model(id, rigHash, mark, seed, boneCount, width, height, bounds,
                extents, follow, points, cubeCorner, flags, mask, uv, normal,
                material, range, subdivision, profiles, materials);
    }
}

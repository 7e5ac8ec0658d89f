package net.lannefen.liberanimalium.anim.core.rig;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An immutable skeleton: bones (each parent before its children), helper bones, named sockets,
 * the texture size its cubes were unwrapped for, and the problems met while reading it.
 *
 * <p>Follow ordinals run over the bones, then the helpers ({@code size() + h}); socket reference
 * ordinals come after those ({@link #socketRef}). A hash of 0 marks a rig that was not compiled.
 * Equality is identity, so a rig can key weak caches.
 */
public final class Rig {

    private final String identifier;
    private final int textureWidth;
    private final int textureHeight;
    private final List<RigBone> bones;
    private final List<String> problems;
    private final List<RigHelper> helpers;
    private final List<RigSocket> sockets;
    private final long hash;
    private final Map<String, Integer> byName = new HashMap<>();
    private final Map<String, Integer> socketByName = new HashMap<>();

    private Rig(String identifier, int textureWidth, int textureHeight, List<RigBone> bones,
                List<String> problems, List<RigHelper> helpers, List<RigSocket> sockets, long hash) {
        this.identifier = identifier;
        this.textureWidth = textureWidth;
        this.textureHeight = textureHeight;
        this.bones = List.copyOf(bones);
        this.problems = List.copyOf(problems);
        this.helpers = List.copyOf(helpers);
        this.sockets = List.copyOf(sockets);
        this.hash = hash;
        for (int i = 0; i < this.bones.size(); i++) {
            RigBone b = this.bones.get(i);
            if (b.index() != i) throw new IllegalArgumentException("bone " + b.name() + " sits at " + i + ", not " + b.index());
            // The first bone of a name wins.
            byName.putIfAbsent(b.name(), i);
        }
        for (int s = 0; s < this.sockets.size(); s++) socketByName.putIfAbsent(this.sockets.get(s).name(), s);
    }

    public static Rig of(String identifier, int textureWidth, int textureHeight, List<RigBone> bones,
                         List<String> problems, List<RigHelper> helpers, List<RigSocket> sockets, long hash) {
        return new Rig(identifier, textureWidth, textureHeight, bones, problems, helpers, sockets, hash);
    }

    public String identifier() {
        return identifier;
    }

    public int textureWidth() {
        return textureWidth;
    }

    public int textureHeight() {
        return textureHeight;
    }

    public List<RigBone> bones() {
        return bones;
    }

    /** What was wrong with the source, for a reader to report; empty for a clean rig. */
    public List<String> problems() {
        return problems;
    }

    public List<RigHelper> helpers() {
        return helpers;
    }

    public List<RigSocket> sockets() {
        return sockets;
    }

    /** The compiled skeleton hash; 0 for a rig read straight from source. */
    public long hash() {
        return hash;
    }

    /** The number of bones. */
    public int size() {
        return bones.size();
    }

    public RigBone bone(int index) {
        return bones.get(index);
    }

    /** The bone of this name, or null. */
    public RigBone bone(String name) {
        int i = indexOf(name);
        return i < 0 ? null : bones.get(i);
    }

    /** The index of the bone of this name, or -1. */
    public int indexOf(String name) {
        Integer i = name == null ? null : byName.get(name);
        return i == null ? -1 : i;
    }

    /** The index of the socket of this name, or -1. */
    public int socketIndex(String name) {
        Integer i = name == null ? null : socketByName.get(name);
        return i == null ? -1 : i;
    }

    /** The reference ordinal of socket {@code socket}: past the bones and the helpers. */
    public int socketRef(int socket) {
        return bones.size() + helpers.size() + socket;
    }

    /** The socket a reference ordinal names, or null when it names a bone. */
    public RigSocket socketOf(int ref) {
        int s = ref - bones.size() - helpers.size();
        return s >= 0 && s < sockets.size() ? sockets.get(s) : null;
    }

    @Override
    public String toString() {
        return "Rig[" + identifier + ", " + bones.size() + " bones]";
    }
}

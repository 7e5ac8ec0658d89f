package net.lannefen.liberanimalium.anim.core.rig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A rig instantiated into bones the rig algorithm drives. It owns the bone tree, the current pose, and the per-part hide flags.
 *
 * <p>One rig backs many skeletons. Each skeleton builds a {@link Bone} per {@link RigBone} and its own {@link Pose}.
 */
public final class Skeleton {

    private final Rig rig;
    private final Pose pose;
    private final Bone[] bones;
    private final List<Bone> roots;
    /** Bones by name. Immutable, built once. */
    private final Map<String, Bone> byName;

    public Skeleton(Rig rig) {
        this.rig = rig;
        this.pose = new Pose(rig);
        // Indexed by rig index, so each RigBone's index must lie in [0, rig.size()).
        this.bones = new Bone[rig.size()];
        List<Bone> tops = new ArrayList<>();
        Map<String, Bone> names = new LinkedHashMap<>();
        for (RigBone b : rig.bones()) {
            Bone view = new Bone(this, b);
            bones[b.index()] = view;
            names.put(b.name(), view);
            // A negative parent index marks a top-level bone.
            if (b.parent() < 0) {
                tops.add(view);
            }
        }
        this.roots = List.copyOf(tops);
        // Insertion order follows rig.bones(). If two bones share a name, the later one wins.
        this.byName = Collections.unmodifiableMap(names);
        // Pre-filled with nulls, so set() by bone index works. The list never grows.
        this.chains = new ArrayList<>(Collections.nCopies(bones.length, null));
        // Hide flags start false, so every part is drawn until told otherwise.
        this.hidden = new boolean[bones.length];
        this.childrenHidden = new boolean[bones.length];
    }

    // === Part visibility, per skeleton. ===

    private final boolean[] hidden;
    private final boolean[] childrenHidden;

    /** Whether this skeleton hides {@code bone} from its own draw. */
    boolean hidden(int bone) {
        return hidden[bone];
    }

    void hidden(int bone, boolean value) {
        hidden[bone] = value;
    }

    /** Whether this skeleton hides {@code bone}'s children (and descendants) from its own draw. */
    boolean childrenHidden(int bone) {
        return childrenHidden[bone];
    }

    void childrenHidden(int bone, boolean value) {
        childrenHidden[bone] = value;
    }

    public Rig rig() {
        return rig;
    }

    public Pose pose() {
        return pose;
    }

    public Bone bone(int index) {
        return bones[index];
    }

    public Bone getBoneOrNull(String name) {
        return byName.get(name);
    }

    public Map<String, Bone> getBonesByName() {
        return byName;
    }

    public List<Bone> getTopLevelBones() {
        return roots;
    }

    // === Chains, built on first request. ===

    /** Each bone's [root…bone] chain, by bone index, or null until first requested. */
    private final List<List<Bone>> chains;

    /** The chain from the top-level ancestor of {@code leaf} down to {@code leaf}, cached. */
    public List<Bone> topDown(Bone leaf) {
        int i = leaf.index();
        List<Bone> chain = chains.get(i);
        // Built once per bone and then served from the cache.
        if (chain == null) {
            List<Bone> down = new ArrayList<>();
            for (Bone b = leaf; b != null; b = b.getParent()) {
                // Walking up and inserting at the front yields root first: leaf C under B under A
                // gives [A, B, C].
                down.add(0, b);
            }
            chain = List.copyOf(down);
            chains.set(i, chain);
        }
        return chain;
    }
}

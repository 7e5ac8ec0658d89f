package net.lannefen.liberanimalium.anim.clip;

import java.util.Collection;
import java.util.Set;

import net.lannefen.liberanimalium.anim.core.rig.Bone;

/**
 * Which part of the rig a {@link ClipPlayer.Layer} drives: an include list, an exclude
 * list, or everything.
 *
 * <p>Membership is matched against <em>named ancestors</em>, not the bone itself —
 * <em>only hips</em> reaches every bone under the hips, which is what masking a region
 * actually means.
 */
public final class BoneMask {
    /** Drives every bone — the usual state of a full-body layer. */
    public static final BoneMask ALL = new BoneMask(java.util.Set.of(), false);

    private final Set<String> names;
    private final boolean only;

    private BoneMask(Set<String> names, boolean only) {
        this.names = names;
        this.only = only;
    }

    /** Drives exactly {@code names} and everything nested under them. */
    public static BoneMask only(Collection<String> names) {
        return new BoneMask(Set.copyOf(names), true);
    }

    /** Drives everything <em>except</em> {@code names} and anything nested under them. */
    public static BoneMask except(Collection<String> names) {
        return new BoneMask(Set.copyOf(names), false);
    }

    /**
     * Whether {@code bone} is driven through this mask:
     *
     * <pre>
     *   ALL        : everything
     *   only        = {head, jaw} :  head yes; jaw yes; neck no; left_leg no
     *   except      = {tail}      :  head yes; jaw yes; neck yes; left_leg yes; tail no
     * </pre>
     */
    public boolean includes(Bone bone) {
        // An empty list decides alone: only() of nothing drives no bone, while except() of nothing
        // and ALL drive every bone.
        if (names.isEmpty()) return !only;

        boolean under = false;
        // Walk from the bone itself up through its parents; the first named one found decides, so
        // a bone nested under a listed bone counts as listed.
        for (Bone b = bone; b != null; b = b.getParent()) {
            if (names.contains(b.getName())) {
                under = true;
                break;
            }
        }
        // For only, a bone is driven just when it is under a listed name. For except, it is driven
        // just when it is not.
        return under == only;
    }
}

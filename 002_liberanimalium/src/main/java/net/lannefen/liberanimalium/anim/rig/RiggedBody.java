package net.lannefen.liberanimalium.anim.rig;

import java.util.List;

import net.lannefen.liberanimalium.anim.api.AnimatedBody;
import net.minecraft.world.entity.Entity;

/**
 * A body a {@link RigSpec} rigs, driven by a {@link RigRunner}.
 */
public interface RiggedBody extends AnimatedBody {
    RigSpec animRig();

    /**
     * The surfaces this body stands on. Defaults to {@link Footing#of} for
     * {@link #animEntity}, or {@code null} without an entity.
     */
    default Footing animFooting() {
        Entity e = animEntity();
        // A fresh Footing is built on every call.
        return e == null ? null : Footing.of(e);
    }

    /**
     * This body's stepping config. Defaults to none.
     */
    default StepsSpec animSteps() {
        return StepsSpec.EMPTY;
    }

    /**
     * The model's part bone names, audited by {@link RigReport} once per
     * species. Empty by default.
     */
    default List<String> animPartBones() {
        // With the default, the audit covers chain bones only.
        return List.of();
    }

    /** The rigged entity, when the body is the entity itself; null otherwise. */
    default Entity animEntity() {
        // A body that wraps an entity rather than being one must override this. Otherwise the
        // footing and grounded defaults see null.
        return this instanceof Entity e ? e : null;
    }

    /** Whether foot stepping is permitted at all. Default true. */
    default boolean animStepsAllowed() {
        return true;
    }

    /** Whether the body is moving for stepping purposes. Default false. */
    default boolean animStepsMoving() {
        return false;
    }

    /**
     * Whether the body stands on the ground. Defaults to the entity's
     * {@code onGround} flag; false without an entity.
     */
    default boolean animGrounded() {
        Entity e = animEntity();
        // A body with no entity never counts as grounded unless this is overridden.
        return e != null && e.onGround();
    }

    /**
     * This tick's attitude, or {@code null} where the body carries none.
     */
    default Object animAttitude() {
        return null;
    }

    /**
     * This tick's per-limb reach, or {@code null} where the body carries none.
     */
    default Object animLimbReach() {
        return null;
    }

    /** The body's tick counter. */
    int animTick();
}

package net.lannefen.liberanimalium.fauna.api;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.world.phys.Vec3;

/**
 * One reading of a body a fauna is perceiving.
 *
 * @param heldMenace   the menace of what the body is holding; {@code 0} when nothing
 * @param armorFraction how much of the body is armoured; {@code 0} when bare
 * @param owned        whether the body is a bonded one belonging to the perceiver's handler
 * @param leashHolder  who the body is leashed to, or {@code null}
 * @param tethered     whether the body is held right now
 * @param providedBy   an owner this body has provided for, or {@code null}
 */
public record SensedBody(
        UUID id, Kind kind, Vec3 position, Vec3 eyePosition, float width, float height,
        boolean sneaking, boolean startled, boolean inWater, int lightLevel, boolean losClear,
        float heldMenace, float armorFraction, boolean owned, @Nullable UUID leashHolder, boolean tethered, @Nullable UUID providedBy,
        /** Whether the body is showing play. */
        boolean playful,
        /** Further kinds this body passes for; empty when none. */
        java.util.List<Kind> leads,
        /** Whether the body answers; {@code true} unless told otherwise. */
        boolean answers,
        boolean pressing) {

    /** A {@code null} leads list reads as empty; the list is copied. */
    public SensedBody {
        // This runs for every constructor and every withX copy. A null leads becomes empty, and
        // List.copyOf gives an unmodifiable copy that rejects null elements.
        leads = leads == null ? List.of() : List.copyOf(leads);
    }

    /** Not pressing. */
    public SensedBody(UUID id, Kind kind, Vec3 position, Vec3 eyePosition,
                      float width, float height, boolean sneaking, boolean startled, boolean inWater,
                      int lightLevel, boolean losClear, float heldMenace, float armorFraction, boolean owned,
                      @Nullable UUID leashHolder, boolean tethered, @Nullable UUID providedBy, boolean playful,
                      java.util.List<Kind> leads, boolean answers) {
        // The shorter constructors each fill in one default and delegate, and all of them end at
        // the canonical constructor.
        this(id, kind, position, eyePosition, width, height, sneaking, startled, inWater, lightLevel,
                losClear, heldMenace, armorFraction, owned, leashHolder, tethered, providedBy, playful, leads, answers,
                false);
    }

    /** {@linkplain #answers() Answering}, and not pressing. */
    public SensedBody(UUID id, Kind kind, Vec3 position, Vec3 eyePosition,
                      float width, float height, boolean sneaking, boolean startled, boolean inWater,
                      int lightLevel, boolean losClear, float heldMenace, float armorFraction, boolean owned,
                      @Nullable UUID leashHolder, boolean tethered, @Nullable UUID providedBy, boolean playful,
                      java.util.List<Kind> leads) {
        // answers defaults to true here, not false.
        this(id, kind, position, eyePosition, width, height, sneaking, startled, inWater, lightLevel,
                losClear, heldMenace, armorFraction, owned, leashHolder, tethered, providedBy, playful, leads, true);
    }

    /** No leads - most bodies are what they are - but answering. */
    public SensedBody(UUID id, Kind kind, Vec3 position, Vec3 eyePosition,
                      float width, float height, boolean sneaking, boolean startled, boolean inWater,
                      int lightLevel, boolean losClear, float heldMenace, float armorFraction, boolean owned,
                      @Nullable UUID leashHolder, boolean tethered, @Nullable UUID providedBy, boolean playful) {
        this(id, kind, position, eyePosition, width, height, sneaking, startled, inWater, lightLevel,
                losClear, heldMenace, armorFraction, owned, leashHolder, tethered, providedBy, playful, java.util.List.of());
    }

    /** Not playful. */
    public SensedBody(UUID id, Kind kind, Vec3 position, Vec3 eyePosition,
                      float width, float height, boolean sneaking, boolean startled, boolean inWater,
                      int lightLevel, boolean losClear, float heldMenace, float armorFraction, boolean owned,
                      @Nullable UUID leashHolder, boolean tethered, @Nullable UUID providedBy) {
        this(id, kind, position, eyePosition, width, height, sneaking, startled, inWater, lightLevel,
                losClear, heldMenace, armorFraction, owned, leashHolder, tethered, providedBy, false);
    }

    /** No leash, tether or provider. */
    public SensedBody(UUID id, Kind kind, Vec3 position, Vec3 eyePosition,
                      float width, float height, boolean sneaking, boolean startled, boolean inWater,
                      int lightLevel, boolean losClear, float heldMenace, float armorFraction, boolean owned) {
        // No leash holder, not tethered and no provider, all filled in together.
        this(id, kind, position, eyePosition, width, height, sneaking, startled, inWater, lightLevel,
                losClear, heldMenace, armorFraction, owned, null, false, null);
    }

    /** No menace reading, no armour, not owned. */
    public SensedBody(UUID id, Kind kind, Vec3 position, Vec3 eyePosition,
                      float width, float height, boolean sneaking, boolean startled, boolean inWater,
                      int lightLevel, boolean losClear) {
        this(id, kind, position, eyePosition, width, height, sneaking, startled, inWater, lightLevel, losClear,
                0f, 0f, false);
    }

    /** Not owned. */
    public SensedBody(UUID id, Kind kind, Vec3 position, Vec3 eyePosition,
                      float width, float height, boolean sneaking, boolean startled,
                      boolean inWater, int lightLevel, boolean losClear, float heldMenace, float armorFraction) {
        this(id, kind, position, eyePosition, width, height, sneaking, startled, inWater, lightLevel,
                losClear, heldMenace, armorFraction, false);
    }

    /** Not startled, no menace reading, no armour, not owned. */
    public SensedBody(UUID id, Kind kind, Vec3 position, Vec3 eyePosition,
                      float width, float height, boolean sneaking,
                      boolean inWater, int lightLevel, boolean losClear) {
        // This overload has no startled argument, so inWater comes right after sneaking. A call
        // with one boolean too few picks this form and shifts the meaning of the arguments.
        this(id, kind, position, eyePosition, width, height, sneaking, false, inWater, lightLevel, losClear,
                0f, 0f, false);
    }

    /** This reading with the line of sight set to {@code clear}. */
    public SensedBody withLineOfSight(boolean clear) {
        // Each withX rebuilds every component. A new component has to be passed through all three,
        // or the copies lose it.
        return new SensedBody(id, kind, position, eyePosition, width, height, sneaking, startled, inWater,
                lightLevel, clear, heldMenace, armorFraction, owned, leashHolder, tethered, providedBy, playful, leads,
                answers, pressing);
    }

    /** This reading with {@code playful} set to {@code shows}. */
    public SensedBody withPlayful(boolean shows) {
        return new SensedBody(id, kind, position, eyePosition, width, height, sneaking, startled, inWater,
                lightLevel, losClear, heldMenace, armorFraction, owned, leashHolder, tethered, providedBy, shows, leads,
                answers, pressing);
    }

    /** This reading with {@code answers} set to {@code can}. */
    public SensedBody withAnswers(boolean can) {
        return new SensedBody(id, kind, position, eyePosition, width, height, sneaking, startled, inWater,
                lightLevel, losClear, heldMenace, armorFraction, owned, leashHolder, tethered, providedBy, playful, leads,
                can, pressing);
    }

    /** Standing visual size: width times height. */
    public float visualSize() {
        // For example, width 0.6 and height 1.8 give 1.08.
        return width * height;
    }

    /** Shorthand for the typeKey, since most consumers key on type only. */
    public String typeKey() {
        // A null kind throws NullPointerException here.
        return kind.typeKey();
    }
}

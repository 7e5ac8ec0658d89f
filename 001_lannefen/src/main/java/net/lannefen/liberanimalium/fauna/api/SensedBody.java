/*
 * An immutable snapshot of one nearby body as a creature sensed it: identity, kind, geometry,
 * light, sight and a set of social flags. Telescoping constructors each drop trailing components
 * and delegate down the chain to the canonical one. The canonical constructor's compact body
 * normalises leads. The with-methods rebuild the whole record with one field replaced, and
 * visualSize and typeKey derive values from width, height and kind.
 */
package net.lannefen.liberanimalium.fauna.api;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.world.phys.Vec3;

/**
 * What a creature sensed of a body near it. The shorter constructors fill the missing trailing
 * values with defaults.
 */
public record SensedBody(
        UUID id,
        Kind kind,
        Vec3 position,
        Vec3 eyePosition,
        float width,
        float height,
        boolean sneaking,
        boolean startled,
        boolean inWater,
        int lightLevel,
        boolean losClear,
        float heldMenace,
        float armorFraction,
        boolean owned,
        @Nullable UUID leashHolder,
        boolean tethered,
        @Nullable UUID providedBy,
        boolean playful,
        /** Never null; copied on construction. */
        List<Kind> leads,
        boolean answers,
        boolean pressing,
        boolean fleeing) {

    /**
     * A null leads becomes an empty list. A non-null one is copied with List.copyOf, which gives
     * an unmodifiable list and throws if any element is null. Every constructor ends here, so all
     * instances keep this rule.
     */
    public SensedBody {
        leads = leads == null ? List.of() : List.copyOf(leads);
    }

    /**
     * Leaves out fleeing, which is set false, so this form can never build a fleeing body.
     */
    public SensedBody(final UUID id, final Kind kind, final Vec3 position, final Vec3 eyePosition,
                      final float width, final float height, final boolean sneaking, final boolean startled,
                      final boolean inWater, final int lightLevel, final boolean losClear,
                      final float heldMenace, final float armorFraction, final boolean owned,
                      @Nullable final UUID leashHolder, final boolean tethered,
                      @Nullable final UUID providedBy, final boolean playful, final List<Kind> leads,
                      final boolean answers, final boolean pressing) {
        this(id, kind, position, eyePosition, width, height, sneaking, startled, inWater, lightLevel, losClear,
                heldMenace, armorFraction, owned, leashHolder, tethered, providedBy, playful, leads, answers, pressing, false);
    }

    /**
     * Leaves out pressing and fleeing, passing both as false straight to the canonical
     * constructor.
     */
    public SensedBody(final UUID id, final Kind kind, final Vec3 position, final Vec3 eyePosition,
                      final float width, final float height, final boolean sneaking, final boolean startled,
                      final boolean inWater, final int lightLevel, final boolean losClear,
                      final float heldMenace, final float armorFraction, final boolean owned,
                      @Nullable final UUID leashHolder, final boolean tethered,
                      @Nullable final UUID providedBy, final boolean playful, final List<Kind> leads,
                      final boolean answers) {
        this(id, kind, position, eyePosition, width, height, sneaking, startled, inWater, lightLevel, losClear,
                heldMenace, armorFraction, owned, leashHolder, tethered, providedBy, playful, leads, answers, false, false);
    }

    /**
     * Leaves out answers, which defaults to true, unlike every other dropped flag. Every shorter
     * form delegates down to here, so a body built with nineteen or fewer arguments answers unless
     * withAnswers(false) is applied afterwards.
     */
    public SensedBody(final UUID id, final Kind kind, final Vec3 position, final Vec3 eyePosition,
                      final float width, final float height, final boolean sneaking, final boolean startled,
                      final boolean inWater, final int lightLevel, final boolean losClear,
                      final float heldMenace, final float armorFraction, final boolean owned,
                      @Nullable final UUID leashHolder, final boolean tethered,
                      @Nullable final UUID providedBy, final boolean playful, final List<Kind> leads) {
        this(id, kind, position, eyePosition, width, height, sneaking, startled, inWater, lightLevel, losClear,
                heldMenace, armorFraction, owned, leashHolder, tethered, providedBy, playful, leads, true);
    }

    /**
     * Leaves out leads, which becomes an empty list.
     */
    public SensedBody(final UUID id, final Kind kind, final Vec3 position, final Vec3 eyePosition,
                      final float width, final float height, final boolean sneaking, final boolean startled,
                      final boolean inWater, final int lightLevel, final boolean losClear,
                      final float heldMenace, final float armorFraction, final boolean owned,
                      @Nullable final UUID leashHolder, final boolean tethered,
                      @Nullable final UUID providedBy, final boolean playful) {
        this(id, kind, position, eyePosition, width, height, sneaking, startled, inWater, lightLevel, losClear,
                heldMenace, armorFraction, owned, leashHolder, tethered, providedBy, playful, List.of());
    }

    /**
     * Leaves out playful, set false.
     */
    public SensedBody(final UUID id, final Kind kind, final Vec3 position, final Vec3 eyePosition,
                      final float width, final float height, final boolean sneaking, final boolean startled,
                      final boolean inWater, final int lightLevel, final boolean losClear,
                      final float heldMenace, final float armorFraction, final boolean owned,
                      @Nullable final UUID leashHolder, final boolean tethered,
                      @Nullable final UUID providedBy) {
        this(id, kind, position, eyePosition, width, height, sneaking, startled, inWater, lightLevel, losClear,
                heldMenace, armorFraction, owned, leashHolder, tethered, providedBy, false);
    }

    /**
     * Leaves out leash holder, tether and provider, passing null, false and null. Because it
     * delegates down the chain, playful, leads, answers, pressing and fleeing take their defaults
     * too.
     */
    public SensedBody(final UUID id, final Kind kind, final Vec3 position, final Vec3 eyePosition,
                      final float width, final float height, final boolean sneaking, final boolean startled,
                      final boolean inWater, final int lightLevel, final boolean losClear,
                      final float heldMenace, final float armorFraction, final boolean owned) {
        this(id, kind, position, eyePosition, width, height, sneaking, startled, inWater, lightLevel, losClear,
                heldMenace, armorFraction, owned, null, false, null);
    }

    /**
     * Leaves out owned, set false.
     */
    public SensedBody(final UUID id, final Kind kind, final Vec3 position, final Vec3 eyePosition,
                      final float width, final float height, final boolean sneaking, final boolean startled,
                      final boolean inWater, final int lightLevel, final boolean losClear,
                      final float heldMenace, final float armorFraction) {
        this(id, kind, position, eyePosition, width, height, sneaking, startled, inWater, lightLevel, losClear,
                heldMenace, armorFraction, false);
    }

    /**
     * Leaves out menace, armour and ownership: heldMenace and armorFraction become 0 and owned
     * becomes false.
     */
    public SensedBody(final UUID id, final Kind kind, final Vec3 position, final Vec3 eyePosition,
                      final float width, final float height, final boolean sneaking, final boolean startled,
                      final boolean inWater, final int lightLevel, final boolean losClear) {
        this(id, kind, position, eyePosition, width, height, sneaking, startled, inWater, lightLevel, losClear, 0f, 0f, false);
    }

    /** Not startled, no menace, no armour, not owned. */
    public SensedBody(final UUID id, final Kind kind, final Vec3 position, final Vec3 eyePosition,
                      final float width, final float height, final boolean sneaking,
                      final boolean inWater, final int lightLevel, final boolean losClear) {
        // In this form startled is missing from the middle of the list, so the eighth argument is
        // inWater, not startled as in the longer forms. With ten arguments it cannot clash with
        // the eleven-argument form above, but calling one in place of the other shifts what each
        // argument means.
        this(id, kind, position, eyePosition, width, height, sneaking, false, inWater, lightLevel, losClear, 0f, 0f, false);
    }

    /**
     * Each with-method copies all twenty-two components by hand and swaps one. Adding a component
     * changes the canonical signature, so these three calls and the delegating constructors must
     * all pass the new value along.
     */
    public SensedBody withLineOfSight(final boolean clear) {
        return new SensedBody(id, kind, position, eyePosition, width, height, sneaking, startled, inWater,
                lightLevel, clear, heldMenace, armorFraction, owned, leashHolder, tethered, providedBy, playful, leads,
                answers, pressing, fleeing);
    }

    public SensedBody withPlayful(final boolean flagged) {
        return new SensedBody(id, kind, position, eyePosition, width, height, sneaking, startled, inWater,
                lightLevel, losClear, heldMenace, armorFraction, owned, leashHolder, tethered, providedBy, flagged, leads,
                answers, pressing, fleeing);
    }

    public SensedBody withAnswers(final boolean flagged) {
        return new SensedBody(id, kind, position, eyePosition, width, height, sneaking, startled, inWater,
                lightLevel, losClear, heldMenace, armorFraction, owned, leashHolder, tethered, providedBy, playful, leads,
                flagged, pressing, fleeing);
    }

    /**
     * The product of width and height; for example, width 0.6 and height 1.8 give 1.08. Depth and
     * distance play no part.
     */
    public float visualSize() {
        return width * height;
    }

    /**
     * Taken from kind alone, so two bodies of the same kind share a key whatever their other
     * components.
     */
    public String typeKey() {
        return kind.typeKey();
    }
}

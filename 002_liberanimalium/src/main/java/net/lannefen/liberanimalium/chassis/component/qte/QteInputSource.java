package net.lannefen.liberanimalium.chassis.component.qte;

import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.chassis.component.RiderInputComponent;
import net.lannefen.liberanimalium.qte.QteInput;
import net.minecraft.util.Mth;

/**
 * Routes the body's riding inputs into {@link QteInput} - the single place
 * that decides which key does what.
 *
 * <ul>
 *   <li>{@code strafe}/{@code forward} - the two movement axes, clamped to [-1, 1].</li>
 *   <li>{@code primary} - the boost key.</li>
 *   <li>{@code secondary} - the sprint key.</li>
 *   <li>{@code tame_key} - the last tame key and its press count; drained
 *       after each read.</li>
 * </ul>
 */
public final class QteInputSource {
    private QteInputSource() {}

    /**
     * Returns NONE when the body has no rider input component. Reading also consumes the tame key,
     * so calling this twice in one tick loses presses for the second caller.
     */
    public static QteInput read(FaunaBase body) {
        RiderInputComponent riding =
                body.componentRegistry.get(RiderInputComponent.class);
        if (riding == null) return QteInput.NONE;
        float strafe = Mth.clamp(riding.getStrafe(), -1f, 1f);
        float forward = Mth.clamp(riding.getForward(), -1f, 1f);
        boolean primary = riding.boostHeld();
        boolean secondary = riding.sprintHeld();
        // Key and count are both captured before the drain below resets them.
        int tameKey = riding.tameKey();
        int tameKeyPressCount = riding.tameKeyPresses();
        riding.drainTameKey(); // each press is read only once
        return new QteInput(strafe, forward, primary, secondary,
                tameKey, tameKeyPressCount);
    }
}

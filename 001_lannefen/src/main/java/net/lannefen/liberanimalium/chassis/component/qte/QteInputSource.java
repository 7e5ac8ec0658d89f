package net.lannefen.liberanimalium.chassis.component.qte;

import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.chassis.component.RiderInputComponent;
import net.lannefen.liberanimalium.qte.QteInput;
import net.minecraft.util.Mth;

/**
 * Builds a {@link QteInput} from the mounted rider's
 * {@link RiderInputComponent}.
 *
 * <p><b>The tame key is consumed here, not peeked.</b> Reading the input drains the
 * key and the press count together.
 *
 * <p>A body without a {@link RiderInputComponent} yields {@link QteInput#NONE}.
 */
public final class QteInputSource {

    private QteInputSource() {}

    /**
     * Sample the rider's controls. Consumes the tame key.
     */
    public static QteInput read(FaunaBase body) {
        RiderInputComponent input = body.componentRegistry.get(RiderInputComponent.class);
        if (input == null) {
            return QteInput.NONE;
        }
        // Clamp both axes to [-1, 1].
        float strafe = Mth.clamp(input.getStrafe(), -1f, 1f);
        float forward = Mth.clamp(input.getForward(), -1f, 1f);
        boolean boost = input.boostHeld();
        boolean sprint = input.sprintHeld();
        int key = input.tameKey();
        int presses = input.tameKeyPresses();
        // The key and press count are both read before the drain. Draining first would pass the
        // QTE an already emptied key and count. Only this call consumes the key; getters alone
        // leave it pending.
        input.drainTameKey();
        return new QteInput(strafe, forward, boost, sprint, key, presses);
    }
}

package net.lannefen.liberanimalium.chassis;

import net.lannefen.liberanimalium.body.state.TransportMode;
import net.minecraft.world.entity.ai.control.LookControl;

/**
 * Look control that skips the stock per-tick pitch reset while the body is
 * flying or in aquatic transport.
 */
public class FaunaLookControl extends LookControl {
    private final FaunaBase body;

    public FaunaLookControl(FaunaBase body) {
        super(body);
        this.body = body;
    }

    @Override
    protected boolean resetXRotOnTick() {
        // Returning false keeps the stock look control from zeroing the pitch that flight or
        // swimming sets.
        return !body.isFlying() && body.getTransportMode() != TransportMode.AQUATIC;
    }
}

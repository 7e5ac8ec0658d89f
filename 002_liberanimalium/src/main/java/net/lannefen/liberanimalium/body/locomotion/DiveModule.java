package net.lannefen.liberanimalium.body.locomotion;

import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.chassis.component.IFaunaComponent;

/**
 * Component for dive behavior; attaching it does nothing.
 */
public final class DiveModule implements IFaunaComponent {
    /**
     * Holds no state; the host is not kept.
     */
    @Override
    public void onAttach(FaunaBase host) {}
}

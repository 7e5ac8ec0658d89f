package net.lannefen.liberanimalium.chassis.component;

import net.lannefen.liberanimalium.anim.core.limb.AttitudeState;
import net.lannefen.liberanimalium.anim.rig.RiggedBody;
import net.lannefen.liberanimalium.chassis.FaunaBase;

/**
 * The locomotor-attitude side of the animation seam, owned by a body as a {@link net.lannefen.liberanimalium.chassis.component.IFaunaComponent}.
 *
 * <p>It adds nothing to {@link AttitudeState}; it is a distinct type so it can be registered and
 * looked up as a component of its own.
 */
public final class AttitudeComponent extends AttitudeState implements IFaunaComponent {

    /** Resolve the attitude registered on a Fauna body. */
    public static AttitudeComponent of(FaunaBase body) {
        // A null body gives null. The lookup is by this exact class.
        return body == null ? null : body.componentRegistry.get(AttitudeComponent.class);
    }

    /** Resolve a body's attitude off any host, Fauna or third-party. */
    public static AttitudeComponent of(RiggedBody body) {
        if (body instanceof FaunaBase fauna) return of(fauna);
        // A third-party host counts only if its attitude is this component; any other attitude
        // state gives null.
        return body != null && body.animAttitude() instanceof AttitudeComponent c ? c : null;
    }

    /**
     * Keeps no reference to the host.
     */
    @Override public void onAttach(FaunaBase host) {}
}

package net.lannefen.liberanimalium.body.anim.binding;

import net.lannefen.liberanimalium.anim.api.SignalView;
import net.lannefen.liberanimalium.body.state.FaunaStateContext;
import net.lannefen.liberanimalium.body.state.TransportMode;
import net.lannefen.liberanimalium.chassis.FaunaBase;

/**
 * Immutable snapshot of body motion signals. It implements {@link SignalView} so
 * expressions can be evaluated against it without a {@code FaunaBase}.
 *
 * <p>{@link #from} captures the signals live from a body; {@link #of} builds a
 * snapshot straight from the three value arrays.
 */
public final class StateSnapshot implements SignalView {
    /** Transport mode of the body at capture time. */
    private final TransportMode transport;

    /** Per-channel enum values, indexed by {@link AnimSignals#enumIndex}. */
    private final String[] enums;

    /** Per-channel booleans, indexed by {@link AnimSignals#boolIndex}. */
    private final boolean[] bools;

    /** Per-channel scalars, indexed by {@link AnimSignals#scalarIndex}. */
    private final float[] scalars;

    /**
     * The arrays are stored as given, not copied, so their contents must stay unchanged after
     * construction for the snapshot to stay fixed.
     */
    private StateSnapshot(TransportMode transport, String[] enums, boolean[] bools, float[] scalars) {
        this.transport = transport;
        this.enums = enums;
        this.bools = bools;
        this.scalars = scalars;
    }

    /**
     * Reads the body motion signals live from {@code body} — the per-channel values through
     * {@link AnimSignals}, the transport through {@link FaunaStateContext#getTransportMode()}.
     */
    public static StateSnapshot from(FaunaBase body) {
        FaunaStateContext ctx = body.getStateContext();
        // Each array must match the layout of its AnimSignals index lookup, because the getters
        // index straight into it.
        return new StateSnapshot(ctx.getTransportMode(), AnimSignals.captureEnums(body),
                AnimSignals.captureBools(body), AnimSignals.captureScalars(body));
    }

    /**
     * Builds a snapshot straight from raw per-channel value arrays, with the transport
     * set to {@link TransportMode#GROUNDED}.
     */
    static StateSnapshot of(String[] enums, boolean[] bools, float[] scalars) {
        // These arrays must follow the AnimSignals index layout and be long enough for every index
        // it returns.
        return new StateSnapshot(TransportMode.GROUNDED, enums, bools, scalars);
    }

    /** The transport mode held by this snapshot. */
    public TransportMode transport() {
        return transport;
    }

    /** The {@link SignalView} accessor; same as {@link #getEnumValue}. */
    @Override
    public String enumValue(String key) {
        // The SignalView methods delegate, so both names always give the same result.
        return getEnumValue(key);
    }

    @Override
    public Boolean boolValue(String key) {
        return getBoolValue(key);
    }

    @Override
    public Float scalarValue(String key) {
        return getScalarValue(key);
    }

    /** The enum value at {@code key}, or null when the key is unknown or the value unset. */
    public String getEnumValue(String key) {
        int i = AnimSignals.enumIndex(key);
        // A negative index marks an unknown key. A known key can still hold null here.
        return i < 0 ? null : enums[i];
    }

    /** The boolean at {@code key}, or null when the key is not a known boolean channel. */
    public Boolean getBoolValue(String key) {
        int i = AnimSignals.boolIndex(key);
        // A known key never gives null, because the stored boolean is boxed.
        return i < 0 ? null : bools[i];
    }

    /** The scalar value at {@code key}, or null when the key is unknown. */
    public Float getScalarValue(String key) {
        int i = AnimSignals.scalarIndex(key);
        // A known scalar key likewise always yields a value.
        return i < 0 ? null : scalars[i];
    }
}

package net.lannefen.liberanimalium.ride.render;

/**
 * Implemented by models that report whether they are posed as a rider.
 */
public interface RiderPosedModel {

    /** True when the model is posed as a rider. */
    boolean liberanimalium$riderPosed();
}

package net.lannefen.liberanimalium.anim.api;

/**
 * Typed read-only view onto named signal channels. Each method returns the channel's current
 * value, or {@code null} when the channel has no value.
 */
public interface SignalView
{
    /**
     * The current value of an enum-valued channel, as its constant name, or {@code null}.
     *
     * @param id the channel id
     * @return the constant name, or null
     */
    String enumValue(String id);

    /**
     * The current value of a flag channel, or {@code null}.
     *
     * @param id the channel id
     * @return the flag value, or null
     */
    Boolean boolValue(String id);

    /**
     * The current value of a scalar channel, or {@code null}.
     *
     * @param id the channel id
     * @return the scalar value, or null
     */
    Float scalarValue(String id);
}

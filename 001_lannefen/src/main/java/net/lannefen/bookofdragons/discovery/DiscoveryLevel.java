package net.lannefen.bookofdragons.discovery;

import net.minecraft.util.StringRepresentable;

/**
 * KILLED, TAMED and BOTH_KILLED_AND_TAMED share tier 2. UNDISCOVERED is -1, not 0.
 */
public enum DiscoveryLevel implements StringRepresentable {
    UNDISCOVERED(-1, "undiscovered"),
    ENCOUNTERED(1, "encountered"),
    KILLED(2, "killed"),
    TAMED(2, "tamed"),
    BOTH_KILLED_AND_TAMED(2, "both_killed_and_tamed"),
    BONDED(3, "bonded");

    private final int tier;
    private final String name;

    DiscoveryLevel(int tier, String name) {
        this.tier = tier;
        this.name = name;
    }

    public int getTier() {
        return tier;
    }

    @Override
    public String getSerializedName() {
        return name;
    }

    /**
     * Parse a discovery level from a string name.
     * This method is more robust than valueOf() as it handles invalid values gracefully.
     *
     * @param name The string name of the discovery level
     * @return The corresponding DiscoveryLevel, or UNDISCOVERED if not found
     */
    public static DiscoveryLevel fromString(String name) {
        // This compares the lowercase serialized name, not the enum constant name, so "TAMED"
        // yields UNDISCOVERED. Null also yields UNDISCOVERED.
        for (DiscoveryLevel level : values()) {
            if (level.name.equals(name)) {
                return level;
            }
        }
        // Return UNDISCOVERED for null or unknown strings
        return UNDISCOVERED;
    }

    /**
     * Never returns ENCOUNTERED. A bonded flag without tamed is ignored, and the result falls
     * through to KILLED or UNDISCOVERED.
     */
    public static DiscoveryLevel fromFlags(boolean hasKilled, boolean hasTamed, boolean isBonded) {
        if (isBonded && hasTamed) return BONDED;
        if (hasKilled && hasTamed) return BOTH_KILLED_AND_TAMED;
        if (hasTamed) return TAMED;
        if (hasKilled) return KILLED;
        return UNDISCOVERED;
    }
}

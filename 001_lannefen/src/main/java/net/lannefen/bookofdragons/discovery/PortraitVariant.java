/*
 * Names the two portrait states a book page can show, and maps a serialized name or a tamed flag
 * to one of them. Any unknown name, including null, falls back to UNDISCOVERED.
 */
package net.lannefen.bookofdragons.discovery;

import net.minecraft.util.StringRepresentable;

public enum PortraitVariant implements StringRepresentable {
    UNDISCOVERED("undiscovered"),
    TAMED("tamed");

    private final String name;

    PortraitVariant(String name) {
        this.name = name;
    }

    @Override
    public String getSerializedName() {
        return name;
    }

    public static PortraitVariant fromString(String name) {
        for (PortraitVariant variant : values()) {
            if (variant.name.equals(name)) {
                return variant;
            }
        }
        return UNDISCOVERED;
    }

    /**
     * Only taming matters here: an encountered, killed or bonded-but-untamed species still shows
     * UNDISCOVERED.
     */
    public static PortraitVariant getDisplayVariant(boolean hasTamed) {
        return hasTamed ? TAMED : UNDISCOVERED;
    }
}

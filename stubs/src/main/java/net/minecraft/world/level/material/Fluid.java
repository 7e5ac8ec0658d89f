// Stand-in for Minecraft's net.minecraft.world.level.material.Fluid: only what this project calls.
package net.minecraft.world.level.material;

import net.minecraft.tags.TagKey;

public class Fluid {
    private final String name;
    private final String family;
    private final boolean source;
    private final FluidState defaultState;

    public Fluid(String name, String family, boolean source) {
        this.name = name;
        this.family = family;
        this.source = source;
        this.defaultState = new FluidState(this, family == null ? 0 : FluidState.AMOUNT_FULL);
    }

    public FluidState defaultFluidState() { return defaultState; }

    public String name() { return name; }

    public boolean isSource() { return source; }

    /** Water and flowing water are the same fluid family. */
    public boolean isSame(Fluid other) { return other != null && family != null && family.equals(other.family); }

    /**
     * Tag data is not read: a fluid is in a tag only when the tag's path, in any namespace, equals
     * its family.
     */
    public boolean is(TagKey<Fluid> tag) {
        return family != null && family.equals(tag.location().getPath());
    }

    @Override
    public String toString() { return "Fluid{" + name + "}"; }
}

// Stand-in for Minecraft's net.minecraft.world.level.material.FluidState: only what this project calls.
package net.minecraft.world.level.material;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;

public final class FluidState {
    public static final int AMOUNT_MAX = 9;
    public static final int AMOUNT_FULL = 8;

    private final Fluid fluid;
    private final int amount;

    /**
     * Any amount is accepted, and states are compared by fluid and amount, not shared as single
     * instances as in Minecraft.
     */
    public FluidState(Fluid fluid, int amount) {
        this.fluid = fluid;
        this.amount = amount;
    }

    public Fluid getType() { return fluid; }

    public boolean is(TagKey<Fluid> tag) { return fluid.is(tag); }

    public boolean is(Fluid other) { return fluid == other; }

    public boolean isEmpty() { return fluid == Fluids.EMPTY; }

    public boolean isSource() { return fluid.isSource(); }

    public int getAmount() { return amount; }

    /** Height of the fluid surface inside its cell, 0..1; full cells under the same fluid count as full. */
    public float getHeight(BlockGetter level, BlockPos pos) {
        if (isEmpty()) return 0.0F;
        if (level != null && fluid.isSame(level.getFluidState(pos.above()).getType())) return 1.0F;
        return getOwnHeight();
    }

    public float getOwnHeight() { return amount / 9.0F; }

    @Override
    public boolean equals(Object o) { return o instanceof FluidState f && f.fluid == fluid && f.amount == amount; }

    @Override
    public int hashCode() { return System.identityHashCode(fluid) * 31 + amount; }

    @Override
    public String toString() { return "FluidState{" + fluid + ", " + amount + "}"; }
}

/*
 * Contract for a named unit of animal knowledge with two per-pass hooks and NBT save and load, all
 * no-ops by default.
 */
package net.lannefen.liberanimalium.fauna.know;

import net.minecraft.nbt.CompoundTag;

public interface Faculty {

    String id();

    default void integrate(FacultyContext ctx) {}

    default void settle(FacultyContext ctx) {}

    default void save(CompoundTag tag) {}

    default void load(CompoundTag tag) {}
}

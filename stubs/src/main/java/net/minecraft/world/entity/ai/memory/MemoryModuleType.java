// Stand-in for Minecraft's net.minecraft.world.entity.ai.memory.MemoryModuleType: only what this project calls.
package net.minecraft.world.entity.ai.memory;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;

public class MemoryModuleType<U> {
    /**
     * Typed Object here; the game uses WalkTarget and PositionTracker.
     */
    public static final MemoryModuleType<Object> WALK_TARGET = new MemoryModuleType<>("walk_target");
    public static final MemoryModuleType<Object> LOOK_TARGET = new MemoryModuleType<>("look_target");
    public static final MemoryModuleType<LivingEntity> ATTACK_TARGET = new MemoryModuleType<>("attack_target");
    public static final MemoryModuleType<BlockPos> HOME = new MemoryModuleType<>("home");

    private final String name;

    public MemoryModuleType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}

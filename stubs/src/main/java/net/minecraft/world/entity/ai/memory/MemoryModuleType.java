// Stand-in for the host API type net.minecraft.world.entity.ai.memory.MemoryModuleType (skeleton; no registry serves it).
package net.minecraft.world.entity.ai.memory;

public class MemoryModuleType {
}

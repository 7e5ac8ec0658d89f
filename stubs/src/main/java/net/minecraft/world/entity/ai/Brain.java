// Stand-in for Minecraft's net.minecraft.world.entity.ai.Brain: a plain memory store (no behaviours or sensors).
package net.minecraft.world.entity.ai;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;

/**
 * Unlike vanilla, an unregistered memory type reads as empty instead of throwing, and setMemory
 * adds it rather than ignoring it.
 */
public class Brain<E extends LivingEntity> {
    private final Map<MemoryModuleType<?>, Optional<?>> memories = new HashMap<>();

    public Brain(Collection<? extends MemoryModuleType<?>> memoryTypes) {
        for (MemoryModuleType<?> type : memoryTypes) memories.put(type, Optional.empty());
    }

    public static <E extends LivingEntity> Provider<E> provider(Collection<? extends MemoryModuleType<?>> memoryTypes, Collection<?> sensorTypes) {
        return new Provider<>(memoryTypes);
    }

    public boolean hasMemoryValue(MemoryModuleType<?> type) {
        Optional<?> value = memories.get(type);
        return value != null && value.isPresent();
    }

    public <U> void eraseMemory(MemoryModuleType<U> type) {
        if (memories.containsKey(type)) memories.put(type, Optional.empty());
    }

    public <U> void setMemory(MemoryModuleType<U> type, U value) {
        memories.put(type, Optional.ofNullable(value));
    }

    @SuppressWarnings("unchecked")
    public <U> Optional<U> getMemory(MemoryModuleType<U> type) {
        Optional<?> value = memories.get(type);
        return value == null ? Optional.empty() : (Optional<U>) value;
    }

    /**
     * Runs no sensors or behaviours, unlike vanilla.
     */
    public void tick(ServerLevel level, E entity) {
    }

    public static final class Provider<E extends LivingEntity> {
        private final Collection<? extends MemoryModuleType<?>> memoryTypes;

        Provider(Collection<? extends MemoryModuleType<?>> memoryTypes) {
            this.memoryTypes = memoryTypes;
        }

        public Brain<E> makeBrain() {
            return new Brain<>(memoryTypes);
        }
    }
}

package net.lannefen.liberanimalium.compat;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.compat.v21.EntitiesImpl;
import net.minecraft.core.BlockPos;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.phys.Vec3;

/** Operaciones con entidades dispares entre ramas: combustión, aparición,
 *  daño de equipo, altura de escalón y asiento de montura. */
public final class Entities {

    private Entities() {}

    /** Prende fuego a la entidad por {@code seconds} segundos. */
    public static void ignite(Entity entity, int seconds) {
        // The argument is seconds, not ticks: 5 burns for five seconds.
        EntitiesImpl.ignite(entity, seconds);
    }

    /** Finaliza la aparición de un {@link Mob}. */
    @javax.annotation.Nullable
    public static SpawnGroupData finalizeSpawn(Mob mob, ServerLevelAccessor server,
                                               DifficultyInstance difficulty, MobSpawnType reason) {
        // May return null. Callers must check before passing the result on as group data.
        return EntitiesImpl.finalizeSpawn(mob, server, difficulty, reason);
    }

    /** Aplica {@code amount} de daño al objeto sostenido por la mano dada. */
    public static void damageHeld(ItemStack stack, int amount, LivingEntity owner, InteractionHand hand) {
        EntitiesImpl.damageHeld(stack, amount, owner, hand);
    }

    /** Validador de aparición en suelo. */
    public static boolean spawnsOnGround(LevelReader level, BlockPos pos, @Nullable EntityType<?> type) {
        // type may be null here, while spawnPositionOk requires it. There the type is the first
        // argument; here and in spawnsInWater it is the last.
        return EntitiesImpl.spawnsOnGround(level, pos, type);
    }

    /** ¿Es válida la posición de aparición para el tipo dado? */
    public static boolean spawnPositionOk(EntityType<?> type, LevelReader level, BlockPos pos) {
        return EntitiesImpl.spawnPositionOk(type, level, pos);
    }

    /** Validador de aparición en agua. */
    public static boolean spawnsInWater(LevelReader level, BlockPos pos, @Nullable EntityType<?> type) {
        return EntitiesImpl.spawnsInWater(level, pos, type);
    }

    /** Altura de escalón de la entidad. */
    public static float stepHeight(Entity entity) {
        return EntitiesImpl.stepHeight(entity);
    }

    /** Posición del asiento del pasajero en la montura. */
    public static Vec3 seat(Entity mount, Entity passenger) {
        // Returns the seat position for this mount and passenger pair. It does not move the
        // passenger.
        return EntitiesImpl.seat(mount, passenger);
    }
}

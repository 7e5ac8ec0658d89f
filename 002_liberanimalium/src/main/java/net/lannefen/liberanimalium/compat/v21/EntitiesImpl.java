/*
 * Wraps entity and spawning calls: setting entities on fire, finishing a mob's spawn, damaging a
 * held item, spawn placement checks, step height and where a passenger sits on its vehicle.
 */
package net.lannefen.liberanimalium.compat.v21;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.SpawnPlacementTypes;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.phys.Vec3;

public final class EntitiesImpl {

    private EntitiesImpl() {}

    public static void ignite(Entity entity, int seconds) {
        entity.igniteForSeconds(seconds);
    }

    /**
     * No earlier spawn group data is passed in, so the mob starts a new group. The returned group
     * data may be null.
     */
    @Nullable
    public static SpawnGroupData finalizeSpawn(Mob mob, ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType reason) {
        return mob.finalizeSpawn(level, difficulty, reason, null);
    }

    /**
     * The hand is turned into its equipment slot, so that breaking the item affects the stack in
     * that hand.
     */
    public static void damageHeld(ItemStack stack, int amount, LivingEntity holder, InteractionHand hand) {
        stack.hurtAndBreak(amount, holder, LivingEntity.getSlotForHand(hand));
    }

    /**
     * Applies the general on-ground placement rule rather than any rule registered for the type.
     * The type may be null.
     */
    public static boolean spawnsOnGround(LevelReader level, BlockPos pos, @Nullable EntityType<?> type) {
        return SpawnPlacementTypes.ON_GROUND.isSpawnPositionOk(level, pos, type);
    }

    /**
     * Uses the placement rule registered for this entity type.
     */
    public static boolean spawnPositionOk(EntityType<?> type, LevelReader level, BlockPos pos) {
        return SpawnPlacements.isSpawnPositionOk(type, level, pos);
    }

    /**
     * Applies the general in-water placement rule. The type may be null.
     */
    public static boolean spawnsInWater(LevelReader level, BlockPos pos, @Nullable EntityType<?> type) {
        return SpawnPlacementTypes.IN_WATER.isSpawnPositionOk(level, pos, type);
    }

    public static float stepHeight(Entity entity) {
        return entity.maxUpStep();
    }

    /**
     * Takes the world position where the vehicle seats this passenger and subtracts the
     * passenger's own attachment offset. For example, a seat point of (10, 65.5, 4) minus an
     * offset of (0, 0.2, 0) gives (10, 65.3, 4).
     */
    public static Vec3 seat(Entity vehicle, Entity passenger) {
        return vehicle.getPassengerRidingPosition(passenger).subtract(passenger.getVehicleAttachmentPoint(vehicle));
    }
}

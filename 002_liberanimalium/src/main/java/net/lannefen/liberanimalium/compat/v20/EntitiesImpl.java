/*
 * Stateless static helpers that forward entity and level queries to Minecraft: ignition, spawn
 * finalization, held-item damage, spawn-placement checks, step height and a rider seat position.
 * None of them keeps state, so each result depends only on the arguments and the game objects
 * passed in.
 */
package net.lannefen.liberanimalium.compat.v20;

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
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.NaturalSpawner;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.phys.Vec3;

/**
 * Shared entity/level spatial queries and mechanics.
 */
public final class EntitiesImpl {
    /** How far a riding player sits below the top of the vehicle. */
    private static final double PLAYER_VEHICLE_ATTACHMENT = 0.6;

    private EntitiesImpl() {}

    public static void ignite(Entity entity, int seconds) {
        entity.m_20254_(seconds);
    }

    @Nullable
    public static SpawnGroupData finalizeSpawn(Mob mob, ServerLevelAccessor level,
            DifficultyInstance difficulty, MobSpawnType type) {
        // The last two arguments are always null, so no spawn group data and no extra tag reach
        // the mob from this path.
        return mob.m_6518_(level, difficulty, type, null, null);
    }

    /** Damages the held stack and plays the break event for the given hand when it breaks. */
    public static void damageHeld(ItemStack stack, int amount, LivingEntity attacker, InteractionHand hand) {
        stack.m_41622_(amount, attacker, broken -> broken.m_21190_(hand));
    }

    public static boolean spawnsOnGround(LevelReader level, BlockPos pos, @Nullable EntityType<?> type) {
        // The placement type is fixed to ON_GROUND whatever the entity type is, and the type
        // itself may be null.
        return NaturalSpawner.m_47051_(SpawnPlacements.Type.ON_GROUND, level, pos, type);
    }

    public static boolean spawnPositionOk(EntityType<?> type, LevelReader level, BlockPos pos) {
        // Unlike the two fixed checks beside it, this one takes the placement type from the entity
        // type's own registration through SpawnPlacements.m_21752_.
        return NaturalSpawner.m_47051_(
                SpawnPlacements.m_21752_(type), level, pos, type);
    }

    public static boolean spawnsInWater(LevelReader level, BlockPos pos, @Nullable EntityType<?> type) {
        // Same check as spawnsOnGround, with the placement type fixed to IN_WATER instead.
        return NaturalSpawner.m_47051_(SpawnPlacements.Type.IN_WATER, level, pos, type);
    }

    public static float stepHeight(Entity entity) {
        return entity.getStepHeight();
    }

    public static Vec3 seat(Entity vehicle, Entity passenger) {
        // Players sit PLAYER_VEHICLE_ATTACHMENT lower and every other passenger gets 0. For
        // example, with m_20186_ at 64 and m_20206_ at 1.5, a player is seated at 64.9 and any
        // other entity at 65.5, with the other two coordinates copied from the vehicle.
        double riderHeight = passenger instanceof Player ? PLAYER_VEHICLE_ATTACHMENT : 0.0;
        return new Vec3(vehicle.m_20185_(),
                vehicle.m_20186_() + vehicle.m_20206_() - riderHeight,
                vehicle.m_20189_());
    }
}

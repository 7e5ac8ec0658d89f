package net.lannefen.bookofdragons.event;

import java.util.Random;

import net.lannefen.bookofdragons.entity.ModEntities;
import net.lannefen.bookofdragons.entity.custom.HooliganDrifterEntity;
import net.lannefen.liberanimalium.compat.Entities;
import net.lannefen.liberanimalium.platform.event.CommonEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Handles the spawning logic for the Hooligan Drifter.
 * <p>
 * The custom NBT is read/written through {@link Player#getPersistentData()}.
 */
public class DrifterSpawnHandler {

    private static final String ADVANCEMENT_ID = "minecraft:story/smelt_iron";
    /**
     * These keys are also the names copied from legacy data; renaming one drops that player's
     * carried-over state.
     */
    private static final String NBT_KEY_DRIFTER_UNLOCKED = "bookofdragons_drifter_unlocked";
    private static final String NBT_KEY_LAST_SPAWN = "bookofdragons_drifter_last_spawn";
    private static final String NBT_KEY_SPAWN_CHANCE = "bookofdragons_drifter_chance";

    // Spam-prevention: 20 min (24000 ticks)
    private static final int DEFAULT_SPAWN_DELAY = 24000;

    /** Register all gameplay listeners. */
    public static void init() {
        CommonEvents.ADVANCEMENT_EARNED.register(DrifterSpawnHandler::onAdvancementEarned);
        CommonEvents.LEVEL_TICK_END.register(DrifterSpawnHandler::onWorldTick);
        // Copy the drifter keys from legacy Forge data into the player persistent data
        CommonEvents.LEGACY_DATA.register(DrifterSpawnHandler::onLegacyData);
    }

    /**
     * Copies each drifter key from the legacy Forge data into the player persistent data
     * when the player data doesn't have it yet.
     */
    private static void onLegacyData(Entity entity,
                                     CompoundTag forgeCaps,
                                     CompoundTag forgeData) {
        if (entity instanceof Player player) {
            CompoundTag data = player.getPersistentData();
            // A key is copied only when absent, so current player data always wins over legacy
            // values.
            for (String k : new String[]{NBT_KEY_DRIFTER_UNLOCKED, NBT_KEY_LAST_SPAWN, NBT_KEY_SPAWN_CHANCE}) {
                if (forgeData.contains(k) && !data.contains(k)) {
                    // The copy keeps the player tag from sharing the legacy tag instance.
                    data.put(k, forgeData.get(k).copy());
                }
            }
        }
    }

    /**
     * Triggered when a player completes an advancement.
     * We listen for "Acquire Hardware" to unlock the system.
     */
    public static void onAdvancementEarned(Player player, ResourceLocation advancementId) {
        if (!(player instanceof ServerPlayer serverPlayer)) return;
        if (!(player.level() instanceof ServerLevel serverLevel)) return;

        if (!advancementId.toString().equals(ADVANCEMENT_ID)) return;

        CompoundTag playerData = serverPlayer.getPersistentData();

        // Already unlocked?
        if (playerData.getBoolean(NBT_KEY_DRIFTER_UNLOCKED)) return;

        // Unlock the system
        playerData.putBoolean(NBT_KEY_DRIFTER_UNLOCKED, true);

        // Set base chance to 25% for the first spawn
        playerData.putInt(NBT_KEY_SPAWN_CHANCE, 25);

        // Instant First Spawn!
        boolean spawned = spawnDrifterNearPlayer(serverLevel, serverPlayer);
        // If this first spawn fails, the last-spawn key stays unset and reads as 0, so the world
        // tick may roll once game time reaches 24000.
        if (spawned) {
            serverPlayer.sendSystemMessage(Component.translatable("entity.bookofdragons.hooligan_drifter.arrived").withStyle(ChatFormatting.YELLOW));
            playerData.putLong(NBT_KEY_LAST_SPAWN, serverLevel.getGameTime());
            // Reset chance after success
            playerData.putInt(NBT_KEY_SPAWN_CHANCE, 25);
        }
    }

    /**
     * Rolls for a drifter spawn for every unlocked player in the overworld.
     */
    public static void onWorldTick(Level level) {
        if (!(level instanceof ServerLevel serverLevel)) return;
        // Only the overworld tick rolls, so drifters never come from this path in other
        // dimensions.
        if (serverLevel.dimension() != Level.OVERWORLD) return;

        for (ServerPlayer player : serverLevel.getServer().getPlayerList().getPlayers()) {
            // The player list spans every dimension; players outside the overworld are skipped.
            if (player.level() != serverLevel) continue;
            if (player.isSpectator()) continue;

            CompoundTag playerData = player.getPersistentData();

            // MUST BE UNLOCKED FIRST
            if (!playerData.getBoolean(NBT_KEY_DRIFTER_UNLOCKED)) continue;

            // Check if ready to roll the dice
            long gameTime = serverLevel.getGameTime();
            // A missing key reads as 0.
            long lastCheck = playerData.getLong(NBT_KEY_LAST_SPAWN);

            // Example: a last roll at tick 10000 allows the next one at tick 34000.
            if (gameTime - lastCheck < DEFAULT_SPAWN_DELAY) continue;

            int chance = playerData.getInt(NBT_KEY_SPAWN_CHANCE);
            if (chance == 0) chance = 25; // Fallback safety

            // The Roll
            Random rand = new Random();
            boolean success = false;

            // nextInt(100) yields 0 to 99, so a chance of 25 succeeds 25 times in 100.
            if (rand.nextInt(100) < chance) {
                // inflate(100) widens the box by 100 blocks each way; any drifter already inside
                // it blocks this spawn, which counts as a failure.
                if (serverLevel.getEntitiesOfClass(HooliganDrifterEntity.class, player.getBoundingBox().inflate(100)).size() == 0) {
                    success = spawnDrifterNearPlayer(serverLevel, player);
                }
            }

            if (success) {
                playerData.putLong(NBT_KEY_LAST_SPAWN, gameTime);
                playerData.putInt(NBT_KEY_SPAWN_CHANCE, 25);
            } else {
                // A second, separate roll decides escalation: 25 becomes 50, and any other value
                // becomes 75, so the chance caps at 75.
                if (rand.nextInt(100) >= chance) {
                    int newChance = (chance == 25) ? 50 : 75;
                    playerData.putInt(NBT_KEY_SPAWN_CHANCE, newChance);
                }
                // Failures also reset the timer, so every outcome waits another 24000 ticks.
                playerData.putLong(NBT_KEY_LAST_SPAWN, gameTime);
            }
        }
    }

    /**
     * Makes up to 10 placement attempts and returns false when none fits or the entity cannot be
     * created.
     */
    private static boolean spawnDrifterNearPlayer(ServerLevel level, ServerPlayer player) {
        BlockPos playerPos = player.blockPosition();
        int radius = 48;
        BlockPos spawnPos = null;

        // Try to find a valid spot
        for (int i = 0; i < 10; i++) {
            // nextInt(96) - 48 gives an offset from -48 to 47 on each axis.
            int x = playerPos.getX() + (level.random.nextInt(radius * 2) - radius);
            int z = playerPos.getZ() + (level.random.nextInt(radius * 2) - radius);

            // Surface height of this column
            int y = level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z);
            BlockPos pos = new BlockPos(x, y, z);

            boolean isValid = Entities.spawnsOnGround(level, pos, ModEntities.HOOLIGAN_DRIFTER.get());

            // Besides the entity's ground spawn rule, the block below must render solid.
            if (isValid && level.getBlockState(pos.below()).isSolidRender(level, pos.below())) {
                spawnPos = pos;
                break;
            }
        }

        if (spawnPos == null) return false;

        HooliganDrifterEntity drifter = ModEntities.HOOLIGAN_DRIFTER.get().create(level);
        if (drifter != null) {
            // Adding 0.5 centres the drifter in the block.
            drifter.moveTo(spawnPos.getX() + 0.5, spawnPos.getY(), spawnPos.getZ() + 0.5, 0.0F, 0.0F);

            // Finalize spawn as an event spawn
            Entities.finalizeSpawn(drifter, level, level.getCurrentDifficultyAt(spawnPos), MobSpawnType.EVENT);

            // Long despawn delay (48000 ticks, approx 40 mins)
            drifter.setDespawnDelay(48000);

            // COMMAND IT TO MOVE TO PLAYER
            drifter.setWanderTarget(playerPos);
            // The home area is fixed at the player's position at spawn time and does not follow
            // the player.
            drifter.restrictTo(playerPos, 16);

            // MELEE WEAPON SETUP
            drifter.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_AXE));
            // A drop chance of 0 means the axe is never dropped.
            drifter.setDropChance(EquipmentSlot.MAINHAND, 0.0F);

            level.addFreshEntity(drifter);
            // A null player makes the horn audible to everyone in range, including the target
            // player.
            level.playSound(null, spawnPos, SoundEvents.GOAT_HORN_SOUND_VARIANTS.get(0).value(), SoundSource.NEUTRAL, 5.0F, 1.0F);
            return true;
        }
        return false;
    }
}

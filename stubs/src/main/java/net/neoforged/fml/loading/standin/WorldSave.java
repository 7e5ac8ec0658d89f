// Stand-in host: a saved world (what the game writes to disk), made from a running server and read back into a new one, so
// the console's "save" and "load" can act out a restart. Saved data, entities, placed blocks (with their block entities'
// own save and load) and the structure starts and generated chunks go through NBT.
package net.neoforged.fml.loading.standin;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

/**
 * The whole save lives in memory as NBT compounds held by this record, whereas the game writes its
 * levels to region files and each player's data to its own file on disk; nothing here touches
 * disk.
 */
record WorldSave(Map<ResourceKey<Level>, CompoundTag> savedData, Map<ResourceKey<Level>, CompoundTag> levels,
                 CompoundTag player, int permissionLevel, java.util.Set<String> advancements) {

    /** Writes every level's saved data, entities (with passengers) and block entities, and the player. */
    static WorldSave write(MinecraftServer server, ServerPlayer player) {
        Map<ResourceKey<Level>, CompoundTag> data = new LinkedHashMap<>();
        Map<ResourceKey<Level>, CompoundTag> levels = new LinkedHashMap<>();
        for (ServerLevel level : server.getAllLevels()) {
            level.getDataStorage().save();
            data.put(level.dimension(), level.getDataStorage().storedData().copy());
            CompoundTag tag = new CompoundTag();
            ListTag entities = new ListTag();
            for (Entity e : level.getAllEntities()) {
                if (e instanceof ServerPlayer || e.isPassenger() && e.getRootVehicle() instanceof ServerPlayer) continue;
                CompoundTag et = new CompoundTag();
                if (e.save(et)) entities.add(et);
            }
            tag.put("Entities", entities);
            ListTag blockEntities = new ListTag();
            for (BlockEntity be : level.blockEntities()) blockEntities.add(be.saveWithFullMetadata(level.registryAccess()));
            tag.put("BlockEntities", blockEntities);
            ListTag blocks = new ListTag();
            // Only the blocks this level reports as changed are written, each as its block state
            // plus a packed position, rather than whole chunks as the game saves them.
            level.changedBlocks().forEach((pos, state) -> {
                CompoundTag block = NbtUtils.writeBlockState(state);
                block.putLong("Pos", pos.asLong());
                blocks.add(block);
            });
            tag.put("Blocks", blocks);
            ListTag starts = new ListTag();
            for (StructureStart start : level.structureManager().starts()) {
                CompoundTag st = new CompoundTag();
                st.putString("id", BuiltInRegistries.STRUCTURE.getKey(start.getStructure()).toString());
                BoundingBox b = start.getBoundingBox();
                st.putIntArray("BB", new int[] {b.minX(), b.minY(), b.minZ(), b.maxX(), b.maxY(), b.maxZ()});
                starts.add(st);
            }
            tag.put("Structures", starts);
            tag.putLongArray("GeneratedChunks", List.copyOf(level.structureManager().generatedChunks()));
            tag.putLong("GameTime", level.getGameTime());
            tag.putLong("DayTime", level.getDayTime());
            // Only one biome per level is kept, the one at the origin, whereas the game's saved
            // chunks store their biomes section by section.
            level.getBiome(BlockPos.ZERO).unwrapKey().ifPresent(k -> tag.putString("Biome", k.location().toString()));
            levels.put(level.dimension(), tag);
        }
        CompoundTag playerTag = player == null ? null : player.saveWithoutId(new CompoundTag());
        int op = player == null ? 0 : server.getPlayerList().getPermissionLevel(player);
        java.util.Set<String> adv = player == null ? java.util.Set.of() : java.util.Set.copyOf(player.getAdvancements().awarded());
        return new WorldSave(data, levels, playerTag, op, adv);
    }

    /** Puts blocks, block entities, times and entities back into the new server's levels. */
    void restoreLevels(Launcher host, MinecraftServer server) {
        for (Map.Entry<ResourceKey<Level>, CompoundTag> e : levels.entrySet()) {
            ServerLevel level = server.createLevel(e.getKey());
            CompoundTag tag = e.getValue();
            level.setGameTime(tag.getLong("GameTime"));
            level.setDayTime(tag.getLong("DayTime"));
            if (tag.contains("Biome")) {
                var biome = net.minecraft.world.level.biome.Biomes.holder(ResourceKey.create(net.minecraft.core.registries.Registries.BIOME,
                        net.minecraft.resources.ResourceLocation.parse(tag.getString("Biome"))));
                if (biome != null) level.setBiome(biome);
            }
            for (long chunk : tag.getLongArray("GeneratedChunks")) level.structureManager().generatedChunks().add(chunk);
            for (Tag t : tag.getList("Structures", Tag.TAG_COMPOUND)) {
                CompoundTag st = (CompoundTag) t;
                Structure structure = BuiltInRegistries.STRUCTURE.get(ResourceLocation.parse(st.getString("id")));
                int[] b = st.getIntArray("BB");
                if (structure != null) level.structureManager().addStart(new StructureStart(structure, new BoundingBox(b[0], b[1], b[2], b[3], b[4], b[5])));
            }
            for (Tag t : tag.getList("Blocks", Tag.TAG_COMPOUND)) {
                level.storeBlockState(BlockPos.of(((CompoundTag) t).getLong("Pos")), NbtUtils.readBlockState((CompoundTag) t));
            }
            ListTag blockEntities = tag.getList("BlockEntities", Tag.TAG_COMPOUND);
            for (int i = 0; i < blockEntities.size(); i++) {
                CompoundTag bt = blockEntities.getCompound(i);
                BlockEntity be = level.getBlockEntity(new BlockPos(bt.getInt("x"), bt.getInt("y"), bt.getInt("z")));
                if (be != null) be.loadWithComponents(bt, level.registryAccess());
            }
            ListTag entities = tag.getList("Entities", Tag.TAG_COMPOUND);
            int count = 0;
            for (int i = 0; i < entities.size(); i++) {
                try {
                    Entity loaded = EntityType.loadEntityRecursive(entities.getCompound(i), level, entity -> entity);
                    if (loaded != null && addWithPassengers(level, loaded)) count++;
                } catch (RuntimeException | LinkageError ex) {
                    host.error("loading a saved entity " + entities.getCompound(i).getString("id"), ex);
                }
            }
            host.log("loaded " + count + " entities into " + e.getKey().location());
        }
    }

    private static boolean addWithPassengers(ServerLevel level, Entity entity) {
        if (!level.addLoadedEntity(entity)) return false;
        for (Entity p : entity.getPassengers()) addWithPassengers(level, p);
        return true;
    }

    void restorePlayer(ServerPlayer player) {
        if (this.player != null) player.load(this.player);
        // Advancements come back only as ids added straight to the awarded set, without the
        // per-criterion progress that the game's advancement data keeps.
        player.getAdvancements().awarded().addAll(advancements);
    }
}

// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.StructureSet: a data-pack set of structures and
// where their starts go (random_spread: one start per spacing x spacing chunk region, at a random chunk of it that keeps
// separation chunks from the next region's). It also does the game's structure step of chunk generation here: loadAll reads
// the worldgen data (structures, structure sets and the structure tags) as a world starts, and placeStarts places the starts
// that fall in a newly generated chunk and records them with the level's StructureManager.
package net.minecraft.world.level.levelgen.structure;

import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.FileToIdConverter;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.structure.structures.JigsawStructure;
import org.slf4j.Logger;

public record StructureSet(List<StructureSelectionEntry> structures, int spacing, int separation, int salt) {
    private static final Logger LOGGER = LogUtils.getLogger();

    public record StructureSelectionEntry(Structure structure, int weight) {}

    /** The chunk this set's start falls in, in the spacing region holding the given chunk. */
    public ChunkPos startChunk(long seed, int chunkX, int chunkZ) {
        int rx = Math.floorDiv(chunkX, spacing), rz = Math.floorDiv(chunkZ, spacing);
        RandomSource random = RandomSource.create(seed ^ salt ^ rx * 0x9E3779B97F4A7C15L ^ rz * 0xC2B2AE3D27D4EB4FL);
        return new ChunkPos(rx * spacing + random.nextInt(spacing - separation), rz * spacing + random.nextInt(spacing - separation));
    }

    /** Reads worldgen/structure and worldgen/structure_set (ids already registered are kept) and binds the structure tags. */
    public static void loadAll(ResourceManager resources) {
        for (Map.Entry<ResourceLocation, JsonObject> e : read(resources, "worldgen/structure").entrySet()) {
            if (BuiltInRegistries.STRUCTURE.containsKey(e.getKey())) continue;
            try {
                Registry.register(BuiltInRegistries.STRUCTURE, e.getKey(), JigsawStructure.fromJson(e.getValue(), resources));
            } catch (Exception ex) {
                LOGGER.error("Couldn't read structure {}", e.getKey(), ex);
            }
        }
        for (Map.Entry<ResourceLocation, JsonObject> e : read(resources, "worldgen/structure_set").entrySet()) {
            if (BuiltInRegistries.STRUCTURE_SET.containsKey(e.getKey())) continue;
            List<StructureSelectionEntry> structures = new ArrayList<>();
            for (JsonElement s : e.getValue().getAsJsonArray("structures")) {
                Structure structure = BuiltInRegistries.STRUCTURE.get(ResourceLocation.parse(s.getAsJsonObject().get("structure").getAsString()));
                if (structure != null) structures.add(new StructureSelectionEntry(structure, s.getAsJsonObject().get("weight").getAsInt()));
            }
            JsonObject placement = e.getValue().getAsJsonObject("placement");
            if (!placement.get("type").getAsString().equals("minecraft:random_spread")) {
                LOGGER.error("Structure set {}: only random_spread placement is read here", e.getKey());
                continue;
            }
            Registry.register(BuiltInRegistries.STRUCTURE_SET, e.getKey(), new StructureSet(structures, placement.get("spacing").getAsInt(),
                    placement.get("separation").getAsInt(), placement.get("salt").getAsInt()));
        }
    }

    private static Map<ResourceLocation, JsonObject> read(ResourceManager resources, String folder) {
        FileToIdConverter files = FileToIdConverter.json(folder);
        Map<ResourceLocation, JsonObject> out = new java.util.LinkedHashMap<>();
        for (Map.Entry<ResourceLocation, Resource> e : files.listMatchingResources(resources).entrySet()) {
            try (Reader in = e.getValue().openAsReader()) {
                out.put(files.fileToId(e.getKey()), JsonParser.parseReader(in).getAsJsonObject());
            } catch (Exception ex) {
                LOGGER.error("Couldn't read {}", e.getKey(), ex);
            }
        }
        return out;
    }

    /** Each set whose start falls in this new chunk starts one of its structures there (by weight, among those whose biome fits). */
    public static void placeStarts(ServerLevel level, ChunkPos chunk) {
        for (StructureSet set : BuiltInRegistries.STRUCTURE_SET) {
            if (!set.startChunk(level.getSeed(), chunk.x, chunk.z).equals(chunk)) continue;
            RandomSource random = RandomSource.create(level.getSeed() ^ chunk.toLong() ^ set.salt());
            List<StructureSelectionEntry> left = new ArrayList<>(set.structures());
            while (!left.isEmpty()) {
                int pick = random.nextInt(left.stream().mapToInt(StructureSelectionEntry::weight).sum());
                StructureSelectionEntry entry = left.get(0);
                for (StructureSelectionEntry e : left) if ((pick -= e.weight()) < 0) { entry = e; break; }
                left.remove(entry);
                StructureStart start = entry.structure() instanceof JigsawStructure jigsaw ? jigsaw.generate(level, chunk, random) : null;
                if (start == null) continue;
                level.structureManager().addStart(start);
                break;
            }
        }
    }
}

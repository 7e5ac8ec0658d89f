// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.structures.JigsawStructure, read from its data-pack
// JSON (worldgen/structure): the biomes it starts in, its start pool and its start height. Only the start piece is placed
// (one element of the start pool: its template, run through its processor list), as a structure of "size" 1 has.
package net.minecraft.world.level.levelgen.structure.structures;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

public class JigsawStructure extends Structure {
    private final Predicate<Holder<Biome>> biomes;
    private final List<Element> startPool;
    private final int startHeight;
    private final Heightmap.Types projectStartToHeightmap;

    /** One weighted element of a template pool: a template and the processors it is placed through. */
    private record Element(int weight, StructureTemplate template, List<StructureProcessor> processors) {}

    private JigsawStructure(Predicate<Holder<Biome>> biomes, List<Element> startPool, int startHeight, Heightmap.Types projectStartToHeightmap) {
        this.biomes = biomes;
        this.startPool = startPool;
        this.startHeight = startHeight;
        this.projectStartToHeightmap = projectStartToHeightmap;
    }

    /** Reads a "minecraft:jigsaw" structure, resolving its start pool, the pool's templates and processor lists. */
    public static JigsawStructure fromJson(JsonObject json, ResourceManager resources) throws IOException {
        if (!json.get("type").getAsString().equals("minecraft:jigsaw")) throw new IOException("only minecraft:jigsaw structures are read here");
        List<Element> pool = new ArrayList<>();
        for (JsonElement e : read(resources, "worldgen/template_pool", json.get("start_pool").getAsString()).getAsJsonArray("elements")) {
            // Each element is read as one template with a location, while Minecraft's pools also
            // hold feature, list and empty elements.
            JsonObject element = e.getAsJsonObject().getAsJsonObject("element");
            ResourceLocation location = ResourceLocation.parse(element.get("location").getAsString());
            StructureTemplate template;
            try (InputStream in = resources.open(location.withPath("structure/" + location.getPath() + ".nbt"))) {
                template = StructureTemplate.load(NbtIo.readCompressed(in));
            }
            JsonElement list = element.get("processors");
            JsonObject processors = list.isJsonPrimitive() ? read(resources, "worldgen/processor_list", list.getAsString()) : list.getAsJsonObject();
            List<StructureProcessor> out = new ArrayList<>();
            for (JsonElement p : processors.getAsJsonArray("processors")) {
                var type = BuiltInRegistries.STRUCTURE_PROCESSOR.get(ResourceLocation.parse(p.getAsJsonObject().get("processor_type").getAsString()));
                if (type == null) throw new IOException("unknown processor type in " + p);
                out.add(type.codec().codec().parse(JsonOps.INSTANCE, p).getOrThrow());
            }
            pool.add(new Element(e.getAsJsonObject().get("weight").getAsInt(), template, out));
        }
        JsonObject height = json.getAsJsonObject("start_height");
        // Only an absolute start_height is read, and a missing one gives 0; Minecraft's height
        // provider also takes above_bottom, below_top and random ranges.
        return new JigsawStructure(biomes(json.get("biomes")), pool, height == null ? 0 : height.get("absolute").getAsInt(),
                json.has("project_start_to_heightmap") ? Heightmap.Types.valueOf(json.get("project_start_to_heightmap").getAsString()) : null);
    }

    /** A biome list: "#tag", one id, or a list of ids. */
    private static Predicate<Holder<Biome>> biomes(JsonElement json) {
        if (json.isJsonPrimitive() && json.getAsString().startsWith("#")) {
            TagKey<Biome> tag = TagKey.create(Registries.BIOME, ResourceLocation.parse(json.getAsString().substring(1)));
            return biome -> biome.is(tag);
        }
        List<ResourceLocation> ids = new ArrayList<>();
        if (json.isJsonPrimitive()) ids.add(ResourceLocation.parse(json.getAsString()));
        else for (JsonElement id : json.getAsJsonArray()) ids.add(ResourceLocation.parse(id.getAsString()));
        return biome -> ids.stream().anyMatch(biome::is);
    }

    private static JsonObject read(ResourceManager resources, String folder, String id) throws IOException {
        ResourceLocation at = ResourceLocation.parse(id);
        try (Reader in = resources.openAsReader(at.withPath(folder + "/" + at.getPath() + ".json"))) {
            return JsonParser.parseReader(in).getAsJsonObject();
        }
    }

    /** Places the start piece at the chunk's corner when the biome there fits; null when it does not. */
    public StructureStart generate(ServerLevel level, ChunkPos chunk, RandomSource random) {
        int x = chunk.getMinBlockX(), z = chunk.getMinBlockZ();
        BlockPos at = new BlockPos(x, startHeight + (projectStartToHeightmap == null ? 0 : level.getHeight(projectStartToHeightmap, x, z)), z);
        if (startPool.isEmpty() || !biomes.test(level.getBiome(at))) return null;
        int pick = random.nextInt(startPool.stream().mapToInt(Element::weight).sum());
        Element element = startPool.get(0);
        for (Element e : startPool) if ((pick -= e.weight()) < 0) { element = e; break; }
        // No rotation is set, so the piece goes in unrotated; Minecraft gives a jigsaw start piece
        // a random rotation.
        StructurePlaceSettings settings = new StructurePlaceSettings();
        element.processors().forEach(settings::addProcessor);
        // The blocks are set in the level at once, while in Minecraft a start only records its
        // pieces, which are placed later chunk by chunk.
        element.template().placeInWorld(level, at, at, settings, random, Block.UPDATE_CLIENTS);
        return new StructureStart(this, element.template().getBoundingBox(at));
    }
}

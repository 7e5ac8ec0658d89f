// Stand-in for Minecraft's net.minecraft.resources.FileToIdConverter: maps ids to files under a folder with an extension, and back.
package net.minecraft.resources;

import java.util.List;
import java.util.Map;

import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

public class FileToIdConverter {
    private final String prefix;
    private final String extension;

    public FileToIdConverter(String prefix, String extension) {
        this.prefix = prefix;
        this.extension = extension;
    }

    public static FileToIdConverter json(String prefix) { return new FileToIdConverter(prefix, ".json"); }

    public ResourceLocation idToFile(ResourceLocation id) { return id.withPath(prefix + "/" + id.getPath() + extension); }

    public ResourceLocation fileToId(ResourceLocation file) {
        String path = file.getPath();
        return file.withPath(path.substring(prefix.length() + 1, path.length() - extension.length()));
    }

    public Map<ResourceLocation, Resource> listMatchingResources(ResourceManager manager) {
        return manager.listResources(prefix, id -> id.getPath().endsWith(extension));
    }

    public Map<ResourceLocation, List<Resource>> listMatchingResourceStacks(ResourceManager manager) {
        return manager.listResourceStacks(prefix, id -> id.getPath().endsWith(extension));
    }
}

// Stand-in for Minecraft's net.minecraft.server.packs.resources.ResourceManager: only what this project calls.
package net.minecraft.server.packs.resources;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;

public interface ResourceManager extends ResourceProvider {
    Set<String> getNamespaces();

    /** Every pack's copy of the resource, lowest pack first. */
    List<Resource> getResourceStack(ResourceLocation location);

    /** Resources under folder {@code path} (in every namespace) whose id passes the filter; the top pack's copy wins. */
    Map<ResourceLocation, Resource> listResources(String path, Predicate<ResourceLocation> filter);

    Map<ResourceLocation, List<Resource>> listResourceStacks(String path, Predicate<ResourceLocation> filter);

    Stream<PackResources> listPacks();

    /** Stand-in helper: the resources of this type found on the classpath (see MultiPackResourceManager.fromClasspath). */
    static ResourceManager classpath(PackType type) { return MultiPackResourceManager.fromClasspath(type); }
}

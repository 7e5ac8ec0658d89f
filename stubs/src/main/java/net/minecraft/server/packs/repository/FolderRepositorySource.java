// Stand-in for Minecraft's net.minecraft.server.packs.repository.FolderRepositorySource: only what this project calls.
package net.minecraft.server.packs.repository;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.stream.Stream;

import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PathPackResources;
import net.minecraft.world.level.validation.DirectoryValidator;

public class FolderRepositorySource {
    /** Reports every folder and .zip file in {@code folder} as a pack. */
    public static void discoverPacks(Path folder, DirectoryValidator validator, BiConsumer<Path, Pack.ResourcesSupplier> output) throws IOException {
        if (!Files.isDirectory(folder)) return;
        List<Path> entries;
        try (Stream<Path> list = Files.list(folder)) {
            entries = list.sorted().toList();
        }
        for (Path p : entries) {
            if (Files.isSymbolicLink(p) && !validator.isAllowed(p)) continue;
            boolean dir = Files.isDirectory(p);
            boolean zip = Files.isRegularFile(p) && p.getFileName().toString().toLowerCase(java.util.Locale.ROOT).endsWith(".zip");
            if (dir || zip) output.accept(p, supplier(p));
        }
    }

    private static Pack.ResourcesSupplier supplier(Path p) {
        return new Pack.ResourcesSupplier() {
            @Override
            public PackResources openPrimary(PackLocationInfo location) {
                try {
                    return PathPackResources.open(location, p);
                } catch (IOException e) {
                    throw new java.io.UncheckedIOException(e);
                }
            }

            // The metadata is ignored, so overlay folders it lists are not layered on, unlike
            // Minecraft, whose openFull wraps the primary pack with those overlays.
            @Override
            public PackResources openFull(PackLocationInfo location, Pack.Metadata metadata) { return openPrimary(location); }
        };
    }
}

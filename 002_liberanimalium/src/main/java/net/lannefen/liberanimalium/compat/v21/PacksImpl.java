/*
 * Creates packs through the pack API. It can wrap a resources supplier as a pack resources source,
 * build a Pack from an id, a title and placement settings, and scan a folder for pack candidates.
 */
package net.lannefen.liberanimalium.compat.v21;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackSelectionConfig;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.BuiltInPackSource;
import net.minecraft.server.packs.repository.FolderRepositorySource;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackSource;
import net.minecraft.world.level.validation.DirectoryValidator;

public final class PacksImpl {

    private PacksImpl() {}

    /**
     * fromName adapts a function of the pack location. Here every opening of the pack calls
     * supplier.get().
     */
    public static Pack.ResourcesSupplier fixed(Supplier<PackResources> supplier) {
        return BuiltInPackSource.fromName(location -> supplier.get());
    }

    /**
     * readMetaAndCreate returns null when the pack's metadata cannot be read, so callers must
     * handle null. No known-pack info is attached, and the final false means the pack's position
     * is not fixed.
     */
    @Nullable
    public static Pack create(String id, Component title, boolean required, Pack.ResourcesSupplier supplier, PackType type, Pack.Position position, PackSource source) {
        return Pack.readMetaAndCreate(new PackLocationInfo(id, title, source, Optional.empty()), supplier, type, new PackSelectionConfig(required, position, false));
    }

    /**
     * Each pack found under root is passed to found along with its path. The validator given here
     * accepts every path it is asked about.
     */
    public static void discover(Path root, BiConsumer<Path, Pack.ResourcesSupplier> found) throws IOException {
        FolderRepositorySource.discoverPacks(root, new DirectoryValidator(t -> true), found);
    }
}

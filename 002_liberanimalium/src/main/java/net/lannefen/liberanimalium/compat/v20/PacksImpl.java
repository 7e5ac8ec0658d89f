/*
 * Wraps vanilla pack creation and folder discovery. fixed turns a plain supplier into the
 * Pack.ResourcesSupplier that create expects, and discover hands each entry found in the folder,
 * with its supplier, to the given consumer.
 */
package net.lannefen.liberanimalium.compat.v20;

import java.io.IOException;
import java.nio.file.Path;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.FolderRepositorySource;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackSource;

/** Pack creation and folder discovery. */
public final class PacksImpl {
    private PacksImpl() {}

    public static Pack.ResourcesSupplier fixed(Supplier<PackResources> open) {
        // open.get() runs on every request, so each call may produce a new PackResources.
        return id -> open.get(); // the pack id is ignored
    }

    @Nullable
    public static Pack create(String id, Component title, boolean required,
                              Pack.ResourcesSupplier open, PackType type,
                              Pack.Position position, PackSource source) {
        // May return null, so callers must check the result before using the pack.
        return Pack.m_245429_(id, title, required, open, type, position, source);
    }

    /** Vanilla's folder discovery. */
    public static void discover(Path folder, BiConsumer<Path, Pack.ResourcesSupplier> out) throws IOException {
        FolderRepositorySource.m_247293_(folder, false, out);
    }
}

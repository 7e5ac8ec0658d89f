package net.lannefen.liberanimalium.compat;

import java.io.IOException;
import java.nio.file.Path;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.compat.v21.PacksImpl;
import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackSource;

/**
 * Creación y descubrimiento de paquetes, delegados a la rama.
 */
public final class Packs {

    private Packs() {}

    /** Un proveedor de recursos de paquete que siempre abre lo mismo. */
    public static Pack.ResourcesSupplier fixed(Supplier<PackResources> open) {
        // Every request returns whatever open supplies, regardless of which pack asks.
        return PacksImpl.fixed(open);
    }

    /** Crea el paquete con los datos dados, o nulo si no se pudo crear. */
    @Nullable
    public static Pack create(String id, Component title, boolean required,
                              Pack.ResourcesSupplier supplier, PackType packType,
                              Pack.Position position, PackSource source) {
        // May return null when the pack cannot be built. Callers must skip that pack rather than
        // add it.
        return PacksImpl.create(id, title, required, supplier, packType, position, source);
    }

    /** Recorre la carpeta y entrega cada paquete encontrado. */
    public static void discover(Path folder, BiConsumer<Path, Pack.ResourcesSupplier> onPack)
            throws IOException {
        // Each pack found is handed over with its own path. A failure while reading the folder
        // propagates as IOException.
        PacksImpl.discover(folder, onPack);
    }
}

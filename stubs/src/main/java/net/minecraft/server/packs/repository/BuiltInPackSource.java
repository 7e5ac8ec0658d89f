// Stand-in for Minecraft's net.minecraft.server.packs.repository.BuiltInPackSource: only what this project calls.
package net.minecraft.server.packs.repository;

import java.util.function.Function;

import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackResources;

public abstract class BuiltInPackSource implements RepositorySource {
    /** A supplier that opens the same way for primary and full access. */
    public static Pack.ResourcesSupplier fromName(Function<PackLocationInfo, PackResources> opener) {
        return new Pack.ResourcesSupplier() {
            @Override
            public PackResources openPrimary(PackLocationInfo location) { return opener.apply(location); }

            @Override
            public PackResources openFull(PackLocationInfo location, Pack.Metadata metadata) { return opener.apply(location); }
        };
    }
}

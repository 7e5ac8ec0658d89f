// Stand-in for Minecraft's net.minecraft.server.packs.repository.PackSource: only what this project calls.
package net.minecraft.server.packs.repository;

import net.minecraft.network.chat.Component;

public interface PackSource {
    PackSource DEFAULT = create(false);
    PackSource BUILT_IN = create(true);
    PackSource FEATURE = create(false);
    PackSource WORLD = create(true);
    PackSource SERVER = create(true);

    Component decorate(Component name);

    boolean shouldAddAutomatically();

    static PackSource create(boolean addAutomatically) {
        return new PackSource() {
            // Name comes back as is; the game labels names of non-default sources.
            @Override
            public Component decorate(Component name) { return name; }

            @Override
            public boolean shouldAddAutomatically() { return addAutomatically; }
        };
    }
}

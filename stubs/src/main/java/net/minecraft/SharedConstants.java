// Stand-in for Minecraft's net.minecraft.SharedConstants: only what this project calls.
package net.minecraft;

import net.minecraft.server.packs.PackType;

public final class SharedConstants {
    public static final int RESOURCE_PACK_FORMAT = 34;
    public static final int DATA_PACK_FORMAT = 48;
    public static final int WORLD_VERSION = 3955;
    public static final String VERSION_STRING = "1.21.1";
    public static final int TICKS_PER_SECOND = 20;

    /**
     * Built in with fixed values, where the game detects its version at startup.
     */
    private static final WorldVersion CURRENT = new WorldVersion() {
        @Override
        public String getId() { return VERSION_STRING; }

        @Override
        public String getName() { return VERSION_STRING; }

        @Override
        public DataVersion getDataVersion() { return new DataVersion(WORLD_VERSION, "main"); }

        @Override
        public int getProtocolVersion() { return 767; }

        @Override
        public int getPackVersion(PackType type) { return type == PackType.CLIENT_RESOURCES ? RESOURCE_PACK_FORMAT : DATA_PACK_FORMAT; }

        @Override
        public boolean isStable() { return true; }
    };

    private SharedConstants() {}

    public static WorldVersion getCurrentVersion() { return CURRENT; }
}

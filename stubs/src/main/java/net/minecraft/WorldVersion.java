// Stand-in for Minecraft's net.minecraft.WorldVersion: the running game version.
package net.minecraft;

import net.minecraft.server.packs.PackType;

public interface WorldVersion {
    String getId();

    String getName();

    DataVersion getDataVersion();

    int getProtocolVersion();

    int getPackVersion(PackType type);

    boolean isStable();

    /** The save-format version (net.minecraft.world.level.storage.DataVersion in the game). */
    record DataVersion(int version, String series) {
        public int getVersion() { return version; }

        public String getSeries() { return series; }
    }
}

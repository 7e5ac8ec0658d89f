// Stand-in for Minecraft's net.minecraft.server.packs.metadata.MetadataSectionSerializer: only what this project calls.
package net.minecraft.server.packs.metadata;

import com.google.gson.JsonObject;

public interface MetadataSectionSerializer<T> {
    String getMetadataSectionName();

    T fromJson(JsonObject json);
}

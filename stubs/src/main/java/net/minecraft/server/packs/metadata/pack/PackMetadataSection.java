// Stand-in for Minecraft's net.minecraft.server.packs.metadata.pack.PackMetadataSection: only what this project calls.
package net.minecraft.server.packs.metadata.pack;

import com.google.gson.JsonObject;
import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.metadata.MetadataSectionSerializer;
import net.minecraft.util.GsonHelper;

public record PackMetadataSection(Component description, int packFormat) {
    public static final MetadataSectionSerializer<PackMetadataSection> TYPE = new MetadataSectionSerializer<>() {
        @Override
        public String getMetadataSectionName() { return "pack"; }

        @Override
        public PackMetadataSection fromJson(JsonObject json) {
            // Description is read as plain text, default empty; the game parses a text component.
            return new PackMetadataSection(Component.literal(GsonHelper.getAsString(json, "description", "")), GsonHelper.getAsInt(json, "pack_format"));
        }
    };
}

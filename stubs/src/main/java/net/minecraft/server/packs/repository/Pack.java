// Stand-in for Minecraft's net.minecraft.server.packs.repository.Pack: only what this project calls.
package net.minecraft.server.packs.repository;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import javax.annotation.Nullable;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;
import net.minecraft.SharedConstants;
import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackSelectionConfig;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.metadata.pack.PackMetadataSection;
import net.minecraft.server.packs.resources.IoSupplier;
import org.slf4j.Logger;

/** A pack the game can select: where it comes from, how to open it, and its metadata. */
public class Pack {
    private static final Logger LOGGER = LogUtils.getLogger();

    private final PackLocationInfo location;
    private final ResourcesSupplier resources;
    private final Metadata metadata;
    private final PackSelectionConfig selectionConfig;

    public Pack(PackLocationInfo location, ResourcesSupplier resources, Metadata metadata, PackSelectionConfig selectionConfig) {
        this.location = location;
        this.resources = resources;
        this.metadata = metadata;
        this.selectionConfig = selectionConfig;
    }

    /** Reads the pack's metadata (from its "pack" section or pack.mcmeta); null when it has none. */
    @Nullable
    public static Pack readMetaAndCreate(PackLocationInfo location, ResourcesSupplier resources, PackType type, PackSelectionConfig config) {
        Metadata meta = readPackMetadata(location, resources, SharedConstants.getCurrentVersion().getPackVersion(type));
        return meta == null ? null : new Pack(location, resources, meta, config);
    }

    @Nullable
    public static Metadata readPackMetadata(PackLocationInfo location, ResourcesSupplier resources, int currentVersion) {
        try (PackResources pack = resources.openPrimary(location)) {
            PackMetadataSection section = pack.getMetadataSection(PackMetadataSection.TYPE);
            if (section == null) {
                IoSupplier<InputStream> root = pack.getRootResource(PackResources.PACK_META);
                if (root != null) {
                    try (InputStream in = root.get()) {
                        JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                        if (json.has("pack")) section = PackMetadataSection.TYPE.fromJson(json.getAsJsonObject("pack"));
                    }
                }
            }
            if (section == null) {
                LOGGER.warn("Missing metadata in pack {}", location.id());
                return null;
            }
            return new Metadata(section.description(), section.packFormat());
        } catch (IOException | RuntimeException e) {
            LOGGER.warn("Failed to read pack {} metadata", location.id(), e);
            return null;
        }
    }

    public PackLocationInfo location() { return location; }

    public String getId() { return location.id(); }

    public Component getTitle() { return location.title(); }

    public Component getDescription() { return metadata.description(); }

    public PackSource getPackSource() { return location.source(); }

    public boolean isRequired() { return selectionConfig.required(); }

    public boolean isFixedPosition() { return selectionConfig.fixedPosition(); }

    public Position getDefaultPosition() { return selectionConfig.defaultPosition(); }

    public PackSelectionConfig selectionConfig() { return selectionConfig; }

    public PackResources open() { return resources.openFull(location, metadata); }

    /**
     * Holds the raw pack_format, where the game's metadata holds the computed compatibility,
     * requested features and overlays.
     */
    public record Metadata(Component description, int packFormat) {
    }

    public interface ResourcesSupplier {
        PackResources openPrimary(PackLocationInfo location);

        PackResources openFull(PackLocationInfo location, Metadata metadata);
    }

    public enum Position {
        TOP, BOTTOM
    }
}

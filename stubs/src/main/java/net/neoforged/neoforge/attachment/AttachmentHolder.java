// Stand-in for NeoForge's net.neoforged.neoforge.attachment.AttachmentHolder: a map of attachments with NBT save/load and death copy.
package net.neoforged.neoforge.attachment;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nullable;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

public abstract class AttachmentHolder implements IAttachmentHolder {
    // Key under which an entity keeps its attachments in its save data.
    public static final String ATTACHMENTS_NBT_KEY = "neoforge:attachments";

    @Nullable
    private Map<AttachmentType<?>, Object> attachments;

    private Map<AttachmentType<?>, Object> attachmentMap() {
        if (attachments == null) attachments = new IdentityHashMap<>(4);
        return attachments;
    }

    // The object handed to default-value factories and serializers.
    protected IAttachmentHolder getExposedHolder() {
        return this;
    }

    @Override
    public final boolean hasAttachments() {
        return attachments != null && !attachments.isEmpty();
    }

    @Override
    public final boolean hasData(AttachmentType<?> type) {
        return attachments != null && attachments.containsKey(type);
    }

    @Override
    @SuppressWarnings("unchecked")
    public final <T> T getData(AttachmentType<T> type) {
        Objects.requireNonNull(type);
        T value = (T) attachmentMap().get(type);
        if (value == null) {
            value = type.createDefault(getExposedHolder());
            Objects.requireNonNull(value, "Default value of attachment type " + type + " is null");
            attachmentMap().put(type, value);
        }
        return value;
    }

    @Override
    @Nullable
    @SuppressWarnings("unchecked")
    public <T> T setData(AttachmentType<T> type, T data) {
        Objects.requireNonNull(type);
        Objects.requireNonNull(data);
        return (T) attachmentMap().put(type, data);
    }

    @Override
    @Nullable
    @SuppressWarnings("unchecked")
    public <T> T removeData(AttachmentType<T> type) {
        return attachments == null ? null : (T) attachments.remove(type);
    }

    @Override
    @Nullable
    @SuppressWarnings("unchecked")
    public <T> T getExistingDataOrNull(AttachmentType<T> type) {
        return attachments == null ? null : (T) attachments.get(type);
    }

    /** Serializable attachments as one compound keyed by attachment type id; null when there are none. */
    @Nullable
    public final CompoundTag serializeAttachments(HolderLookup.Provider provider) {
        if (attachments == null) return null;
        CompoundTag tag = null;
        for (Map.Entry<AttachmentType<?>, Object> entry : attachments.entrySet()) {
            Tag written = write(entry.getKey(), entry.getValue(), provider);
            if (written == null) continue;
            ResourceLocation id = NeoForgeRegistries.getExtraKey(NeoForgeRegistries.Keys.ATTACHMENT_TYPES, entry.getKey());
            if (id == null) continue;
            if (tag == null) tag = new CompoundTag();
            tag.put(id.toString(), written);
        }
        return tag;
    }

    public final void deserializeAttachments(HolderLookup.Provider provider, CompoundTag tag) {
        for (String key : tag.getAllKeys()) {
            AttachmentType<?> type = NeoForgeRegistries.attachmentType(ResourceLocation.parse(key));
            // Unknown ids and types without a serializer are skipped silently, whereas NeoForge
            // logs an error for an attachment id it does not know.
            if (type == null || type.serializer == null) continue;
            Object value = read(type, tag.get(key), provider);
            if (value != null) attachmentMap().put(type, value);
        }
    }

    @Nullable
    @SuppressWarnings("unchecked")
    private static <T, S extends Tag> Tag write(AttachmentType<T> type, Object value, HolderLookup.Provider provider) {
        if (type.serializer == null) return null;
        IAttachmentSerializer<S, T> serializer = (IAttachmentSerializer<S, T>) type.serializer;
        return serializer.write((T) value, provider);
    }

    @Nullable
    @SuppressWarnings("unchecked")
    private <T, S extends Tag> T read(AttachmentType<T> type, Tag tag, HolderLookup.Provider provider) {
        IAttachmentSerializer<S, T> serializer = (IAttachmentSerializer<S, T>) type.serializer;
        return serializer.read(getExposedHolder(), (S) tag, provider);
    }

    /**
     * Copies the attachments of {@code from} onto {@code to}: all serializable ones, or on death only
     * those marked copyOnDeath. Uses the type's copy handler when it has one, else a write/read round trip.
     */
    public static void copyAttachments(AttachmentHolder from, AttachmentHolder to, HolderLookup.Provider provider, boolean death) {
        if (from.attachments == null) return;
        for (Map.Entry<AttachmentType<?>, Object> entry : from.attachments.entrySet()) {
            AttachmentType<?> type = entry.getKey();
            if (type.serializer == null || (death && !type.copyOnDeath)) continue;
            Object copy = copy(type, entry.getValue(), to, provider);
            if (copy != null) to.attachmentMap().put(type, copy);
        }
    }

    @Nullable
    @SuppressWarnings("unchecked")
    private static <T> T copy(AttachmentType<T> type, Object value, AttachmentHolder to, HolderLookup.Provider provider) {
        if (type.copyHandler != null) return type.copyHandler.copy((T) value, to.getExposedHolder(), provider);
        Tag written = write(type, value, provider);
        return written == null ? null : to.read(type, written, provider);
    }
}

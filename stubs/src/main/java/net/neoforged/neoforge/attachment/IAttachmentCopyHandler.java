// Stand-in for NeoForge's net.neoforged.neoforge.attachment.IAttachmentCopyHandler: copies an attachment to a new holder.
package net.neoforged.neoforge.attachment;

import javax.annotation.Nullable;

import net.minecraft.core.HolderLookup;

@FunctionalInterface
public interface IAttachmentCopyHandler<T> {
    @Nullable
    T copy(T attachment, IAttachmentHolder holder, HolderLookup.Provider provider);
}

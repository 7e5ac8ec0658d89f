// Stand-in for the host API type net.neoforged.neoforge.attachment.IAttachmentSerializer (skeleton; no registry serves it).
package net.neoforged.neoforge.attachment;

public interface IAttachmentSerializer {
}

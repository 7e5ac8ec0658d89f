// Stand-in for the host API type net.neoforged.neoforge.attachment.IAttachmentHolder (skeleton; no registry serves it).
package net.neoforged.neoforge.attachment;

public class IAttachmentHolder {
}

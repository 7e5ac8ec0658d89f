// Stand-in for the host API type net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent (skeleton; no registry serves it).
package net.neoforged.neoforge.client.extensions.common;

public class RegisterClientExtensionsEvent {
}

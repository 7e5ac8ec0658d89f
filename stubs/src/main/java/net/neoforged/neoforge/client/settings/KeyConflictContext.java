// Stand-in for the host API type net.neoforged.neoforge.client.settings.KeyConflictContext (skeleton; no registry serves it).
package net.neoforged.neoforge.client.settings;

public class KeyConflictContext {
}

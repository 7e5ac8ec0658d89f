// Stand-in for the host API type net.minecraft.server.packs.resources.SimplePreparableReloadListener (skeleton; no registry serves it).
package net.minecraft.server.packs.resources;

public class SimplePreparableReloadListener {
}

// Stand-in for the host API type net.minecraft.server.packs.PackSelectionConfig (skeleton; no registry serves it).
package net.minecraft.server.packs;

public class PackSelectionConfig {
}

// Stand-in for Minecraft's net.minecraft.server.packs.PackSelectionConfig: only what this project calls.
package net.minecraft.server.packs;

import net.minecraft.server.packs.repository.Pack;

public record PackSelectionConfig(boolean required, Pack.Position defaultPosition, boolean fixedPosition) {
}

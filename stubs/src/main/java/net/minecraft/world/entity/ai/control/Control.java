// Stand-in for Minecraft's net.minecraft.world.entity.ai.control.Control: marker for mob controls.
package net.minecraft.world.entity.ai.control;

public interface Control {
}

// Stand-in for the host API type net.minecraft.core.component.DataComponents (skeleton; no registry serves it).
package net.minecraft.core.component;

public class DataComponents {
}

// Stand-in for the host API type net.minecraft.core.registries.Registries (skeleton; no registry serves it).
package net.minecraft.core.registries;

public class Registries {
}

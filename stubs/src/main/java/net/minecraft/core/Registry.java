// Stand-in for the host API type net.minecraft.core.Registry (skeleton; no registry serves it).
package net.minecraft.core;

public class Registry {
}

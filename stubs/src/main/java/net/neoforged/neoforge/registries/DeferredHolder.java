// Stand-in for the host API type net.neoforged.neoforge.registries.DeferredHolder (skeleton; no registry serves it).
package net.neoforged.neoforge.registries;

public class DeferredHolder {
}

// Stand-in for the host API type net.neoforged.neoforge.common.NeoForge (skeleton; no registry serves it).
package net.neoforged.neoforge.common;

public class NeoForge {
}

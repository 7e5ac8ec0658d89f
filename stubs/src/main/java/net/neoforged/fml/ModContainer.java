// Stand-in for the host API type net.neoforged.fml.ModContainer (skeleton; no registry serves it).
package net.neoforged.fml;

public class ModContainer {
}

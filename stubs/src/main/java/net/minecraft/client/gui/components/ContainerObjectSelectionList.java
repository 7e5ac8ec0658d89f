// Stand-in for the host API type net.minecraft.client.gui.components.ContainerObjectSelectionList (skeleton; no registry serves it).
package net.minecraft.client.gui.components;

public class ContainerObjectSelectionList {
    public static class Entry {
    }
}

// Stand-in for Minecraft's net.minecraft.client.gui.ComponentPath: the chain of listeners from a container down to the focused one.
package net.minecraft.client.gui;

import net.minecraft.client.gui.components.events.ContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;

/**
 * A focus chain from container to leaf; applyFocus sets each container's focused child going down,
 * then the leaf's flag.
 */
public interface ComponentPath {
    GuiEventListener component();

    void applyFocus(boolean focused);

    static ComponentPath leaf(GuiEventListener component) {
        return new Leaf(component);
    }

    static ComponentPath path(ContainerEventHandler component, ComponentPath childPath) {
        return childPath == null ? null : new Path(component, childPath);
    }

    static ComponentPath path(GuiEventListener leaf, ContainerEventHandler... parents) {
        ComponentPath path = leaf(leaf);
        for (ContainerEventHandler parent : parents) path = path(parent, path);
        return path;
    }

    record Leaf(GuiEventListener component) implements ComponentPath {
        @Override
        public void applyFocus(boolean focused) {
            component.setFocused(focused);
        }
    }

    record Path(ContainerEventHandler component, ComponentPath childPath) implements ComponentPath {
        @Override
        public void applyFocus(boolean focused) {
            component.setFocused(focused ? childPath.component() : null);
            childPath.applyFocus(focused);
        }
    }
}

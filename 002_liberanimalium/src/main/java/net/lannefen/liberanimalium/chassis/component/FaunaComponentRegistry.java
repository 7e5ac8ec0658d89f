package net.lannefen.liberanimalium.chassis.component;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;

/**
 * Components are kept in registration order, and ticks, saves, loads and sync callbacks fan out in
 * that order.
 */
public class FaunaComponentRegistry {

    private final FaunaBase host;
    private final List<IFaunaComponent> components = new ArrayList<>();
    private final Map<Class<? extends IFaunaComponent>, IFaunaComponent> componentMap = new HashMap<>();

    public FaunaComponentRegistry(FaunaBase host) {
        this.host = host;
    }

    /** Register a component and attach it to the Fauna host. */
    public <T extends IFaunaComponent> void register(T component) {
        components.add(component);
        // A second instance of the same class replaces the lookup entry, but both stay in the list
        // and both are ticked and saved.
        componentMap.put(component.getClass(), component);
        // Map all interfaces extending IFaunaComponent that the component implements
        indexHierarchy(component.getClass(), component);
        // onAttach runs after indexing, so the component can already be looked up when it
        // attaches.
        component.onAttach(host);
    }

    /**
     * Index all interfaces and their subinterfaces that extend IFaunaComponent,
     * so components can also be looked up by those interfaces.
     */
    private void indexHierarchy(Class<?> clazz, IFaunaComponent component) {
        if (clazz == null || clazz == Object.class) {
            return;
        }

        // Check all directly implemented interfaces
        for (Class<?> iface : clazz.getInterfaces()) {
            // IFaunaComponent itself is not indexed. When components share an interface, the last
            // one registered wins.
            if (IFaunaComponent.class.isAssignableFrom(iface) && iface != IFaunaComponent.class) {
                componentMap.put(iface.asSubclass(IFaunaComponent.class), component);
                // Recursively index this interface's super-interfaces
                indexHierarchy(iface, component);
            }
        }

        // Also check superclass
        indexHierarchy(clazz.getSuperclass(), component);
    }

    /** Look up a component by its concrete class or an indexed interface. */
    @SuppressWarnings("unchecked")
    public <T extends IFaunaComponent> T get(Class<T> componentClass) {
        // Returns null when nothing is under that exact key; superclasses are walked only for
        // their interfaces and are never keys themselves.
        return (T) componentMap.get(componentClass);
    }

    /**
     * Get all registered components of a specific type.
     */
    public <T extends IFaunaComponent> List<T> getAll(Class<T> componentClass) {
        // This is a new list in registration order, matched with isInstance, so subclasses are
        // included.
        List<T> result = new ArrayList<>();
        for (IFaunaComponent c : components) {
            if (componentClass.isInstance(c)) {
                result.add(componentClass.cast(c));
            }
        }
        return result;
    }

    /** Fan out server ticks to all components. */
    public void tickServer() {
        for (IFaunaComponent component : components) {
            component.serverTick();
        }
    }

    /** Fan out client ticks to all components. */
    public void tickClient() {
        for (IFaunaComponent component : components) {
            component.clientTick();
        }
    }

    /** Fan out saves to all components. */
    public void saveAll(CompoundTag tag) {
        for (IFaunaComponent component : components) {
            // All components write into the same tag, so their key names must not collide.
            component.save(tag);
        }
    }

    /** Fan out loads to all components. */
    public void loadAll(CompoundTag tag) {
        for (IFaunaComponent component : components) {
            component.load(tag);
        }
    }

    /** Fan synchronization callbacks to all components. */
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        for (IFaunaComponent component : components) {
            component.onSyncedDataUpdated(key);
        }
    }
}

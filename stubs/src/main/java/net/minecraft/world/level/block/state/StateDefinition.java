// Stand-in for Minecraft's net.minecraft.world.level.block.state.StateDefinition: every state a block can take.
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.common.collect.ImmutableList;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;

public class StateDefinition<O, S> {
    private final ImmutableList<S> states;

    @SuppressWarnings("unchecked")
    public StateDefinition(Block owner, List<Property<?>> properties) {
        List<Map<Property<?>, Comparable<?>>> combos = new ArrayList<>();
        combos.add(new LinkedHashMap<>());
        for (Property<?> p : properties) {
            List<Map<Property<?>, Comparable<?>>> next = new ArrayList<>();
            for (Map<Property<?>, Comparable<?>> c : combos) {
                for (Comparable<?> v : p.getPossibleValues()) {
                    Map<Property<?>, Comparable<?>> m = new LinkedHashMap<>(c);
                    m.put(p, v);
                    next.add(m);
                }
            }
            combos = next;
        }
        ImmutableList.Builder<S> out = ImmutableList.builder();
        // Each state is built on its own, with no links to the others, so setValue on it makes a
        // new object instead of returning one of these.
        for (Map<Property<?>, Comparable<?>> c : combos) out.add((S) new BlockState(owner, c));
        this.states = out.build();
    }

    public ImmutableList<S> getPossibleStates() {
        return states;
    }
}

// Stand-in for Minecraft's net.minecraft.world.level.block.state.properties.BooleanProperty: only what this project calls.
package net.minecraft.world.level.block.state.properties;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

public class BooleanProperty extends Property<Boolean> {
    protected BooleanProperty(String name) { super(name, Boolean.class); }

    public static BooleanProperty create(String name) { return new BooleanProperty(name); }

    @Override public Collection<Boolean> getPossibleValues() { return List.of(true, false); }

    @Override public String getName(Boolean value) { return value.toString(); }

    @Override public Optional<Boolean> getValue(String name) {
        if ("true".equals(name)) return Optional.of(true);
        if ("false".equals(name)) return Optional.of(false);
        return Optional.empty();
    }
}

// Stand-in for Minecraft's net.minecraft.client.gui.components.CycleButton: a button that steps through a list of values.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;
import net.minecraft.network.chat.Component;

public class CycleButton<T> extends AbstractButton {
    private final Component name;
    private final List<T> values;
    private final Function<T, Component> valueStringifier;
    private final OnValueChange<T> onValueChange;
    private final OptionalTooltip<T> tooltipSupplier;
    private final boolean displayOnlyValue;
    private int index;
    private T value;

    CycleButton(int x, int y, int width, int height, Component message, Component name, int index, T value, List<T> values,
                Function<T, Component> valueStringifier, OnValueChange<T> onValueChange, OptionalTooltip<T> tooltipSupplier,
                boolean displayOnlyValue) {
        super(x, y, width, height, message);
        this.name = name;
        this.index = index;
        this.value = value;
        this.values = values;
        this.valueStringifier = valueStringifier;
        this.onValueChange = onValueChange;
        this.tooltipSupplier = tooltipSupplier;
        this.displayOnlyValue = displayOnlyValue;
        updateTooltip();
    }

    private void updateTooltip() {
        setTooltip(tooltipSupplier.apply(value));
    }

    @Override
    public void onPress() {
        cycleValue(net.minecraft.client.gui.screens.Screen.hasShiftDown() ? -1 : 1);
    }

    private void cycleValue(int delta) {
        if (values.isEmpty()) return;
        index = Math.floorMod(index + delta, values.size());
        T next = values.get(index);
        updateValue(next);
        onValueChange.onValueChange(this, next);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (scrollY > 0) cycleValue(-1);
        else if (scrollY < 0) cycleValue(1);
        return true;
    }

    public void setValue(T value) {
        int i = values.indexOf(value);
        if (i != -1) index = i;
        updateValue(value);
    }

    private void updateValue(T value) {
        this.value = value;
        setMessage(createLabelForValue(value));
        updateTooltip();
    }

    private Component createLabelForValue(T value) {
        Component shown = valueStringifier.apply(value);
        return displayOnlyValue ? shown : optionNameValue(name, shown);
    }

    static Component optionNameValue(Component name, Component value) {
        // Builds the label by joining the name, ": " and the value as literal text. Minecraft uses
        // a translatable option-value text instead, so this label does not follow the game
        // language.
        return Component.literal("").append(name).append(": ").append(value);
    }

    public T getValue() {
        return value;
    }

    public static <T> Builder<T> builder(Function<T, Component> valueStringifier) {
        return new Builder<>(valueStringifier);
    }

    public static Builder<Boolean> booleanBuilder(Component on, Component off) {
        // Values run FALSE then TRUE, which is the reverse of Minecraft's order. So when no
        // initial value is given, create takes index 0 and the button starts at false, where the
        // game starts at true.
        return new Builder<Boolean>(b -> b ? on : off).withValues(List.of(Boolean.FALSE, Boolean.TRUE));
    }

    public static Builder<Boolean> onOffBuilder() {
        // ON and OFF are fixed literals here, while Minecraft uses its translatable on and off
        // texts.
        return new Builder<Boolean>(b -> b ? Component.literal("ON") : Component.literal("OFF"))
                .withValues(List.of(Boolean.FALSE, Boolean.TRUE));
    }

    public static Builder<Boolean> onOffBuilder(boolean initial) {
        return onOffBuilder().withInitialValue(initial);
    }

    @FunctionalInterface
    public interface OnValueChange<T> {
        void onValueChange(CycleButton<T> button, T value);
    }

    @FunctionalInterface
    public interface OptionalTooltip<T> {
        Tooltip apply(T value);
    }

    public static class Builder<T> {
        private int initialIndex;
        private T initialValue;
        private final Function<T, Component> valueStringifier;
        private OptionalTooltip<T> tooltipSupplier = v -> null;
        private List<T> values = List.of();
        private boolean displayOnlyValue;

        public Builder(Function<T, Component> valueStringifier) {
            this.valueStringifier = valueStringifier;
        }

        public Builder<T> withValues(Collection<T> values) {
            this.values = new ArrayList<>(values);
            return this;
        }

        @SafeVarargs
        public final Builder<T> withValues(T... values) {
            return withValues(Arrays.asList(values));
        }

        public Builder<T> withInitialValue(T value) {
            this.initialValue = value;
            int i = values.indexOf(value);
            if (i != -1) initialIndex = i;
            return this;
        }

        public Builder<T> withTooltip(OptionalTooltip<T> tooltipSupplier) {
            this.tooltipSupplier = tooltipSupplier;
            return this;
        }

        public Builder<T> displayOnlyValue() {
            this.displayOnlyValue = true;
            return this;
        }

        public CycleButton<T> create(Component message) {
            return create(0, 0, 150, 20, message);
        }

        public CycleButton<T> create(int x, int y, int width, int height, Component name) {
            return create(x, y, width, height, name, (button, value) -> {});
        }

        public CycleButton<T> create(int x, int y, int width, int height, Component name, OnValueChange<T> onValueChange) {
            if (values.isEmpty()) throw new IllegalStateException("No values for cycle button");
            T value = initialValue != null ? initialValue : values.get(initialIndex);
            int index = values.indexOf(value);
            if (index == -1) index = initialIndex;
            Component shown = valueStringifier.apply(value);
            Component label = displayOnlyValue ? shown : optionNameValue(name, shown);
            return new CycleButton<>(x, y, width, height, label, name, index, value, values, valueStringifier, onValueChange,
                    tooltipSupplier, displayOnlyValue);
        }
    }
}

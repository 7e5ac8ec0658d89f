// Stand-in for Minecraft's net.minecraft.client.OptionInstance: a named, settable option value.
package net.minecraft.client;

import java.util.function.Consumer;

public final class OptionInstance<T> {
    private final String caption;
    private T value;
    private final Consumer<T> onValueUpdate;

    public OptionInstance(String caption, T initialValue) {
        this(caption, initialValue, v -> {});
    }

    public OptionInstance(String caption, T initialValue, Consumer<T> onValueUpdate) {
        this.caption = caption;
        this.value = initialValue;
        this.onValueUpdate = onValueUpdate;
    }

    public T get() {
        return value;
    }

    /**
     * Stores any non-null new value unchecked; Minecraft's OptionInstance first validates it
     * against the option's allowed values.
     */
    public void set(T value) {
        if (value == null) return;
        if (!value.equals(this.value)) {
            this.value = value;
            onValueUpdate.accept(value);
        }
    }

    @Override
    public String toString() {
        return caption;
    }
}

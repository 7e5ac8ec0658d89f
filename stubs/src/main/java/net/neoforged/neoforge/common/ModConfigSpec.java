// Stand-in for NeoForge's net.neoforged.neoforge.common.ModConfigSpec: a typed config spec over a night-config TOML tree.
package net.neoforged.neoforge.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.core.InMemoryFormat;
import com.electronwill.nightconfig.core.UnmodifiableConfig;

import org.apache.commons.lang3.tuple.Pair;

import net.neoforged.fml.config.IConfigSpec;
import net.neoforged.fml.config.ModConfig;

public class ModConfigSpec implements IConfigSpec {
    private final UnmodifiableConfig values;
    private final List<ConfigValue<?>> allValues;
    private final Map<List<String>, String> levelComments;
    private final Map<List<String>, String> levelTranslationKeys;
    private ModConfig owner;
    private CommentedConfig data;

    private ModConfigSpec(UnmodifiableConfig values, List<ConfigValue<?>> allValues,
                          Map<List<String>, String> levelComments, Map<List<String>, String> levelTranslationKeys) {
        this.values = values;
        this.allValues = allValues;
        this.levelComments = levelComments;
        this.levelTranslationKeys = levelTranslationKeys;
    }

    /** Every value by path: entries are {@link ConfigValue}s or nested sections. */
    public UnmodifiableConfig getValues() {
        return values;
    }

    @Override
    public boolean isLoaded() {
        return data != null;
    }

    public String getLevelComment(List<String> path) {
        return levelComments.get(path);
    }

    public String getLevelTranslationKey(List<String> path) {
        return levelTranslationKeys.get(path);
    }

    public void save() {
        if (owner == null) throw new IllegalStateException("Cannot save config value without assigned Config object present");
        owner.save();
    }

    @Override
    public void acceptConfig(ModConfig config, CommentedConfig data) {
        this.owner = data == null ? null : config;
        this.data = data;
    }

    CommentedConfig data() {
        return data;
    }

    @Override
    public boolean correct(CommentedConfig data) {
        CommentedConfig fixed = ModConfig.newConfig();
        boolean changed = false;
        for (Map.Entry<List<String>, String> level : levelComments.entrySet()) {
            fixed.set(level.getKey(), ModConfig.newConfig());
        }
        for (ConfigValue<?> value : allValues) {
            Object raw = data.get(value.path);
            Object good = value.accept(raw);
            if (good == null) {
                good = value.storedDefault();
                changed = true;
            } else if (!good.equals(raw)) {
                changed = true;
            }
            fixed.set(value.path, good);
            if (value.comment != null) fixed.setComment(value.path, value.comment);
        }
        for (Map.Entry<List<String>, String> level : levelComments.entrySet()) {
            if (level.getValue() != null) fixed.setComment(level.getKey(), level.getValue());
        }
        if (!sameKeys(data, fixed)) changed = true;
        data.clear();
        for (CommentedConfig.Entry entry : fixed.entrySet()) {
            data.set(List.of(entry.getKey()), entry.getRawValue());
            String comment = fixed.getComment(List.of(entry.getKey()));
            if (comment != null) data.setComment(List.of(entry.getKey()), comment);
        }
        return changed;
    }

    private static boolean sameKeys(UnmodifiableConfig a, UnmodifiableConfig b) {
        if (!a.valueMap().keySet().equals(b.valueMap().keySet())) return false;
        for (UnmodifiableConfig.Entry entry : b.entrySet()) {
            if (entry.getRawValue() instanceof UnmodifiableConfig sub) {
                if (!(a.getRaw(List.of(entry.getKey())) instanceof UnmodifiableConfig other) || !sameKeys(other, sub)) return false;
            }
        }
        return true;
    }

    public static class Builder {
        private final Config storage = Config.of(LinkedHashMap::new, InMemoryFormat.withUniversalSupport());
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private final Map<List<String>, String> levelComments = new LinkedHashMap<>();
        private final Map<List<String>, String> levelTranslationKeys = new LinkedHashMap<>();
        private final List<String> currentPath = new ArrayList<>();
        private String[] comment;
        private String translation;

        public Builder() {
        }

        public Builder comment(String... comment) {
            this.comment = comment;
            return this;
        }

        public Builder translation(String translationKey) {
            this.translation = translationKey;
            return this;
        }

        public Builder push(String path) {
            return push(split(path));
        }

        public Builder push(List<String> path) {
            currentPath.addAll(path);
            List<String> full = List.copyOf(currentPath);
            levelComments.put(full, joinComment(takeComment()));
            if (translation != null) levelTranslationKeys.put(full, translation);
            translation = null;
            if (storage.get(full) == null) storage.set(full, Config.of(LinkedHashMap::new, InMemoryFormat.withUniversalSupport()));
            return this;
        }

        public Builder pop() {
            return pop(1);
        }

        public Builder pop(int count) {
            if (count > currentPath.size()) throw new IllegalArgumentException("Attempted to pop " + count + " elements when we only had: " + currentPath);
            for (int i = 0; i < count; i++) currentPath.remove(currentPath.size() - 1);
            return this;
        }

        public <T> ConfigValue<T> define(String path, T defaultValue) {
            Objects.requireNonNull(defaultValue, "Default value can not be null");
            Class<?> clazz = defaultValue.getClass();
            return define(path, defaultValue, o -> o != null && clazz.isAssignableFrom(o.getClass()));
        }

        public <T> ConfigValue<T> define(String path, T defaultValue, Predicate<Object> validator) {
            Objects.requireNonNull(defaultValue, "Default value can not be null");
            return add(new ConfigValue<T>(fullPath(path), () -> defaultValue, validator, null), "");
        }

        public BooleanValue define(String path, boolean defaultValue) {
            return add(new BooleanValue(fullPath(path), defaultValue), "");
        }

        public DoubleValue defineInRange(String path, double defaultValue, double min, double max) {
            return add(new DoubleValue(fullPath(path), defaultValue, min, max), "Range: " + min + " ~ " + max);
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            return add(new IntValue(fullPath(path), defaultValue, min, max), "Range: " + min + " ~ " + max);
        }

        public LongValue defineInRange(String path, long defaultValue, long min, long max) {
            return add(new LongValue(fullPath(path), defaultValue, min, max), "Range: " + min + " ~ " + max);
        }

        public <V extends Enum<V>> EnumValue<V> defineEnum(String path, V defaultValue) {
            StringBuilder allowed = new StringBuilder("Allowed Values: ");
            V[] constants = defaultValue.getDeclaringClass().getEnumConstants();
            for (int i = 0; i < constants.length; i++) {
                if (i > 0) allowed.append(", ");
                allowed.append(constants[i].name());
            }
            return add(new EnumValue<>(fullPath(path), defaultValue), allowed.toString());
        }

        public <T> ConfigValue<List<? extends T>> defineList(String path, List<? extends T> defaultValue, Predicate<Object> elementValidator) {
            List<? extends T> copy = List.copyOf(defaultValue);
            Predicate<Object> listValidator = o -> o instanceof List<?> list && list.stream().allMatch(elementValidator);
            return add(new ConfigValue<List<? extends T>>(fullPath(path), () -> copy, listValidator, null), "");
        }

        private <V extends ConfigValue<?>> V add(V value, String extraComment) {
            if (storage.get(value.path) != null && !(storage.get(value.path) instanceof Config)) {
                throw new IllegalArgumentException("Config value " + String.join(".", value.path) + " defined twice");
            }
            StringBuilder text = new StringBuilder();
            String[] lines = takeComment();
            if (lines != null) text.append(String.join("\n", lines));
            if (!extraComment.isEmpty()) {
                if (text.length() > 0) text.append('\n');
                text.append(extraComment);
            }
            value.comment = text.length() == 0 ? null : text.toString();
            value.translationKey = translation;
            translation = null;
            storage.set(value.path, value);
            values.add(value);
            return value;
        }

        private String[] takeComment() {
            String[] c = comment;
            comment = null;
            return c;
        }

        private String joinComment(String[] lines) {
            return lines == null ? null : String.join("\n", lines);
        }

        private List<String> fullPath(String path) {
            List<String> full = new ArrayList<>(currentPath);
            full.addAll(split(path));
            return Collections.unmodifiableList(full);
        }

        private static List<String> split(String path) {
            return Arrays.asList(path.split("\\."));
        }

        public <T> Pair<T, ModConfigSpec> configure(Function<Builder, T> consumer) {
            T o = consumer.apply(this);
            return Pair.of(o, this.build());
        }

        public ModConfigSpec build() {
            if (!currentPath.isEmpty()) throw new IllegalStateException("Unbalanced push/pop in config spec: still inside " + currentPath);
            ModConfigSpec spec = new ModConfigSpec(storage, List.copyOf(values), new LinkedHashMap<>(levelComments), Map.copyOf(levelTranslationKeys));
            for (ConfigValue<?> value : values) value.spec = spec;
            return spec;
        }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        final List<String> path;
        final Supplier<T> defaultSupplier;
        final Predicate<Object> validator;
        String comment;
        String translationKey;
        ModConfigSpec spec;

        ConfigValue(List<String> path, Supplier<T> defaultSupplier, Predicate<Object> validator, Object unused) {
            this.path = path;
            this.defaultSupplier = defaultSupplier;
            this.validator = validator;
        }

        public List<String> getPath() {
            return path;
        }

        public T getDefault() {
            return defaultSupplier.get();
        }

        public String getTranslationKey() {
            return translationKey;
        }

        public ModConfigSpec getSpec() {
            return spec;
        }

        @Override
        public T get() {
            if (spec == null) throw new IllegalStateException("Cannot get config value before spec is built");
            if (!spec.isLoaded()) throw new IllegalStateException("Cannot get config value before config is loaded.");
            Object raw = spec.data().get(path);
            if (raw == null) return getDefault();
            return convert(raw);
        }

        public T getRaw() {
            return get();
        }

        public void set(T value) {
            if (spec == null || !spec.isLoaded()) throw new IllegalStateException("Cannot set config value before config is loaded.");
            spec.data().set(path, toStored(value));
        }

        public void save() {
            if (spec == null) throw new IllegalStateException("Cannot save config value before spec is built");
            spec.save();
        }

        /**
         * Does nothing here: this stub keeps no cached value and get reads the loaded config on
         * every call, whereas NeoForge caches the value after the first read and this method drops
         * that cache.
         */
        public void clearCache() {
        }

        @SuppressWarnings("unchecked")
        T convert(Object raw) {
            return (T) raw;
        }

        Object toStored(T value) {
            return value;
        }

        Object storedDefault() {
            return toStored(getDefault());
        }

        // The value to keep for what was read from the file, or null when it must be reset.
        Object accept(Object raw) {
            return raw != null && validator.test(raw) ? raw : null;
        }

        @Override
        public String toString() {
            return String.join(".", path);
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, boolean defaultValue) {
            super(path, () -> defaultValue, o -> o instanceof Boolean, null);
        }

        public boolean getAsBoolean() {
            return get();
        }

        public boolean isTrue() {
            return get();
        }

        public boolean isFalse() {
            return !get();
        }

        @Override
        Object accept(Object raw) {
            if (raw instanceof String s && (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("false"))) return Boolean.parseBoolean(s);
            return super.accept(raw);
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        private final double min;
        private final double max;

        DoubleValue(List<String> path, double defaultValue, double min, double max) {
            super(path, () -> defaultValue, o -> o instanceof Number, null);
            this.min = min;
            this.max = max;
        }

        @Override
        Double convert(Object raw) {
            return ((Number) raw).doubleValue();
        }

        @Override
        Object accept(Object raw) {
            if (!(raw instanceof Number n)) return null;
            double d = n.doubleValue();
            return d >= min && d <= max ? Double.valueOf(d) : null;
        }

        public double getAsDouble() {
            return get();
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        private final int min;
        private final int max;

        IntValue(List<String> path, int defaultValue, int min, int max) {
            super(path, () -> defaultValue, o -> o instanceof Number, null);
            this.min = min;
            this.max = max;
        }

        @Override
        Integer convert(Object raw) {
            return ((Number) raw).intValue();
        }

        @Override
        Object accept(Object raw) {
            if (!(raw instanceof Number n) || n.doubleValue() != Math.rint(n.doubleValue())) return null;
            long l = n.longValue();
            return l >= min && l <= max ? Integer.valueOf((int) l) : null;
        }

        public int getAsInt() {
            return get();
        }
    }

    public static class LongValue extends ConfigValue<Long> {
        private final long min;
        private final long max;

        LongValue(List<String> path, long defaultValue, long min, long max) {
            super(path, () -> defaultValue, o -> o instanceof Number, null);
            this.min = min;
            this.max = max;
        }

        @Override
        Long convert(Object raw) {
            return ((Number) raw).longValue();
        }

        @Override
        Object accept(Object raw) {
            if (!(raw instanceof Number n)) return null;
            long l = n.longValue();
            return l >= min && l <= max ? Long.valueOf(l) : null;
        }

        public long getAsLong() {
            return get();
        }
    }

    public static class EnumValue<T extends Enum<T>> extends ConfigValue<T> {
        private final Class<T> clazz;

        EnumValue(List<String> path, T defaultValue) {
            super(path, () -> defaultValue, o -> true, null);
            this.clazz = defaultValue.getDeclaringClass();
        }

        @Override
        T convert(Object raw) {
            T value = parse(raw);
            return value != null ? value : getDefault();
        }

        private T parse(Object raw) {
            if (clazz.isInstance(raw)) return clazz.cast(raw);
            if (raw instanceof String s) {
                for (T constant : clazz.getEnumConstants()) {
                    if (constant.name().equalsIgnoreCase(s)) return constant;
                }
            }
            return null;
        }

        @Override
        Object toStored(T value) {
            return value.name();
        }

        @Override
        Object accept(Object raw) {
            T value = parse(raw);
            return value == null ? null : value.name();
        }
    }
}

// Stand-in for Minecraft's net.minecraft.core.Holder: only what this project calls.
package net.minecraft.core;

import java.util.Collection;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public interface Holder<T> {
    T value();

    boolean isBound();

    boolean is(ResourceLocation id);

    boolean is(ResourceKey<T> key);

    boolean is(Predicate<ResourceKey<T>> predicate);

    boolean is(TagKey<T> tag);

    default boolean is(Holder<T> other) { return this == other || value() == other.value(); }

    Stream<TagKey<T>> tags();

    Optional<ResourceKey<T>> unwrapKey();

    Kind kind();

    default String getRegisteredName() { return unwrapKey().map(k -> k.location().toString()).orElse("[unregistered]"); }

    static <T> Holder<T> direct(T value) { return new Direct<>(value); }

    enum Kind {
        REFERENCE, DIRECT
    }

    record Direct<T>(T value) implements Holder<T> {
        @Override
        public boolean isBound() { return true; }

        @Override
        public boolean is(ResourceLocation id) { return false; }

        @Override
        public boolean is(ResourceKey<T> key) { return false; }

        @Override
        public boolean is(Predicate<ResourceKey<T>> predicate) { return false; }

        @Override
        public boolean is(TagKey<T> tag) { return false; }

        @Override
        public Stream<TagKey<T>> tags() { return Stream.of(); }

        @Override
        public Optional<ResourceKey<T>> unwrapKey() { return Optional.empty(); }

        @Override
        public Kind kind() { return Kind.DIRECT; }

        @Override
        public String toString() { return "Direct{" + value + "}"; }
    }

    /** A registered entry: its key, its value and the tags it belongs to. */
    class Reference<T> implements Holder<T> {
        private final ResourceKey<T> key;
        private T value;
        private final Set<TagKey<T>> tags = new java.util.concurrent.CopyOnWriteArraySet<>();

        protected Reference(ResourceKey<T> key, T value) {
            this.key = key;
            this.value = value;
        }

        public static <T> Reference<T> createStandAlone(ResourceKey<T> key, T value) { return new Reference<>(key, value); }

        public ResourceKey<T> key() { return key; }

        @Override
        public T value() {
            if (value == null) throw new IllegalStateException("Trying to access unbound value '" + key + "'");
            return value;
        }

        @Override
        public boolean isBound() { return value != null; }

        public void bindValue(T v) { this.value = v; }

        public void bindTags(Collection<TagKey<T>> newTags) {
            tags.clear();
            tags.addAll(newTags);
        }

        void addTag(TagKey<T> tag) { tags.add(tag); }

        void removeTag(TagKey<T> tag) { tags.remove(tag); }

        @Override
        public boolean is(ResourceLocation id) { return key.location().equals(id); }

        @Override
        public boolean is(ResourceKey<T> k) { return key == k; }

        @Override
        public boolean is(Predicate<ResourceKey<T>> predicate) { return predicate.test(key); }

        /**
         * Tags start as an empty set here, so before any binding this answers false and tags()
         * gives an empty stream, whereas Minecraft's reference throws IllegalStateException while
         * its tags are unbound.
         */
        @Override
        public boolean is(TagKey<T> tag) { return tags.contains(tag); }

        @Override
        public Stream<TagKey<T>> tags() { return tags.stream(); }

        @Override
        public Optional<ResourceKey<T>> unwrapKey() { return Optional.of(key); }

        @Override
        public Kind kind() { return Kind.REFERENCE; }

        @Override
        public String toString() { return "Reference{" + key + "=" + value + "}"; }
    }
}

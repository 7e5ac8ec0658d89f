// Stand-in for Minecraft's net.minecraft.core.HolderSet: only what this project calls.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.tags.TagKey;

public interface HolderSet<T> extends Iterable<Holder<T>> {
    Stream<Holder<T>> stream();

    int size();

    Holder<T> get(int index);

    boolean contains(Holder<T> holder);

    Optional<TagKey<T>> unwrapKey();

    @SafeVarargs
    static <T> HolderSet<T> direct(Holder<T>... holders) { return new Direct<>(List.of(holders)); }

    /**
     * Copies into an ArrayList, which accepts null holders and stays mutable, unlike Minecraft's
     * List.copyOf copy.
     */
    static <T> HolderSet<T> direct(List<? extends Holder<T>> holders) { return new Direct<>(new ArrayList<>(holders)); }

    class Direct<T> implements HolderSet<T> {
        protected List<Holder<T>> contents;

        Direct(List<Holder<T>> contents) { this.contents = contents; }

        @Override
        public Stream<Holder<T>> stream() { return contents.stream(); }

        @Override
        public int size() { return contents.size(); }

        @Override
        public Holder<T> get(int index) { return contents.get(index); }

        @Override
        public boolean contains(Holder<T> holder) { return contents.contains(holder); }

        @Override
        public Optional<TagKey<T>> unwrapKey() { return Optional.empty(); }

        @Override
        public Iterator<Holder<T>> iterator() { return contents.iterator(); }
    }

    /** The members of a tag. */
    class Named<T> extends Direct<T> {
        private final TagKey<T> key;

        public Named(TagKey<T> key, List<Holder<T>> contents) {
            super(contents);
            this.key = key;
        }

        public TagKey<T> key() { return key; }

        @Override
        public Optional<TagKey<T>> unwrapKey() { return Optional.of(key); }

        void bind(List<Holder<T>> newContents) { this.contents = newContents; }

        @Override
        public String toString() { return "NamedSet(" + key + ")" + contents; }
    }
}

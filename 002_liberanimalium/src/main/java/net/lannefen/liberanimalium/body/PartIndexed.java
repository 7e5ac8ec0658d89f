package net.lannefen.liberanimalium.body;

/** Something that carries a {@link PartIndex}. */
public interface PartIndexed {
    /**
     * The mod-id prefix keeps this name apart from other members of the implementing class.
     */
    PartIndex liberanimalium$partIndex();
}

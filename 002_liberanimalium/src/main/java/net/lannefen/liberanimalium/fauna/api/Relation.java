package net.lannefen.liberanimalium.fauna.api;

/**
 * One edge from this subject's kind to another kind: an intent of a given strength.
 *
 * @param type       the intent this edge expresses toward the target kind
 * @param intensity  strength of the intent
 */
public record Relation(RelationType type, float intensity) {
    public static final Relation NONE = new Relation(RelationType.IGNORES, 0f);

    /** True when this edge is not ignoring and has some strength. */
    public boolean matters() {
        // An IGNORES edge never matters, whatever its intensity. Other types need an intensity
        // strictly above zero, so NONE and negative strengths do not count.
        return type != RelationType.IGNORES && intensity > 0f;
    }
}

package net.lannefen.liberanimalium.qte;

/**
 * Which QTE minigame is played.
 */
public enum QteType {
    TAME_CIRCLE,
    ARROW_SEQUENCE
}

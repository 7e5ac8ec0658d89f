package net.lannefen.liberanimalium.fauna.nature;

import java.util.Set;

import net.lannefen.liberanimalium.fauna.behavior.Behavior;
import net.lannefen.liberanimalium.fauna.drive.Drive;

/**
 * One pursuit a mind can keep: the motive, the {@link Behavior} that runs it,
 * the {@link Handoff} joining the two, and the endowments it needs.
 */
public record Pursuit(Drive drive, Behavior behavior, Handoff handoff, Set<Class<?>> endowments) {
    /**
     * The id is the drive's id, so pursuits sharing a drive share an id.
     */
    public String id() { return drive.id(); }
}

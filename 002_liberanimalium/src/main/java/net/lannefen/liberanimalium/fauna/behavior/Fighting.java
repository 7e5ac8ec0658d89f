/*
 * Lets a combatant expose its Engage state, its current opponent (nullable) and whether it is
 * armed.
 */
package net.lannefen.liberanimalium.fauna.behavior;

import java.util.UUID;

import javax.annotation.Nullable;

public interface Fighting {

    Engage engagement();

    @Nullable
    UUID engagedWith();

    boolean armed();
}

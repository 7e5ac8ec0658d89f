package net.lannefen.liberanimalium.fauna.nature;

import java.util.UUID;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.fauna.behavior.Hunt;
import net.lannefen.liberanimalium.fauna.drive.EnmityDrive;
import net.lannefen.liberanimalium.fauna.know.Representation;

/**
 * The natural's wiring of the combat band onto {@link Hunt}.
 *
 * The enemy is selected by the drive, its reading comes from the knowledge's estimate, and the bout
 * weight from {@link HandoffContext#boutAgainst}.
 */
public final class FightHandoff implements Handoff {
    private final Hunt fight;
    @Nullable private Representation enemyTarget;

    public FightHandoff(final Hunt fight) {
        this.fight = fight;
    }

    @Override
    public void brief(final HandoffContext ctx) {
        //the drive picks the enemy, given the current one
        enemyTarget = EnmityDrive.worstEnemy(ctx.drives(), this.enemyTarget);
        // The id and the reading are both null together when there is no enemy.
        fight.pursue(
                enemyTarget == null ? null : enemyTarget.id(),
                enemyTarget == null ? null : ctx.knowledge().estimate(enemyTarget, ctx.age(), ctx.handle().species()),
                ctx.fighter(), ctx.boutAgainst(enemyTarget),
                false);
        fight.contact(Hunt.inContact(enemyTarget, ctx.age()));
    }

    @Override
    @Nullable
    public UUID subject() {
        // Null while no enemy is selected.
        return enemyTarget == null ? null : enemyTarget.id();
    }

    @Override
    public void forget(final UUID id) {
        // Only the current enemy is dropped; other ids are ignored.
        if (enemyTarget != null && enemyTarget.id().equals(id)) {
            enemyTarget = null;
        }
    }
}

package net.lannefen.liberanimalium.fauna.nature;

import java.util.UUID;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.fauna.behavior.Hunt;
import net.lannefen.liberanimalium.fauna.drive.EnmityDrive;
import net.lannefen.liberanimalium.fauna.know.Representation;

/** Picks the worst enemy and lets {@link Hunt} pursue it. */
public final class FightHandoff implements Handoff {
    private final Hunt fight;
    @Nullable private Representation enemyTarget;

    public FightHandoff(Hunt fight) {
        this.fight = fight;
    }

    @Override
    public void brief(HandoffContext ctx) {
        // The current target is passed in so the choice can stay with it.
        enemyTarget = EnmityDrive.worstEnemy(ctx.drives(), enemyTarget);
        // With no enemy, pursue gets a null id and a null position, and contact reports as held.
        // The last flag is always false here.
        fight.pursue(enemyTarget == null ? null : enemyTarget.id(),
                enemyTarget == null ? null : ctx.knowledge().estimate(enemyTarget, ctx.age(), ctx.handle().species()),
                ctx.fighter(), ctx.boutAgainst(enemyTarget), false);
        // Contact holds while the enemy is visible or its knowledge is younger than 80 ticks.
        fight.contact(enemyTarget == null || enemyTarget.visible()
                || enemyTarget.age(ctx.age()) < 80L);
    }

    @Override @Nullable
    public UUID subject() {
        return enemyTarget == null ? null : enemyTarget.id();
    }

    @Override
    public void forget(UUID id) {
        // Only a matching id clears the target, so forgetting another animal leaves the choice
        // intact.
        if (enemyTarget != null && enemyTarget.id().equals(id)) {
            enemyTarget = null;
        }
    }
}

package net.lannefen.liberanimalium.chassis.component.ranged;

import net.lannefen.liberanimalium.chassis.component.IFaunaComponent;

/**
 * Common contract for anything that owns an actor's primary attack.
 */
public interface IPrimaryAttackHandler extends IFaunaComponent {

    /** Whether an attack is currently in progress. */
    boolean isAttacking();

    /** Route a primary-attack keydown from the rider's keyboard. */
    void handlePlayerAttack(boolean attackDown);

    /** Whether the actor is currently allowed to start a new attack. */
    boolean canAttack();
}

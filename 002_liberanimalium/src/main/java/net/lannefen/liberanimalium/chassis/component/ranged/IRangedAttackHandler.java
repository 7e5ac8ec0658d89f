package net.lannefen.liberanimalium.chassis.component.ranged;

/**
 * Ranged-attack contract. It extends {@link IPrimaryAttackHandler} so a
 * ranged handler can serve as a primary attack handler.
 */
public interface IRangedAttackHandler extends IPrimaryAttackHandler {
}

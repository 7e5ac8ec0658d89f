package net.lannefen.bookofdragons.entity.component;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.chassis.component.IFaunaComponent;
import net.minecraft.world.entity.player.Player;

/**
 * A component whose effect on the body can be washed off.
 */
public interface Washable extends IFaunaComponent {
    /**
     * Clean what the body carries. Returns whether anything came off.
     */
    boolean wash(@Nullable Player by);
}

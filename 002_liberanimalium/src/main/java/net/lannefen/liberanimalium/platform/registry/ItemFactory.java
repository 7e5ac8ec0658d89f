package net.lannefen.liberanimalium.platform.registry;

import java.util.function.Supplier;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.SpawnEggItem;

/**
 * Platform-specific item construction, so common code never constructs a
 * spawn egg itself.
 */
public interface ItemFactory {

    /**
     * A spawn egg item for the given entity type; the colors are the egg's
     * two tints.
     */
    SpawnEggItem spawnEgg(Supplier<? extends EntityType<? extends Mob>> type, int outerColor, int innerColor,
                          Item.Properties props);

}

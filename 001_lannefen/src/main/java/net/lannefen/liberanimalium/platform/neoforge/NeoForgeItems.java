package net.lannefen.liberanimalium.platform.neoforge;

import java.util.function.Supplier;

import net.lannefen.liberanimalium.platform.registry.ItemFactory;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.SpawnEggItem;
import net.neoforged.neoforge.common.DeferredSpawnEggItem;

/**
 * NeoForge items. The spawn egg takes its entity type as a supplier, so it can be made before
 * the entity type is registered.
 */
final class NeoForgeItems implements ItemFactory {
    @Override
    public SpawnEggItem spawnEgg(final Supplier<? extends EntityType<? extends Mob>> type, final int outerColor,
                                 final int innerColor, final Item.Properties props) {
        return new DeferredSpawnEggItem(type, outerColor, innerColor, props);
    }
}

/*
 * Registers the mod's one creative mode tab and fills it whenever the game asks for its contents,
 * reading entries from ModItems and ModBlocks. Entries appear in the order they are accepted:
 * fixed items first, then the spawn egg list, then whatever has been added to EXTRA.
 */
package net.lannefen.bookofdragons.item;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import net.lannefen.bookofdragons.block.ModBlocks;
import net.lannefen.liberanimalium.platform.Services;
import net.lannefen.liberanimalium.platform.registry.RegEntry;
import net.lannefen.liberanimalium.platform.registry.Registrar;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

/**
 * Creative mode tab for the mod. Items in {@link #EXTRA} are appended
 * after the built-in entries.
 */
public class ModCreativeModeTabs {
    /**
     * Must stay above BOOK_OF_DRAGONS_TAB, because static fields initialize in text order and the
     * tab registers through this registrar.
     */
    public static final Registrar<CreativeModeTab> CREATIVE_MODE_TABS =
            Services.registries().create(Registries.CREATIVE_MODE_TAB, "bookofdragons");

    /**
     * Each supplier is resolved only when the tab's contents are built, not when it is added. The
     * copy-on-write list lets the display loop walk a snapshot, so an add during that loop cannot
     * raise ConcurrentModificationException.
     */
    public static final List<Supplier<? extends ItemLike>> EXTRA = new CopyOnWriteArrayList<>();

    /**
     * The icon is a supplier of its own, so the rattle staff is looked up only when that supplier
     * is called, not when this field is set.
     */
    public static final RegEntry<CreativeModeTab> BOOK_OF_DRAGONS_TAB = CREATIVE_MODE_TABS.register("bookofdragons_tab",
            () -> CreativeModeTab.builder().icon(() -> new ItemStack(ModItems.RATTLE_STAFF.get()))
                    .title(Component.translatable("creativetab.bookofdragons_tab"))
                    .displayItems((parameters, output) -> {
                        output.accept(ModItems.RATTLE_STAFF.get());
                        output.accept(ModItems.DRAGON_WHISTLE.get());
                        output.accept(ModItems.BOOK_OF_DRAGONS.get());
                        output.accept(ModBlocks.VIKING_ANVIL.get());
                        output.accept(ModBlocks.ROOST_CONTROLLER.get());
                        // Listed only when the display parameters report permissions, so other
                        // players never see the debug stick here.
                        if (parameters.hasPermissions()) {
                            output.accept(ModItems.DEBUG_TAME_STICK.get());
                        }
                        output.accept(ModItems.SHEEP_PLUSH.get());
                        output.accept(ModItems.FURY_PLUSH.get());
                        output.accept(ModItems.FISH_PLUSH.get());
                        output.accept(ModItems.STEAK_PLUSH.get());
                        output.accept(ModItems.BALL_PLUSH.get());
                        output.accept(ModItems.TERROR_PLUSH.get());
                        output.accept(ModItems.NIGHTMARE_PLUSH.get());
                        output.accept(ModItems.SPEEDSTINGER_PLUSH.get());
                        // GHAST_PLUSH is null when its entity was not registered; without this
                        // check get() would throw NullPointerException.
                        if (ModItems.GHAST_PLUSH != null) {
                            output.accept(ModItems.GHAST_PLUSH.get());
                        }
                        output.accept(ModItems.CLIFF_ROOST_MAP.get());
                        output.accept(ModItems.CAVE_ROOST_MAP.get());
                        output.accept(ModItems.GLADE_ROOST_MAP.get());
                        output.accept(ModItems.WETLAND_ROOST_MAP.get());
                        output.accept(ModItems.BARRENS_ROOST_MAP.get());
                        output.accept(ModItems.NIGHTFURY_SCALES.get());
                        output.accept(ModItems.DEADLYNADDER_SCALES.get());
                        output.accept(ModItems.MONSTROUSNIGHTMARE_SCALES.get());
                        output.accept(ModItems.GRONCKLE_SCALES.get());
                        output.accept(ModItems.ZIPPLEBACK_SCALES.get());
                        output.accept(ModItems.SKRILL_SCALES.get());
                        output.accept(ModItems.WHISPERINGDEATH_SCALES.get());
                        output.accept(ModItems.TERRIBLE_TERROR_SCALES.get());
                        output.accept(ModItems.HOBGOBBLER_SCALES.get());
                        output.accept(ModItems.SPEED_STINGER_SCALES.get());
                        output.accept(ModItems.FIREPROOF_SCALEMAIL.get());
                        output.accept(ModItems.GRONCKLE_IRON.get());
                        // Eggs follow SPAWN_EGGS order, so adding an egg to that list is enough to
                        // show it here.
                        for (RegEntry<Item> egg : ModItems.SPAWN_EGGS) {
                            output.accept(egg.get());
                        }
                        // Runs after every fixed entry, in the order suppliers were added.
                        for (Supplier<? extends ItemLike> item : EXTRA) {
                            output.accept(item.get());
                        }
                    }).build());

    /**
     * Calling this triggers class initialization, which creates the registrar and registers the
     * tab.
     */
    public static void register() {
        // Intentionally empty.
    }
}

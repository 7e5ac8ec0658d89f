/*
 * Builds a config screen whose switches edit the client config's nbdDragons list, the set of
 * species drawn in the NBD style. populate adds a note, then a row of two buttons that set every
 * species at once, then one switch for each present species that ClassProgress.shown accepts. Each
 * switch starts from ModClientConfig.isNbd and writes through setStyle.
 */
package net.lannefen.bookofdragons.client.gui.config;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import net.lannefen.bookofdragons.client.DragonStyles;
import net.lannefen.bookofdragons.client.gui.book.ClassProgress;
import net.lannefen.bookofdragons.config.ModClientConfig;
import net.lannefen.bookofdragons.entity.data.DragonType;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * One switch per species: the BOD style or the NBD style.
 * Species without an NBD style are listed too, but locked to BOD.
 */
public class DragonStylesScreen extends DragonConfigScreen {

    public DragonStylesScreen(Screen parent) {
        super(Component.translatable("bookofdragons.config.section.styles"), parent);
    }

    @Override
    protected void populate(ConfigList list) {
        list.header(Component.translatable("bookofdragons.config.section.styles.note"), null);
        list.row(
                button("bookofdragons.config.styles.allbod", () -> setStyles(false)),
                button("bookofdragons.config.styles.allnbd", () -> setStyles(true)));
        for (DragonType dragon : DragonType.present())
            if (ClassProgress.shown(dragon))
                list.wide(style(dragon));
    }

    private ConfigList.Option button(String key, Runnable action) {
        return new ConfigList.Option() {
            public AbstractWidget build(int x, int w) {
                // rebuildWidgets runs after the bulk change so every switch is built again from
                // the new list; without it the switches would keep showing their old values.
                return Button.builder(Component.translatable(key), b -> { action.run(); rebuildWidgets(); })
                        .bounds(x, 0, w, 20).build();
            }

            // A bulk button holds no value, so there is nothing to reset.
            public void reset() {
            }
        };
    }

    private static ConfigList.Option style(DragonType dragon) {
        String id = dragon.getSerializedName();
        // Worked out once per option: without an NBD style the switch starts at BOD whatever the
        // config holds, is made inactive and carries the missing-style tooltip.
        boolean available = DragonStyles.hasNbd(id);
        return new ConfigList.Option() {
            public AbstractWidget build(int x, int w) {
                CycleButton<Boolean> button = CycleButton
                        .<Boolean>builder(nbd -> Component.translatable(nbd
                                ? "bookofdragons.config.styles.nbd" : "bookofdragons.config.styles.bod"))
                        .withValues(false, true)
                        .withInitialValue(available && ModClientConfig.isNbd(id))
                        .withTooltip(value -> available ? null
                                : Tooltip.create(Component.translatable("bookofdragons.config.styles.missing")))
                        .create(x, 0, w, 20, dragon.getEntityType().getDescription(),
                                (b, nbd) -> setStyle(id, nbd));
                button.active = available;
                return button;
            }

            public void reset() {
                // Resetting removes the id from the list, which means BOD.
                setStyle(id, false);
            }
        };
    }

    private static void setStyle(String dragon, boolean nbd) {
        // Copying into a TreeSet keeps the stored list sorted and free of duplicates: adding "b"
        // to [c, a] stores [a, b, c], and removing an id that is absent stores the same list.
        Set<String> chosen = new TreeSet<>(ModClientConfig.INSTANCE.nbdDragons.get());
        if (nbd)
            chosen.add(dragon);
        else
            chosen.remove(dragon);
        ModClientConfig.INSTANCE.nbdDragons.set(List.copyOf(chosen));
    }

    private static void setStyles(boolean nbd) {
        // Starting empty means the all-BOD button clears the list, and all-NBD keeps only present
        // species that have an NBD style, dropping any other ids.
        Set<String> chosen = new TreeSet<>();
        if (nbd)
            for (DragonType dragon : DragonType.present())
                if (DragonStyles.hasNbd(dragon.getSerializedName()))
                    chosen.add(dragon.getSerializedName());
        ModClientConfig.INSTANCE.nbdDragons.set(List.copyOf(chosen));
    }
}

/*
 * Builds a config screen that lays out the wind settings from the shared common config as one
 * toggle and several sliders, grouped under two headers.
 */
package net.lannefen.bookofdragons.client.gui.config;

import net.lannefen.bookofdragons.config.ModCommonConfig;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Wind compatibility settings, opened from the main config screen when the
 * wind mod is present.
 */
public class WindCompatScreen extends DragonConfigScreen {

    /**
     * Passes the translated section title and the screen to return to up to the base config
     * screen.
     */
    public WindCompatScreen(Screen parent) {
        super(Component.translatable("bookofdragons.config.section.wind"), parent);
    }

    @Override
    protected void populate(ConfigList list) {
        // Every control below is bound to a field of this one shared config instance.
        ModCommonConfig common = ModCommonConfig.INSTANCE;

        list.header(Component.translatable("bookofdragons.config.section.wind.response"),
                Component.translatable("bookofdragons.config.section.wind.note"));
        list.wide(ConfigList.toggle(common.windEnabled, "bookofdragons.config.wind.enabled"));
        // The full-strength slider's first numeric argument is 0.1, while every other slider on
        // this screen passes 0.0.
        list.row(
                ConfigList.slider(common.windFullStrength, "bookofdragons.config.wind.fullStrength",
                        0.1, 3.0, 0.05, 2),
                ConfigList.slider(common.windTaper, "bookofdragons.config.wind.taper",
                        0.0, 5.0, 0.1, 1));

        // Unlike the first header, this one passes null in place of a note.
        list.header(Component.translatable("bookofdragons.config.section.wind.effects"),
                null);
        list.row(
                ConfigList.slider(common.windFlight, "bookofdragons.config.wind.flight",
                        0.0, 2.0, 0.05, 2),
                ConfigList.slider(common.windLean, "bookofdragons.config.wind.lean",
                        0.0, 2.0, 0.05, 2));
        list.row(
                ConfigList.slider(common.windSway, "bookofdragons.config.wind.sway",
                        0.0, 2.0, 0.05, 2),
                ConfigList.slider(common.windMembranes, "bookofdragons.config.wind.membranes",
                        0.0, 2.0, 0.05, 2));
        // The fifth effect slider sits alone at full width, after the two paired rows.
        list.wide(ConfigList.slider(common.windAttacks, "bookofdragons.config.wind.attacks",
                0.0, 2.0, 0.05, 2));
    }
}

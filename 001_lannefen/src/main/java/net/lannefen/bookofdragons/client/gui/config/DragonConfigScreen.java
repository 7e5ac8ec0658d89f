/*
 * Shows one ConfigList holding client and common config values under section headers, with a
 * Defaults and a Done button below it. Both specs are snapshotted when the screen object is
 * created. The controls write values as they change, and onClose compares each spec with its
 * snapshot, saves it only if it changed, and returns to the parent screen. init builds a fresh
 * list whenever it runs, including after a reset through rebuildWidgets, so new widgets always
 * read the current config values.
 */
package net.lannefen.bookofdragons.client.gui.config;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import net.lannefen.bookofdragons.client.DevTools;
import net.lannefen.bookofdragons.client.gui.hud.Reticles;
import net.lannefen.bookofdragons.config.ModClientConfig;
import net.lannefen.bookofdragons.config.ModCommonConfig;
import net.lannefen.liberanimalium.platform.Services;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * The dragon config screen: client settings and the common gameplay settings in one
 * scrollable list; each section's note says when it takes effect.
 *
 * <p>Every control writes its config value the moment it changes; the specs are saved on
 * close, and only if something changed.
 */
public class DragonConfigScreen extends Screen {
    private final Screen parent;
    private ConfigList list;

    // Snapshots taken at open, compared and saved at close.
    private final Map<List<String>, Object> clientBefore = ConfigList.read(ModClientConfig.SPEC);
    /**
     * Field initializers run once, at construction, so a later init does not take new snapshots,
     * and the comparison at close covers the whole session.
     */
    private final Map<List<String>, Object> commonBefore = ConfigList.read(ModCommonConfig.SPEC);

    /**
     * Leaves space above the list for the title drawn at y 12.
     */
    private static final int LIST_TOP = 32;
    /**
     * Holds the button row: buttons sit at height - 27 and are 20 px tall.
     */
    private static final int LIST_BOTTOM_MARGIN = 32;

    public DragonConfigScreen(Screen parent) {
        this(Component.translatable("bookofdragons.config.title"), parent);
    }

    protected DragonConfigScreen(Component title, Screen parent) {
        super(title);
        this.parent = parent;
    }

    @Override
    protected void init() {
        // A new list on every init, so earlier widgets and scroll position are dropped;
        // resetToDefaults restores the scroll itself.
        list = new ConfigList(minecraft, width, height, LIST_TOP, height - LIST_BOTTOM_MARGIN);
        populate(list);
        addRenderableWidget(list);

        int buttons = 2;
        int gap = 10;
        // The two buttons share one row width: with a 310 px row each is (310 - 10) / 2 = 150 px,
        // and left = width / 2 - 155, lining them up with the list's columns.
        int buttonWidth = (ConfigList.rowWidth(width) - gap) / buttons;
        int left = width / 2 - (buttons * buttonWidth + gap) / 2;
        int y = height - LIST_BOTTOM_MARGIN + 5;
        addRenderableWidget(Button.builder(
                        Component.translatable("bookofdragons.config.defaults"),
                        button -> resetToDefaults())
                .bounds(left, y, buttonWidth, 20).build());
        addRenderableWidget(Button.builder(CommonComponents.GUI_DONE, button -> onClose())
                .bounds(left + buttonWidth + gap, y, buttonWidth, 20).build());
    }

    /** Fills the list. Subclasses may override to change the sections. */
    protected void populate(ConfigList list) {
        // Entries show in the order these calls run, so reordering the calls reorders the screen.
        ModClientConfig client = ModClientConfig.INSTANCE;
        ModCommonConfig common = ModCommonConfig.INSTANCE;

        list.header(Component.translatable("bookofdragons.config.section.riding"), null);
        // Each sprint mode's label key is the enum name lowercased with the root locale, appended
        // to the control key.
        list.row(ConfigList.cycle(client.sprintMode, "bookofdragons.config.sprintmode",
                        ModClientConfig.SprintMode.values(),
                        mode -> Component.translatable("bookofdragons.config.sprintmode."
                                + mode.name().toLowerCase(Locale.ROOT))),
                ConfigList.toggle(client.barrelRollEnabled, "bookofdragons.config.barrelroll"));
        list.wide(ConfigList.slider(client.dragonMouseSensitivity,
                "bookofdragons.config.dragonmousesensitivity", 0.1, 10.0, 0.1, 1));

        list.header(Component.translatable("bookofdragons.config.section.camera"), null);
        // FIRST_PERSON gets its own label; every other perspective shows the third-person label.
        list.row(ConfigList.cycle(client.ridingCameraPerspective,
                        "bookofdragons.config.ridingcamera",
                        ModClientConfig.CameraPerspective.values(),
                        mode -> Component.translatable(mode == ModClientConfig.CameraPerspective.FIRST_PERSON
                                ? "bookofdragons.config.ridingcamera.firstperson"
                                : "bookofdragons.config.ridingcamera.thirdperson")),
                ConfigList.toggle(client.rememberLastCameraPerspective,
                        "bookofdragons.config.remembercamera"));
        list.row(ConfigList.toggle(client.cameraRollEnabled, "bookofdragons.config.cameraroll"),
                ConfigList.toggle(client.speedFovEffectEnabled, "bookofdragons.config.speedfov"));
        // A row pairs two sliders, each taking half the row; the trailing numbers give range, step
        // and shown decimals.
        list.row(ConfigList.slider(client.thirdPersonDistance,
                        "bookofdragons.config.thirdpersondistance", 4.0, 100.0, 0.5, 1),
                ConfigList.slider(client.firstPersonFovOffset, "bookofdragons.config.fovoffset",
                        -50.0, 50.0, 1.0, 0));
        list.wide(ConfigList.slider(client.speedFovEffectStrength,
                "bookofdragons.config.speedfovstrength", 0.0, 10.0, 0.1, 1));
        list.row(ConfigList.toggle(client.turbulenceEnabled, "bookofdragons.config.turbulence"),
                ConfigList.toggle(client.speedLinesEnabled, "bookofdragons.config.speedlines"));
        list.wide(ConfigList.slider(client.turbulenceStrength,
                "bookofdragons.config.turbulencestrength", 0.0, 3.0, 0.1, 1));
        list.wide(ConfigList.slider(client.viewSwingSeconds,
                "bookofdragons.config.viewswing", 0.1, 3.0, 0.05, 2));

        list.header(Component.translatable("bookofdragons.config.section.reticles"),
                Component.translatable("bookofdragons.config.section.reticles.note"));
        // Adds the reticle controls for the player slot under the reticles header.
        reticle(list, client.playerReticle, "player");

        list.header(Component.translatable("bookofdragons.config.section.animation"), null);
        list.wide(ConfigList.toggle(client.proceduralRigEnabled,
                "bookofdragons.config.proceduralrig"));

        // The style screen is only offered outside production builds.
        if (!Services.platform().isProduction()) {
            styles(list);
        }

        list.header(Component.translatable("bookofdragons.config.section.sound"), null);
        list.wide(ConfigList.toggle(client.plushSoundsEnabled,
                "bookofdragons.config.plushsounds"));

        list.header(Component.translatable("bookofdragons.config.section.book"), null);
        list.wide(ConfigList.toggle(client.readableBookFont,
                "bookofdragons.config.readablebook"));
        list.wide(ConfigList.toggle(client.bookNewMarks,
                "bookofdragons.config.newmarks"));
        list.wide(ConfigList.toggle(client.askPopups,
                "bookofdragons.config.askpopups"));
        list.wide(ConfigList.slider(client.askRepeatSeconds,
                "bookofdragons.config.askrepeat", 0.0, 120.0, 1.0, 0));

        list.header(Component.translatable("bookofdragons.config.section.cinematic"),
                Component.translatable("bookofdragons.config.section.cinematic.note"));
        list.wide(ConfigList.toggle(client.dragonCameraLooseFollow,
                "bookofdragons.config.cinematic"));
        list.row(ConfigList.slider(client.cinematicRotStiffness,
                        "bookofdragons.config.cinematic.rotstiffness", 0.0, 100.0, 1.0, 0),
                ConfigList.slider(client.cinematicRotDamping,
                        "bookofdragons.config.cinematic.rotdamping", 0.0, 100.0, 1.0, 0));
        list.row(ConfigList.slider(client.cinematicPosStiffness,
                        "bookofdragons.config.cinematic.posstiffness", 0.0, 100.0, 1.0, 0),
                ConfigList.slider(client.cinematicPosDamping,
                        "bookofdragons.config.cinematic.posdamping", 0.0, 100.0, 1.0, 0));
        list.row(ConfigList.slider(client.cinematicRotLooseness,
                        "bookofdragons.config.cinematic.rotlooseness", 0.0, 1.0, 0.05, 2),
                ConfigList.slider(client.cinematicPosLoosenessLateral,
                        "bookofdragons.config.cinematic.poslooseness.lateral", 0.0, 1.0, 0.05, 2));
        list.wide(ConfigList.slider(client.cinematicPosLoosenessForward,
                "bookofdragons.config.cinematic.poslooseness.forward", 0.0, 1.0, 0.05, 2));

        // Common config values, marked by the server note.
        list.header(Component.translatable("bookofdragons.config.section.gameplay"),
                Component.translatable("bookofdragons.config.section.server.note"));
        // Common values are written the same way and saved through the common spec at close.
        list.row(ConfigList.toggle(common.dragonsSetFire,
                        "bookofdragons.config.dragonsSetFire"),
                ConfigList.toggle(common.dragonsBreakBlocks,
                        "bookofdragons.config.dragonsBreakBlocks"));
        list.wide(ConfigList.toggle(common.qteTapAssist,
                "bookofdragons.config.qteTapAssist"));
        list.wide(ConfigList.toggle(common.grabPlayers,
                "bookofdragons.config.grabPlayers"));
        list.wide(ConfigList.slider(common.strangerReaction,
                "bookofdragons.config.strangerReaction", 0.0, 1.0, 0.05, 2));
        list.wide(ConfigList.toggle(common.incapacitation,
                "bookofdragons.config.incapacitation"));

        // The Crucible button appears only when DevTools provides one.
        list.header(Component.translatable("bookofdragons.config.section.debug"),
                Component.translatable("bookofdragons.config.section.server.note"));
        // Read into a local once, so the null check and the button's action see the same value.
        Consumer<Screen> crucible = DevTools.crucible;
        if (crucible != null) {
            // The 310 px bounds are overridden by WidgetRow, which sets x and width from the list.
            list.widget(Button.builder(Component.translatable("bookofdragons.config.crucible"),
                            button -> crucible.accept(this))
                    .bounds(0, 0, 310, 20).build());
        }
    }

    /**
     * Colour values are stored as "#RRGGBB" strings; the label key drops the "#" and lowercases
     * the rest, so "#FF6A40" reads the key ending "ff6a40".
     */
    private static final List<String> COLORS = List.of("#FFFFFF", "#FF6A40", "#FF4040", "#FFD040",
            "#60FF60", "#40E0FF", "#4080FF", "#FF60FF");

    /** Visibility, style, colour, size and opacity for one reticle slot. */
    private void reticle(ConfigList list, ModClientConfig.Reticle reticle, String which) {
        String key = "bookofdragons.config.reticle." + which;
        // Styles found in SHAPES get translated labels; any other style name is shown as written.
        List<String> styles = Reticles.styles();
        list.row(ConfigList.toggle(reticle.shown, key),
                choice(reticle.style, key + ".style", styles,
                        style -> Reticles.SHAPES.contains(style)
                                ? Component.translatable("bookofdragons.config.reticle.style." + style)
                                : Component.literal(style)));
        list.row(choice(reticle.color, key + ".color", COLORS,
                        color -> Component.translatable("bookofdragons.config.reticle.color."
                                + color.substring(1).toLowerCase(Locale.ROOT))),
                ConfigList.slider(reticle.size, key + ".size", 4.0, 48.0, 1.0, 0));
        list.wide(ConfigList.slider(reticle.opacity, key + ".opacity", 0.1, 1.0, 0.05, 2));
    }

    /** A cycle over fixed string values. */
    private static ConfigList.Option choice(
            ModConfigSpec.ConfigValue<String> value, String key, List<String> values,
            java.util.function.Function<String, Component> label) {
        return new ConfigList.Option() {
            @Override
            public AbstractWidget build(int x, int width) {
                // Copying keeps the insertion below from changing the caller's list.
                List<String> all = new ArrayList<>(values);
                if (!all.contains(value.get())) {
                    // Survive a value the list does not offer (a hand-edited config).
                    all.add(0, value.get());
                }
                // Only offered values are passed to label; an inserted value is shown literally.
                // Example: a stored "#123456" not in COLORS comes first in the cycle and reads
                // "#123456".
                return CycleButton.<String>builder(
                                v -> values.contains(v) ? label.apply(v) : Component.literal(v))
                        .withValues(all)
                        .withInitialValue(value.get())
                        .create(x, 0, width, 20, Component.translatable(key),
                                (button, v) -> value.set(v));
            }

            @Override
            public void reset() {
                value.set(value.getDefault());
            }
        };
    }

    /** Adds the button that opens the style screen. */
    private void styles(ConfigList list) {
        list.header(Component.translatable("bookofdragons.config.section.styles"),
                Component.translatable("bookofdragons.config.section.styles.note"));
        // An Option used only to place a button in a full-width row; its reset does nothing, so
        // resetAll passes over it.
        list.wide(new ConfigList.Option() {
            @Override
            public AbstractWidget build(int x, int width) {
                return Button.builder(
                                Component.translatable("bookofdragons.config.styles.open"),
                                button -> minecraft.setScreen(new DragonStylesScreen(DragonConfigScreen.this)))
                        .bounds(x, 0, width, 20).build();
            }

            @Override
            public void reset() {
                // Nothing to reset; the button only opens a screen.
            }
        });
    }

    /** Restores every control in the open screen to its schema default. */
    private void resetToDefaults() {
        // rebuildWidgets runs init, which makes a new list at the top, so the scroll amount is
        // saved first and set again afterwards.
        double scroll = list.getScrollAmount();
        list.resetAll();
        // Rebuild so the controls show the restored values.
        rebuildWidgets();
        list.setScrollAmount(scroll);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        // Drawn after super.render so the title lies over the screen background, in the space
        // above the list.
        graphics.drawCenteredString(font, title, width / 2, 12, 0xFFFFFF);
    }

    @Override
    public void onClose() {
        // Writes only if something changed this session.
        ConfigList.saveChanged(ModClientConfig.SPEC, clientBefore);
        ConfigList.saveChanged(ModCommonConfig.SPEC, commonBefore);
        // Returns to the screen that opened this one.
        minecraft.setScreen(parent);
    }
}

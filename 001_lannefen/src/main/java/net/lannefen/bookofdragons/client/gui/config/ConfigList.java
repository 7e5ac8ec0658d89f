/*
 * Builds the scrollable list that config screens fill with section headers, rows of one or two
 * option controls, and full-width prebuilt widgets. Each control comes from an Option, whose build
 * method makes a widget tied to a ModConfigSpec value and writing to it on every change; the row
 * keeps the Option so resetAll can later write defaults back. Widgets get their horizontal place
 * once, when the row is built, and their vertical place each frame in render, which is how
 * scrolling moves them. The static read and saveChanged let a screen snapshot every value of a
 * spec when it opens and save at close only when the snapshot differs.
 */
package net.lannefen.bookofdragons.client.gui.config;

import com.electronwill.nightconfig.core.UnmodifiableConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.ContainerObjectSelectionList;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * The two-column, wide-row scrollable list used by the config screens. If the controls
 * outgrow the screen the whole list scrolls. Also owns the shared tooltip and the
 * save-on-close comparison.
 */
public final class ConfigList extends ContainerObjectSelectionList<ConfigList.Entry> {
    private static final int FULL_WIDTH = 310;
    private static final int GAP = 10;
    private static final int SIDE = 14;
    public static final int ROW_HEIGHT = 25;

    /** The row width the list uses at a given screen width, shared with the screen layout. */
    public static int rowWidth(int screenWidth) {
        // Clamps the screen width, less a 14 px margin on each side, into 90 to 310. Examples:
        // width 250 gives 222, width 1000 gives 310, and width 100 gives 72, which is raised to
        // 90.
        return Math.max(90, Math.min(FULL_WIDTH, screenWidth - 2 * SIDE));
    }

    /**
     * Holds only option rows, not headers or widget rows, so resetAll reaches exactly the controls
     * that have an Option behind them.
     */
    private final List<OptionRow> rows = new ArrayList<>();

    public ConfigList(Minecraft minecraft, int width, int height, int top, int bottom) {
        // The list's height is the span between top and bottom, and every entry is 25 px high,
        // leaving room around the 20 px controls.
        super(minecraft, width, bottom - top, top, ROW_HEIGHT);
        // Keeps rows starting at the top of the list instead of centring them when they do not
        // fill it.
        this.centerListVertically = false;
    }

    public int getRowWidth() {
        return rowWidth(this.width);
    }

    private int half() {
        // Width of one column: a 310 px row gives (310 - 10) / 2 = 150; integer division drops any
        // odd pixel.
        return (getRowWidth() - GAP) / 2;
    }

    @Override
    protected int getScrollbarPosition() {
        // Puts the scrollbar 6 px right of the rows' right edge, but never nearer than 6 px to the
        // screen edge. At width 400: min(394, 200 + 155 + 6) = 361.
        return Math.min(this.width - 6, this.width / 2 + getRowWidth() / 2 + 6);
    }

    // ---- building blocks --------------------------------------------------------------------

    public void header(Component title, @Nullable Component note) {
        addEntry(new Header(title, note));
    }

    /** Two controls side by side. */
    public void row(Option left, @Nullable Option right) {
        // Registered both in rows, for resetAll, and as a list entry, for display and input.
        OptionRow row = new OptionRow(left, right);
        rows.add(row);
        addEntry(row);
    }

    /** One control spanning the whole row. */
    public void wide(Option option) {
        // Passing true makes the single option span the full row width instead of one column.
        OptionRow row = new OptionRow(option, null, true);
        rows.add(row);
        addEntry(row);
    }

    /** A pre-built full-width widget (e.g. a button that opens a sub-screen). */
    public void widget(AbstractWidget widget) {
        // WidgetRow overrides the widget's x and width, so the bounds it was built with are not
        // kept.
        addEntry(new WidgetRow(widget));
    }

    /** Restores every control in the list to its schema default. */
    public void resetAll() {
        // Only writes config values; the existing widgets keep showing the old values until they
        // are rebuilt.
        for (OptionRow row : rows) {
            row.reset();
        }
    }

    // ---- option factories -------------------------------------------------------------------

    public static Option toggle(ModConfigSpec.BooleanValue value, String key) {
        return new Option() {
            @Override
            public AbstractWidget build(int x, int width) {
                // Starts from the current value, and every click writes the new state straight
                // into the config value. The tooltip is the same for both states and may be null
                // when no translation exists.
                return CycleButton.onOffBuilder(value.get())
                        .withTooltip(v -> tooltip(key))
                        .create(x, 0, width, 20, Component.translatable(key),
                                (button, v) -> value.set(v));
            }

            @Override
            public void reset() {
                value.set(value.getDefault());
            }
        };
    }

    public static <E extends Enum<E>> Option cycle(
            ModConfigSpec.EnumValue<E> value, String key, E[] values, Function<E, Component> label) {
        return new Option() {
            @Override
            public AbstractWidget build(int x, int width) {
                // Cycles through the given values array in its order, starting at the current
                // config value; label turns each constant into its button text.
                return CycleButton.<E>builder(label).withValues(values)
                        .withInitialValue(value.get())
                        .withTooltip(v -> tooltip(key))
                        .create(x, 0, width, 20, Component.translatable(key),
                                (button, v) -> value.set(v));
            }

            @Override
            public void reset() {
                value.set(value.getDefault());
            }
        };
    }

    public static Option slider(
            ModConfigSpec.DoubleValue setting, String key, double min, double max, double step,
            int precision) {
        return new Option() {
            @Override
            public AbstractWidget build(int x, int width) {
                // The applyValue override is the hook through which the slider writes its value
                // into the setting.
                ValueSlider slider = new ValueSlider(x, 0, width, 20,
                        Component.translatable(key).append(": "), Component.empty(),
                        min, max, setting.get(), step, precision, true) {
                    @Override
                    protected void applyValue() {
                        setting.set(getValue());
                    }
                };
                Tooltip tip = tooltip(key);
                // A tooltip is set only when a translation for it exists.
                if (tip != null) {
                    slider.setTooltip(tip);
                }
                return slider;
            }

            @Override
            public void reset() {
                setting.set(setting.getDefault());
            }
        };
    }

    // ---- save on close ----------------------------------------------------------------------

    /**
     * Every config value in the spec, read by full path; empty if the spec is not loaded.
     * Comparing such a snapshot spares the save on a screen where nothing changed.
     */
    public static Map<List<String>, Object> read(ModConfigSpec spec) {
        // Keys are each value's full path as a list of strings, so values that share a name in
        // different sections stay apart.
        Map<List<String>, Object> values = new HashMap<>();
        // An unloaded spec yields an empty map instead of reading values that are not there.
        if (spec.isLoaded()) {
            read(spec.getValues(), values);
        }
        return values;
    }

    private static void read(
            UnmodifiableConfig config, Map<List<String>, Object> into) {
        // Walks the tree recursively: leaves are ConfigValue instances and nested sections are
        // UnmodifiableConfig; any other entry is ignored.
        for (UnmodifiableConfig.Entry entry : config.entrySet()) {
            Object raw = entry.getRawValue();
            if (raw instanceof ModConfigSpec.ConfigValue<?> value) {
                into.put(value.getPath(), value.get());
            } else if (raw instanceof UnmodifiableConfig section) {
                read(section, into);
            }
        }
    }

    /** Saves {@code spec} only if any value differs from the {@code before} snapshot. */
    public static void saveChanged(ModConfigSpec spec, Map<List<String>, Object> before) {
        // Map equality compares paths and values. If the spec was unloaded at open but loaded at
        // close, the snapshot is empty, the maps differ, and it saves.
        if (spec.isLoaded() && !read(spec).equals(before)) {
            spec.save();
        }
    }

    // ---- internals --------------------------------------------------------------------------

    @Nullable
    private static Tooltip tooltip(String key) {
        // The tooltip key is the control key plus ".tooltip"; when no translation exists it
        // returns null, so a control without tooltip text shows none.
        String tipKey = key + ".tooltip";
        return I18n.exists(tipKey) ? Tooltip.create(Component.translatable(tipKey)) : null;
    }

    /**
     * One config value as built and reset — the row's columns are each one of these.
     */
    public interface Option {
        /**
         * Builds at y 0; the owning row sets the real y every frame.
         */
        AbstractWidget build(int x, int width);

        /** Restores the value to its schema default. */
        void reset();
    }

    public abstract static class Entry extends ContainerObjectSelectionList.Entry<Entry> {}

    private final class Header extends Entry {
        private final Component title;
        @Nullable
        private final Component note;

        Header(Component title, @Nullable Component note) {
            this.title = title;
            this.note = note;
        }

        @Override
        public void render(
                GuiGraphics graphics, int index, int top, int left, int width, int height,
                int mouseX, int mouseY, boolean hovered, float partialTick) {
            // Headers centre on the whole list width and cut to that width less the side margins,
            // not to the row width.
            int centre = ConfigList.this.width / 2;
            int room = ConfigList.this.width - 2 * SIDE;
            // With no note, the title sits 10 px above the entry's bottom (9 px font plus 1). With
            // a note, the title moves 10 px higher and the note is drawn 11 px below it. For top
            // 100 and height 25: title at 115 without a note; title 105 and note 116 with one.
            int y = note == null
                    ? top + height - 9 - 1
                    : top + height - 9 - 1 - 10;
            graphics.drawCenteredString(minecraft.font, fit(title, room), centre, y, 0xFFFFFF);
            if (note != null) {
                graphics.drawCenteredString(minecraft.font, fit(note, room), centre,
                        y + 11, 0xA0A0A0);
            }
        }

        /** Cuts the text with an ellipsis so it fits within {@code room} pixels. */
        private net.minecraft.util.FormattedCharSequence fit(Component text, int room) {
            var font = minecraft.font;
            if (font.width(text) <= room) {
                return text.getVisualOrderText();
            }
            // Room for the three dots is reserved first, the text is cut to what is left, and the
            // result is clamped at 0 so a tiny room still works.
            int dots = font.width("...");
            return net.minecraft.locale.Language.getInstance().getVisualOrder(
                    net.minecraft.network.chat.FormattedText.composite(
                            font.substrByWidth(text, Math.max(0, room - dots)),
                            net.minecraft.network.chat.FormattedText.of("...")));
        }

        @Nullable
        @Override
        public net.minecraft.client.gui.ComponentPath nextFocusPath(
                net.minecraft.client.gui.navigation.FocusNavigationEvent event) {
            return null; // pure text: must not take keyboard focus
        }

        @Override
        public List<? extends net.minecraft.client.gui.components.events.GuiEventListener> children() {
            // With no children, clicks and focus have nothing to go to in a header.
            return java.util.Collections.emptyList();
        }

        @Override
        public List<? extends net.minecraft.client.gui.narration.NarratableEntry> narratables() {
            // Narrates only the title, and only when hovered; the note is not read out.
            return List.of(new net.minecraft.client.gui.narration.NarratableEntry() {
                @Override
                public NarrationPriority narrationPriority() {
                    return NarrationPriority.HOVERED;
                }

                @Override
                public void updateNarration(net.minecraft.client.gui.narration.NarrationElementOutput output) {
                    output.add(net.minecraft.client.gui.narration.NarratedElementType.TITLE, title);
                }
            });
        }
    }

    /** One row holding one or two controls, each made by its {@link Option}. */
    private final class OptionRow extends Entry {
        private final Option left;
        @Nullable
        private final Option right;
        private final List<AbstractWidget> widgets = new ArrayList<>(2);

        OptionRow(Option left, @Nullable Option right) {
            this(left, right, false);
        }

        OptionRow(Option left, @Nullable Option right, boolean wide) {
            this.left = left;
            this.right = right;
            // Left edge of the centred row: at width 400 with a 310 px row, x = 200 - 155 = 45,
            // and a right column starts at 45 + 150 + 10 = 205.
            int row = getRowWidth();
            int x = ConfigList.this.width / 2 - row / 2;
            widgets.add(left.build(x, wide ? row : half()));
            if (right != null) {
                widgets.add(right.build(x + half() + GAP, half()));
            }
        }

        /** Restores this row's control(s) to their schema defaults. */
        void reset() {
            // Delegates to each Option, which writes its schema default into the config value.
            left.reset();
            if (right != null) {
                right.reset();
            }
        }

        @Override
        public void render(
                GuiGraphics graphics, int index, int top, int left, int width, int height,
                int mouseX, int mouseY, boolean hovered, float partialTick) {
            for (AbstractWidget widget : widgets) {
                // Y is set each frame because scrolling changes the row's top; x stays as set at
                // build.
                widget.setY(top);
                widget.render(graphics, mouseX, mouseY, partialTick);
            }
        }

        @Override
        public List<? extends net.minecraft.client.gui.components.events.GuiEventListener> children() {
            // Exposing the built widgets lets the list route mouse, keyboard and focus to them.
            return widgets;
        }

        @Override
        public List<? extends net.minecraft.client.gui.narration.NarratableEntry> narratables() {
            return widgets;
        }
    }

    /** A row holding one pre-built, full-width widget. */
    private final class WidgetRow extends Entry {
        private final AbstractWidget widget;

        WidgetRow(AbstractWidget widget) {
            this.widget = widget;
            // Centres the widget on the list and stretches it to the current row width.
            widget.setX(ConfigList.this.width / 2 - getRowWidth() / 2);
            widget.setWidth(getRowWidth());
        }

        @Override
        public void render(
                GuiGraphics graphics, int index, int top, int left, int width, int height,
                int mouseX, int mouseY, boolean hovered, float partialTick) {
            widget.setY(top);
            widget.render(graphics, mouseX, mouseY, partialTick);
        }

        @Override
        public List<? extends net.minecraft.client.gui.components.events.GuiEventListener> children() {
            return List.of(widget);
        }

        @Override
        public List<? extends net.minecraft.client.gui.narration.NarratableEntry> narratables() {
            return List.of(widget);
        }
    }
}

/*
 * Edits one species' rider pose profile in place: a sidebar lists bones, springs or channels
 * depending on the tab, and the panel beside it edits the selected item through sliders whose
 * getter and setter lambdas read and write the profile's fields directly. Any change of tab,
 * selection or toggle calls rebuildWidgets, which reruns init and recreates every widget from the
 * screen's fields. Init forces a third-person camera on each run, and removed restores the camera
 * captured at construction and switches the static preview off. Saving and reloading go through
 * RiderPoser, whose returned strings become the status line or a chat message.
 */
package net.lannefen.bookofdragons.client.gui.riderpose;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.DoubleConsumer;
import java.util.function.DoubleSupplier;

import net.lannefen.liberanimalium.anim.molang.SpringChannelSpec;
import net.lannefen.liberanimalium.ride.render.RiderAnimator;
import net.lannefen.liberanimalium.ride.render.RiderBone;
import net.lannefen.liberanimalium.ride.render.RiderPoseProfile;
import net.lannefen.liberanimalium.ride.render.RiderQueries;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/**
 * The in-game rider pose editing panel.
 *
 * Tabs: POSE (the bone offsets as sliders), SPRINGS (live value of each
 * spring, expression box for its target, kick buttons), CHANNELS
 * (same, for the free-form channels, next to the value they add).
 * Every slider edits the live profile the animator renders from, so the
 * rider responds as you drag.
 */
public class RiderPoseScreen extends Screen {

    /**
     * Species key, used both in the title and as the file name for save and reload.
     */
    private final String species;
    private final RiderPoseProfile profile;
    /**
     * Captured once in the constructor rather than in init, because init runs again on every
     * rebuild after it has already switched to third person.
     */
    private final CameraType previousCamera;

    private enum Tab { POSE, SPRINGS, CHANNELS }

    private Tab tab = Tab.POSE;
    private RiderBone bone = RiderBone.TORSO;
    /**
     * Null when the profile declares no springs; initSprings then builds no editing widgets.
     */
    private String springName;
    private String channelKey;
    private RiderBone addBone = RiderBone.TORSO;  // the add-channel pickers
    private RiderBone.Dof addDof = RiderBone.Dof.RX;
    private boolean front;                        // third-person front camera instead of back

    private EditBox expression;                   // spring target / channel expression
    private final List<ValueSlider> sliders = new ArrayList<>();
    private String status = "wheel over a slider nudges (shift x10) | edits are live | esc closes";

    public RiderPoseScreen(String species, RiderPoseProfile profile) {
        super(Component.literal("Rider Pose"));
        this.species = species;
        this.profile = profile;
        this.previousCamera = Minecraft.getInstance().options.getCameraType();
        // Preselects the first key in the map's iteration order so the tab opens with something
        // selected.
        if (!profile.motion.springs.isEmpty()) {
            springName = profile.motion.springs.keySet().iterator().next();
        }
        if (!profile.motion.channels.isEmpty()) {
            channelKey = profile.motion.channels.keySet().iterator().next();
        }
    }

    // Layout: the sidebar lists, the panel edits the selected item.
    private static final int PX = 8, PY = 8, PW = 464, PH = 250;
    /**
     * ROWS caps how many spring or channel rows are drawn and clickable; the bone list uses
     * RiderBone.COUNT instead.
     */
    private static final int LIST_X = 14, LIST_Y = 70, LIST_W = 140, ROW_H = 11, ROWS = 11;
    private static final int EDIT_X = 164, EDIT_W = 302;
    private static final int SLIDER_W = 190, SLIDER_H = 16, STEP_Y = 18;

    @Override
    protected void init() {
        // Init runs on every rebuild, so the previous sliders and expression box must be dropped
        // here or refreshSliders and render would use stale widgets.
        sliders.clear();
        expression = null;
        // Reapplied on each init, which is how the camera toggle below takes effect after its
        // rebuild.
        Minecraft.getInstance().options.setCameraType(
            front ? CameraType.THIRD_PERSON_FRONT : CameraType.THIRD_PERSON_BACK);

        // Three tab buttons sit 88 apart, so x ends at 14 + 3 × 88 = 278; the static toggle then
        // starts at 284 and the camera toggle at 372.
        int y = PY + 18, x = LIST_X;
        for (Tab t : Tab.values()) {
            addRenderableWidget(Button.builder(
                    Component.literal(tab == t ? "\u25CF " + t : t.name()),
                    b -> { tab = t; rebuildWidgets(); })
                .bounds(x, y, 86, 18).build());
            x += 88;
        }
        addRenderableWidget(Button.builder(
                Component.literal(RiderAnimator.staticPreview ? "static: ON" : "static: off"),
                b -> {
                    // toggles the animator's static preview
                    RiderAnimator.staticPreview = !RiderAnimator.staticPreview;
                    // Rebuilding refreshes the button's own label to show the new state.
                    rebuildWidgets();
                })
            .bounds(x + 6, y, 84, 18).build());
        addRenderableWidget(Button.builder(
                Component.literal(front ? "camera: front" : "camera: back"),
                b -> { front = !front; rebuildWidgets(); })
            .bounds(x + 94, y, 96, 18).build());

        switch (tab) {
            case POSE -> initPose();
            case SPRINGS -> initSprings();
            case CHANNELS -> initChannels();
        }

        // footer: save / reload from disk / close - always at the bottom
        int by = PY + PH - 22;
        addRenderableWidget(Button.builder(
                Component.literal("SAVE " + species + ".json"),
                b -> status = RiderPoser.save(species, profile))
            .bounds(LIST_X, by, 170, 18).build());
        addRenderableWidget(Button.builder(
                Component.literal("reload from disk"),
                b -> {
                    var mc = Minecraft.getInstance();
                    // The result goes to chat because the screen closes straight after and the
                    // status line would vanish with it.
                    if (mc.player != null) {
                        mc.player.displayClientMessage(
                            Component.literal(RiderPoser.reload(species)), false);
                    }
                    // Reload installs a new profile object as live while this screen still holds
                    // the old one, so further edits here would go to the replaced profile.
                    onClose();
                })
            .bounds(LIST_X + 174, by, 120, 18).build());
        addRenderableWidget(Button.builder(
                Component.literal("Close"), b -> onClose())
            .bounds(LIST_X + 298, by, 80, 18).build());
    }

    @Override
    public void removed() {
        RiderAnimator.staticPreview = false;  // never leave the static preview on
        Minecraft.getInstance().options.setCameraType(previousCamera);
        super.removed();
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps ticking, so the rider keeps animating behind the panel while values
        // change.
        return false;
    }

    private void initPose() {
        int y = LIST_Y;
        for (RiderBone.Dof d : RiderBone.Dof.values()) {
            // Rotation offsets span ±180 in steps of 0.5 degrees; translation offsets span ±16 px,
            // snapped to 0.05 with 0.1 per click or wheel notch.
            boolean rot = d.rotation();
            // Pose is indexed [bone][dof]; the ordinals are copied into locals for the lambdas to
            // capture.
            int b = bone.ordinal(), i = d.ordinal();
            // clickable +/- next to the drag: exact steps without hunting
            // for the one bad pixel
            stepped(EDIT_X, y, bone.key + "." + d.key,
                rot ? -180 : -16, rot ? 180 : 16, rot ? 0.5 : 0.05,
                rot ? 0.5 : 0.1, rot ? "\u00B0" : " px",
                () -> profile.pose[b][i], v -> profile.pose[b][i] = (float) v);
            y += STEP_Y;
        }
        y += 2;
        // Sliders only show a new value after refresh, so clearing the array needs refreshSliders
        // to update their labels.
        addRenderableWidget(Button.builder(Component.literal("zero " + bone.key), b -> {
            Arrays.fill(profile.pose[bone.ordinal()], 0f);
            refreshSliders();
        }).bounds(EDIT_X, y, 100, 16).build());
        // Shown only for bones whose mirror is a different bone; a bone that mirrors to itself has
        // nothing to copy onto.
        if (bone.mirror() != bone) {
            // No slider refresh is needed, because the sliders show the selected bone and only its
            // mirror is written.
            addRenderableWidget(Button.builder(Component.literal("mirror -> " + bone.mirror().key), b -> mirror())
                .bounds(EDIT_X + 104, y, 150, 16).build());
        }
        // Starts 6 px below the full bone list, which is RiderBone.COUNT rows of 11 px.
        int gy = LIST_Y + RiderBone.COUNT * ROW_H + 6;   // global knobs under the list
        plain(LIST_X, gy, 140, "follow", 0, 1, 0.01, "", () -> profile.headFollow, v -> profile.headFollow = (float) v);
        plain(LIST_X, gy + STEP_Y, 140, "blend in", 0, 40, 1, " t", () -> profile.blendInTicks, v -> profile.blendInTicks = (float) v);
        // The smoothing range starts at 0.05 rather than 0, so the slider cannot set it to zero.
        plain(LIST_X, gy + STEP_Y * 2, 140, "smooth", 0.05, 6, 0.05, " t", () -> profile.loadSmoothingTicks, v -> profile.loadSmoothingTicks = (float) v);
    }

    /**
     * Overwrites every degree of freedom on the mirror bone; a value of 30 on a dof flagged
     * mirrorNegates arrives as −30.
     */
    private void mirror() {
        RiderBone to = bone.mirror();
        for (RiderBone.Dof d : RiderBone.Dof.values()) {
            float v = profile.pose[bone.ordinal()][d.ordinal()];
            profile.pose[to.ordinal()][d.ordinal()] = d.mirrorNegates() ? -v : v;
        }
        status = "mirrored " + bone.key + " onto " + to.key;
    }

    private void initSprings() {
        var s = springName == null ? null : profile.motion.springs.get(springName);
        // Without a selected spring, or if the selected name is no longer in the map, the panel
        // stays empty.
        if (s == null) return;
        int y = LIST_Y;
        stepped(EDIT_X, y, "frequency", 0.05, 6, 0.05, 0.05, " Hz",
            () -> s.frequency, v -> s.frequency = (float) v);
        y += STEP_Y;
        stepped(EDIT_X, y, "damping", 0, 2, 0.01, 0.01, "",
            () -> s.damping, v -> s.damping = (float) v);
        y += STEP_Y;
        stepped(EDIT_X, y, "limit", 0, 90, 0.5, 0.5, "",
            () -> s.limit, v -> s.limit = (float) v);
        y += STEP_Y + 4;
        // Kick size is four times the limit, never based on less than 5: a limit of 2 gives ±20
        // and a limit of 10 gives ±40.
        double kick = Math.max(s.limit, 5) * 4;
        addRenderableWidget(Button.builder(Component.literal("kick +"),
                b -> status = RiderAnimator.kick(s.name, kick))
            .bounds(EDIT_X, y, 70, 16).build());
        addRenderableWidget(Button.builder(Component.literal("kick \u2212"),
                b -> status = RiderAnimator.kick(s.name, -kick))
            .bounds(EDIT_X + 74, y, 70, 16).build());
        // The responder fires on each text edit, so the target is reparsed and the profile
        // revalidated as you type, with the status showing this spring's first report line.
        expressionBox(y + 32, s.targetSource(), src -> {
            s.setTarget(src);
            profile.validate();
            status = firstLine("springs." + s.name);
        });
    }

    private void initChannels() {
        // Row at 84; the channel's live value line is drawn above it at LIST_Y.
        int y = LIST_Y + 14;
        var c = channelKey == null ? null : profile.motion.channels.get(channelKey);
        if (c != null) {
            addRenderableWidget(Button.builder(
                    Component.literal("remove " + c.key()), b -> {
                        profile.motion.channels.remove(c.key());
                        profile.validate();
                        // After removal, selection falls to the first remaining channel, or null
                        // when none are left.
                        channelKey = profile.motion.channels.isEmpty()
                            ? null : profile.motion.channels.keySet().iterator().next();
                        rebuildWidgets();
                    })
                .bounds(EDIT_X, y, 150, 16).build());
            expressionBox(y + 32, c.source(), src -> {
                c.setSource(src);
                profile.validate();
                status = firstLine("channels." + c.key());
            });
        }
        // the add row: bone + dof pickers (click to cycle) + add
        y = LIST_Y + 74;
        addRenderableWidget(Button.builder(Component.literal(addBone.key + " \u25B8"), b -> {
                // Cycles through the bones and wraps back to the first after the last; the dof
                // picker wraps the same way.
                addBone = RiderBone.values()[(addBone.ordinal() + 1) % RiderBone.COUNT];
                rebuildWidgets();
            }).bounds(EDIT_X, y, 90, 16).build());
        addRenderableWidget(Button.builder(Component.literal(addDof.key + " \u25B8"), b -> {
                addDof = RiderBone.Dof.values()[(addDof.ordinal() + 1) % RiderBone.Dof.COUNT];
                rebuildWidgets();
            }).bounds(EDIT_X + 94, y, 50, 16).build());
        addRenderableWidget(Button.builder(Component.literal("add channel"), b -> {
                String key = SpringChannelSpec.Channel.key(addBone.key, addDof.key);
                // An existing key is only selected, so its expression is kept; a new channel
                // starts with the expression "0".
                if (!profile.motion.channels.containsKey(key)) {
                    profile.motion.channels.put(key,
                        new SpringChannelSpec.Channel(addBone.key, addDof.key, "0"));
                    profile.validate();
                }
                channelKey = key;
                rebuildWidgets();
            }).bounds(EDIT_X + 148, y, 100, 16).build());
    }

    /**
     * Maps a value in [min, max] onto the slider's 0..1 position; the getter, not the slider
     * position, holds the actual value.
     */
    private final class ValueSlider extends AbstractSliderButton {
        private final String label, unit;
        private final double min, max, step, wheel;
        private final DoubleSupplier get;
        private final DoubleConsumer set;

        ValueSlider(int x, int y, int w, int h, String label,
                    double min, double max, double step, double wheel, String unit,
                    DoubleSupplier get, DoubleConsumer set) {
            // The initial position of 0 is replaced by refresh once the bounds are stored.
            super(x, y, w, h, Component.empty(), 0);
            this.label = label; this.unit = unit;
            this.min = min; this.max = max; this.step = step; this.wheel = wheel;
            this.get = get; this.set = set;
            refresh();
        }

        void refresh() {
            // For example, with min −180 and max 180 a value of 45 gives 225 / 360 = 0.625;
            // out-of-range values are pinned to an end while the label still shows the real
            // number.
            this.value = Mth.clamp((get.getAsDouble() - min) / (max - min), 0, 1);
            updateMessage();
        }

        void nudge(double by) {
            // Clamps first, then snaps: 0.93 + 0.1 with step 0.05 becomes 1.03, and round(20.6) ×
            // 0.05 gives 1.05.
            set.accept(snap(Mth.clamp(get.getAsDouble() + by, min, max)));
            refresh();
        }

        private double snap(double v) {
            // Snaps to multiples of step counted from zero, not from min.
            return Math.round(v / step) * step;
        }

        @Override
        protected void updateMessage() {
            // Locale.ROOT keeps a dot as the decimal separator whatever the game's locale is.
            this.setMessage(Component.literal(label + "  "
                + String.format(Locale.ROOT, "%.2f", get.getAsDouble()) + unit));
        }

        @Override
        protected void applyValue() {
            // Converts the dragged position back to a value and snaps it before writing it into
            // the profile.
            set.accept(snap(min + this.value * (max - min)));
        }

        @Override
        public boolean mouseScrolled(double mx, double my, double scrollX, double delta) {
            // Only the slider under the pointer consumes the scroll, so the other sliders stay
            // still.
            if (!isMouseOver(mx, my)) return false;
            // signum makes each notch move exactly one wheel step whatever the scroll delta's
            // size; holding shift multiplies it by ten.
            nudge(Math.signum(delta) * wheel * (Screen.hasShiftDown() ? 10 : 1));
            return true;
        }
    }

    private void stepped(int x, int y, String label, double min, double max,
                         double step, double wheel, String unit,
                         DoubleSupplier get, DoubleConsumer set) {
        // Minus button 22 wide at x, slider at x + 26, plus button at x + 26 + 190 + 4 = x + 220.
        ValueSlider s = new ValueSlider(x + 26, y, SLIDER_W, SLIDER_H, label,
            min, max, step, wheel, unit, get, set);
        addRenderableWidget(Button.builder(Component.literal("\u2212"),
                b -> s.nudge(-wheel * (hasShiftDown() ? 10 : 1)))
            .bounds(x, y, 22, SLIDER_H).build());
        // Only the slider is tracked for refreshSliders; the buttons change values through nudge,
        // which refreshes the slider itself.
        sliders.add(addRenderableWidget(s));
        addRenderableWidget(Button.builder(Component.literal("+"),
                b -> s.nudge(wheel * (hasShiftDown() ? 10 : 1)))
            .bounds(x + 26 + SLIDER_W + 4, y, 22, SLIDER_H).build());
    }

    private void plain(int x, int y, int w, String label, double min, double max,
                       double step, String unit,
                       DoubleSupplier get, DoubleConsumer set) {
        // Plain sliders use the step as their wheel step too, and have no +/− buttons.
        sliders.add(addRenderableWidget(new ValueSlider(x, y, w, SLIDER_H, label,
            min, max, step, step, unit, get, set)));
    }

    private void refreshSliders() {
        for (ValueSlider s : sliders) s.refresh();
    }

    /**
     * Each panel builds at most one box, and the field keeps it so render can draw its label 10 px
     * above it.
     */
    private void expressionBox(int y, String value, Consumer<String> onChange) {
        expression = new EditBox(font, EDIT_X, y, EDIT_W, 16, Component.literal("expression"));
        // Raised so long expressions are not cut short at the EditBox default length.
        expression.setMaxLength(1024);
        expression.setValue(value);
        // The responder is set after setValue, so filling in the current text does not trigger a
        // revalidation.
        expression.setResponder(onChange);
        addRenderableWidget(expression);
    }

    /**
     * Returns the first report line starting with the given prefix, or "<prefix>: ok" when none
     * does.
     */
    private String firstLine(String where) {
        for (String line : profile.report()) {
            if (line.startsWith(where)) return line;
        }
        return where + ": ok";
    }

    // ── the sidebar lists ────────────────────────────────────────────────

    private List<String> listItems() {
        return switch (tab) {
            case POSE -> {
                var out = new ArrayList<String>();
                for (RiderBone b : RiderBone.values()) out.add(b.key);
                yield out;
            }
            // Spring and channel rows follow the maps' key iteration order.
            case SPRINGS -> new ArrayList<>(profile.motion.springs.keySet());
            case CHANNELS -> new ArrayList<>(profile.motion.channels.keySet());
        };
    }

    private String selectedItem() {
        return switch (tab) {
            case POSE -> bone.key;
            case SPRINGS -> springName;
            case CHANNELS -> channelKey;
        };
    }

    private void select(String item) {
        switch (tab) {
            case POSE -> bone = RiderBone.byKey(item);
            case SPRINGS -> springName = item;
            case CHANNELS -> channelKey = item;
        }
        rebuildWidgets();
    }

    private String listValue(String item) {
        // Live values are read for the local player's entity id, which is −1 when there is no
        // player.
        int id = playerId();
        return switch (tab) {
            case POSE -> {
                boolean posed = false;
                // A bone gets the bullet if any of its pose values is nonzero.
                for (float f : profile.pose[RiderBone.byKey(item).ordinal()]) posed |= f != 0f;
                yield posed ? "\u25CF" : "";
            }
            case SPRINGS -> fmt(RiderAnimator.spring(id, item));
            case CHANNELS -> fmt(RiderAnimator.channel(id, item));
        };
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        List<String> items = listItems();
        // Clickable height matches what is drawn: every bone in POSE, at most ROWS rows elsewhere;
        // for example my = 95 gives row (95 − 70) / 11 = 2.
        int rows = tab == Tab.POSE ? RiderBone.COUNT : ROWS;
        if (button == 0 && mx >= LIST_X && mx < LIST_X + LIST_W
                && my >= LIST_Y && my < LIST_Y + rows * ROW_H) {
            int row = (int) ((my - LIST_Y) / ROW_H);
            // Clicks inside the list below its last item are consumed but select nothing.
            if (row < items.size()) select(items.get(row));
            return true;
        }
        return super.mouseClicked(mx, my, button);
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // no blur, no dark wash: keep the rider visible behind the panel
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Translucent black panel; the empty renderBackground keeps the world visible around it.
        g.fill(PX, PY, PX + PW, PY + PH, 0xB0000000);
        // A non-empty report turns the title orange and appends its line count.
        boolean clean = profile.report().isEmpty();
        g.drawString(font, "RIDER POSE - " + species
            + (clean ? "" : "   (" + profile.report().size() + " report line(s): /riderpose report)"),
            LIST_X, PY + 5, clean ? 0xFFFF55 : 0xFFAA55);
        drawReadout(g, PY + 42);

        List<String> items = listItems();
        String selected = selectedItem();
        g.drawString(font, tab == Tab.POSE ? "bones (\u25CF posed)"
            : tab == Tab.SPRINGS ? "springs (live)" : "channels (live)",
            LIST_X, LIST_Y - 11, 0xAAAAAA);
        for (int i = 0; i < Math.min(items.size(), ROWS); i++) {
            int y = LIST_Y + i * ROW_H;
            String item = items.get(i);
            boolean sel = item.equals(selected);
            if (sel) g.fill(LIST_X, y - 1, LIST_X + LIST_W, y + ROW_H - 1, 0x66FFFF55);
            g.drawString(font, item, LIST_X + 2, y, sel ? 0xFFFFFF : 0xCCCCCC);
            String v = listValue(item);
            // Right-aligned against the list's inner edge, using the string's measured width.
            g.drawString(font, v, LIST_X + LIST_W - 2 - font.width(v), y, 0x88DDFF);
        }
        // Items past the eleventh are neither drawn nor clickable, so only a count is shown.
        if (items.size() > ROWS) {
            g.drawString(font, "+" + (items.size() - ROWS) + " more (edit the file)",
                LIST_X + 2, LIST_Y + ROWS * ROW_H, 0x888888);
        }
        if (items.isEmpty()) {
            g.drawString(font, tab == Tab.SPRINGS
                ? "none - declare springs in the file" : "none",
                LIST_X + 2, LIST_Y, 0x888888);
        }

        // expression labels + channel value line
        if (expression != null) {
            g.drawString(font, tab == Tab.SPRINGS
                ? "target (" + springName + "):" : "expression (" + channelKey + "):",
                EDIT_X, expression.getY() - 10, 0xAAAAAA);
        }
        if (tab == Tab.CHANNELS && channelKey != null) {
            g.drawString(font, channelKey + " adds "
                + fmt(RiderAnimator.channel(playerId(), channelKey))
                + (channelKey.contains(".r") ? "\u00B0" : " px") + " now",
                EDIT_X, LIST_Y, 0xFFFFFF);
        }
        // Status sits just above the footer at 8 + 250 − 34 = 224, clipped to the panel width.
        g.drawString(font, clip(status, PW - 16), LIST_X, PY + PH - 34, 0xAAAAAA);
        // Drawn last so the widgets appear on top of the panel fill and the text.
        super.render(g, mouseX, mouseY, partialTick);
    }

    /** Live readout of the blend weight and the animator's load, gravity and speed values. */
    private void drawReadout(GuiGraphics g, int y) {
        int id = playerId();
        // While the rider is not posed, a hint replaces the whole readout line.
        if (!RiderAnimator.posed(id)) {
            g.drawString(font, "not posed - the rider is drawn in third person only",
                LIST_X, y, 0xFF8888);
            return;
        }
        String line = "blend " + fmt(RiderAnimator.weight(id))
            + "  load f " + fmt(RiderAnimator.var(id, RiderQueries.Var.LOAD_FORWARD))
            + " r " + fmt(RiderAnimator.var(id, RiderQueries.Var.LOAD_RIGHT))
            + " u " + fmt(RiderAnimator.var(id, RiderQueries.Var.LOAD_UP))
            + "  grav f " + fmt(RiderAnimator.var(id, RiderQueries.Var.GRAVITY_FORWARD))
            + " r " + fmt(RiderAnimator.var(id, RiderQueries.Var.GRAVITY_RIGHT))
            + "  speed " + fmt(RiderAnimator.var(id, RiderQueries.Var.SPEED));
        g.drawString(font, clip(line, PW - 16), LIST_X, y, 0x88DDFF);
    }

    /**
     * −1 stands for no player; RiderAnimator is queried with it regardless.
     */
    private static int playerId() {
        var mc = Minecraft.getInstance();
        return mc.player == null ? -1 : mc.player.getId();
    }

    private String clip(String s, int width) {
        // A string that is too wide is cut to fit together with an appended "...".
        return font.width(s) <= width ? s
            : font.plainSubstrByWidth(s, width - font.width("...")) + "...";
    }

    private static String fmt(double v) {
        // Always signed with two decimals, so 0.5 gives "+0.50" and −3 gives "-3.00".
        return String.format(Locale.ROOT, "%+.2f", v);
    }
}

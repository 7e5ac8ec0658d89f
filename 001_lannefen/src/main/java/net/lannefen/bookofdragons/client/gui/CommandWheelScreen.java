package net.lannefen.bookofdragons.client.gui;

import java.util.Arrays;

import net.lannefen.bookofdragons.entity.base.dragon.DragonBase;
import net.lannefen.liberanimalium.chassis.component.command.Modifier;
import net.lannefen.liberanimalium.chassis.component.command.Stance;
import net.lannefen.liberanimalium.network.FaunaNetwork;
import net.lannefen.liberanimalium.network.SetCommandMessage;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

/**
 * Shows one card column per Stance. Clicks send a SetCommandMessage, and the screen closes on its
 * own once the dragon is gone or dead.
 */
public class CommandWheelScreen extends Screen {

    // ---------------- Geometry ----------------
    private static final int CARD_WIDTH = 84;
    private static final int CARD_HEIGHT = 100;
    private static final int CARD_GAP = 14;

    /** Diagonal stack offset, in pixels, applied to the "waiting" card relative to the
     *  "active" card (which sits at the layout slot position). Down + right. */
    private static final int BACK_OFFSET_X =  6;
    /**
     * The idle back card and the flip's back slot both use this offset, plus the column's hover
     * lift.
     */
    private static final int BACK_OFFSET_Y = 6;

    private static final int TOP_MARGIN = 20;

    /**
     * Durations are in game ticks, because currentTime is game ticks since opening plus partialTick.
     */
    private static final float FLIP_DURATION = 12.0f;
    private static final float HOVER_DURATION = 7.0f;
    private static final float STANCE_FADE_DURATION = 8.0f;

    private static ResourceLocation getCardTexture(Modifier modifier) {
        return ResourceLocation.fromNamespaceAndPath("bookofdragons",
                "textures/gui/command/card_" + modifier.name().toLowerCase() + ".png");
    }

    private static final int GLOW_RGB = 0xFFD466;   // warm gold
    private static final int TEXT_PRIMARY   = 0xFFFFFFFF;
    private static final int TEXT_SECONDARY = 0xFFAAAACC;
    private static final int TEXT_DIM       = 0xFF606074;
    private static final int TEXT_GOLD      = 0xFFFFD466;

    // ---------------- State ----------------
    private final int dragonEntityId;
    private DragonBase dragon;

    private Stance     lastSeenStance;
    /**
     * These per-stance arrays are indexed by Stance ordinal. A null entry means that stance has
     * not been seen active yet, which suppresses the flip animation.
     */
    private final Modifier[] lastSeenModifierForStance = new Modifier[Stance.values().length];
    private final Modifier[] outgoingModifierForStance = new Modifier[Stance.values().length];

    /** Game-tick time (from currentTime) when stance last changed, or -1 if not yet seen. */
    private float stanceTransitionStart = -1f;

    /** Per-stance flip start time, indexed by stance ordinal. -1 means no flip in progress. */
    private final float[] flipStart = new float[Stance.values().length];

    /** Per-stance hover lift progress. Range [0,1]. */
    private final float[] hoverProgress = new float[Stance.values().length];

    /**
     * A negative value marks the first frame, which then assumes a 0.05-tick step.
     */
    private float lastFrameTime = -1f;
    private int hoverIndex = -1;

    /** Game time seen on the first currentTime call, or -1 before that. */
    private long timeBase = -1L;

    public CommandWheelScreen(int dragonEntityId) {
        super(Component.translatable("dragon.command.wheel.title"));
        this.dragonEntityId = dragonEntityId;
        Arrays.fill(flipStart, -1f);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    protected void init() {
        super.init();
        // Without a level or a matching DragonBase, dragon stays null and the first render closes
        // the screen.
        if (minecraft == null || minecraft.level == null) return;
        Entity e = minecraft.level.getEntity(dragonEntityId);
        if (e instanceof DragonBase d) {
            dragon = d;
            Stance s = readStance();
            Modifier m = readModifier();
            lastSeenStance = s;
            Arrays.fill(lastSeenModifierForStance, null);
            Arrays.fill(outgoingModifierForStance, null);
            // Only the current stance is seeded, so switching to another stance never starts a
            // flip.
            lastSeenModifierForStance[s.ordinal()] = m;
        }
    }

    /**
     * Decodes the synced modifier value into one Modifier per stance: bit 3/4/5
     * set means the secondary modifier is saved for STAY/FOLLOW/FREE respectively,
     * otherwise the default modifier is used.
     */
    private Modifier[] getSavedModifiers() {
        // Bits 0-2 hold the active modifier ordinal, and bits 3-5 the saved choice per stance. For
        // example, o = 0x10 gives FOLLOW its secondary modifier and STAY and FREE their defaults.
        int o = dragon.getEntityData().get(DragonBase.getCommandModifierData());
        Modifier[] mods = new Modifier[Stance.values().length];
        mods[Stance.STAY.ordinal()]   = (o & (1 << 3)) != 0 ? Stance.STAY.secondaryModifier() : Stance.STAY.defaultModifier();
        mods[Stance.FOLLOW.ordinal()] = (o & (1 << 4)) != 0 ? Stance.FOLLOW.secondaryModifier() : Stance.FOLLOW.defaultModifier();
        mods[Stance.FREE.ordinal()]   = (o & (1 << 5)) != 0 ? Stance.FREE.secondaryModifier() : Stance.FREE.defaultModifier();
        return mods;
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        if (dragon == null || !dragon.isAlive()) {
            onClose();
            return;
        }

        float now = currentTime(partialTick);
        // Clamped so time going backwards never yields a negative step.
        float frameDt = lastFrameTime < 0f ? 0.05f : Math.max(0f, now - lastFrameTime);
        lastFrameTime = now;

        // ---- Reconcile state ----
        Stance current = readStance();
        Modifier currentMod = readModifier();
        boolean stanceChanged = false;
        if (lastSeenStance != current) {
            // Restarts the glow fade-in on the newly active column.
            stanceTransitionStart = now;
            lastSeenStance = current;
            stanceChanged = true;
        }
        Modifier lastForCurrent = lastSeenModifierForStance[current.ordinal()];
        // Trigger flip only on a same-stance toggle (modifier changed in a stance already active).
        // When the stance also changed this tick, suppress to avoid a same-frame flip on arrival.
        if (!stanceChanged && lastForCurrent != null && lastForCurrent != currentMod) {
            flipStart[current.ordinal()] = now;
            // Capture the modifier we're flipping FROM. Used by renderColumn's flip blend.
            outgoingModifierForStance[current.ordinal()] = lastForCurrent;
        }
        // Updated every frame, so a toggle is detected exactly once: on the first frame the synced
        // modifier differs.
        lastSeenModifierForStance[current.ordinal()] = currentMod;

        Stance[] stances = Stance.values();
        // The switch in describeModifier is exhaustive over three stances, so this is 3*84 + 2*14
        // = 280 px.
        int totalWidth = stances.length * CARD_WIDTH + (stances.length - 1) * CARD_GAP;
        int startX = (width - totalWidth) / 2;
        int startY = TOP_MARGIN + 14;

        // Hit-test for hover.
        hoverIndex = computeHoverIndex(mouseX, mouseY, startX, startY, stances.length);

        // Header.
        String title = dragon.getDisplayName().getString();
        CardRenderer.drawCenteredText(g, font, title, 0, startY - 12, width, TEXT_PRIMARY, true);

        // Animate hover progress with a clamped step, so lifting and settling both take HOVER_DURATION.
        for (int i = 0; i < stances.length; i++) {
            float target = (i == hoverIndex) ? 1f : 0f;
            // Each tick moves progress by 1/7, so a full lift or settle takes HOVER_DURATION
            // whatever the frame rate.
            hoverProgress[i] = approach(hoverProgress[i], target, frameDt / HOVER_DURATION);
        }

        for (int i = 0; i < stances.length; i++) {
            int x = startX + i * (CARD_WIDTH + CARD_GAP);
            renderColumn(g, stances[i], x, startY, now, current, currentMod);
        }
    }

    private void renderColumn(GuiGraphics g, Stance stance, int x, int y, float now,
                              Stance activeStance, Modifier activeModifier) {
        int idx = stance.ordinal();
        boolean isActive = stance == activeStance;
        // Inactive columns show the modifier saved in bits 3-5, not the active one.
        Modifier frontModifier = isActive ? activeModifier : getSavedModifiers()[idx];

        // Hover lift, applied to BOTH cards (back tips along the same path).
        int liftY = -Math.round(3f * easeOutCubic(hoverProgress[idx]));

        // Warm outer glow only on the active stance, modulated by stance-transition fade.
        if (isActive) {
            // With no stance change seen yet, the glow shows at full strength. Otherwise it fades
            // in over 8 ticks. At half time the eased value is 0.875, so baseAlpha is 56 and the
            // rings get 48, 40, 32 and 24.
            float fade = stanceTransitionStart < 0 ? 1f
                    : Math.min(1f, (now - stanceTransitionStart) / STANCE_FADE_DURATION);
            fade = easeOutCubic(fade);
            int baseAlpha = (int) (64 * fade);
            for (int i = 1; i <= 4; i++) {
                int e = i * 3;
                int a = Math.max(0, baseAlpha - i * 8);
                int c = (a << 24) | GLOW_RGB;
                g.fill(x - e, y + liftY - e, x + CARD_WIDTH + e, y + liftY + CARD_HEIGHT + e, c);
            }
        }

        float fp = flipProgress(idx, now);
        boolean flipping = fp >= 0f && fp < 1f;

        if (flipping) {
            // The two cards swap positions in the stack and pass each other in XY:
            //   incoming (new modifier): back slot → active slot (front)
            //   outgoing (old modifier): active slot → back slot (behind)
            Modifier incomingModifier = frontModifier;
            Modifier outgoingModifier = outgoingModifierForStance[idx];
            // With nothing captured, both flipping cards show the same modifier.
            if (outgoingModifier == null) outgoingModifier = frontModifier; // safety

            float t = easeInOutCubic(fp);
            float startX = x, startY = y + liftY;
            float backX = x + BACK_OFFSET_X, backY = y + BACK_OFFSET_Y + liftY;

            // Bezier control point — biased up and slightly right so the cards arc over each
            // other instead of colliding.
            float ctrlX = startX + 3f, ctrlY = startY - 24f;

            // Quadratic Bezier: P = (1-t)²·P0 + 2(1-t)t·Pc + t²·P2
            float outX = (1f - t) * (1f - t) * startX + 2f * (1f - t) * t * ctrlX + t * t * backX;
            float outY = (1f - t) * (1f - t) * startY + 2f * (1f - t) * t * ctrlY + t * t * backY;
            // Incoming is simple linear: back slot → active slot
            float inX = backX + (startX - backX) * t;
            float inY = backY + (startY - backY) * t;

            // Draw the card facing away first, then the more front-facing one on top with its text.
            if (t < 0.5f) {
                renderFullCard(g, inX, inY, stance, incomingModifier, isActive, t, /*drawText*/ false);
                renderFullCard(g, outX, outY, stance, outgoingModifier, isActive, 1f - t, /*drawText*/ true);
            } else {
                renderFullCard(g, outX, outY, stance, outgoingModifier, isActive, 1f - t, /*drawText*/ false);
                renderFullCard(g, inX, inY, stance, incomingModifier, isActive, t, /*drawText*/ true);
            }
        } else {
            // ---- Idle stack: active at (x,y), other modifier tucked behind at (x+offset, y+offset) ----
            int bx = x + BACK_OFFSET_X, by = y + BACK_OFFSET_Y + liftY;
            Modifier backModifier = otherModifier(stance, frontModifier);
            // The tint stays active until reset. Without the reset on the next line, the front
            // card and every later draw would be dimmed.
            g.setColor(0.5f, 0.5f, 0.5f, 1f);
            g.blit(getCardTexture(backModifier), bx, by, 0, 0, CARD_WIDTH, CARD_HEIGHT, CARD_WIDTH, CARD_HEIGHT);
            g.setColor(1f, 1f, 1f, 1f);
            renderFrontCard(g, x, y + liftY, stance, frontModifier, isActive);
        }
    }

    /** Draws the "front" card at its stable slot position. */
    private void renderFrontCard(GuiGraphics g, int x, int y, Stance stance, Modifier modifier, boolean isActive) {
        int w = CARD_WIDTH, h = CARD_HEIGHT;

        // Full-card art first.
        g.blit(getCardTexture(modifier), x, y, 0, 0, w, h, w, h);

        int accent = isActive ? TEXT_GOLD : TEXT_SECONDARY;

        // Stance label sits in the upper frame band of the art.
        CardRenderer.drawCenteredText(g, font, stance.name(), x, y + 4, w, isActive ? 0xFF1A1A20 : TEXT_PRIMARY, true);
        // Modifier name in the lower band.
        CardRenderer.drawCenteredText(g, font, modifier.name(), x, y + 70, w, accent, true);
        // One-line description, trimmed to fit the card width.
        String desc = describeModifier(stance, modifier);
        if (desc != null && !desc.isEmpty()) {
            int maxW = w - 8;
            String shown = trimToWidth(desc, maxW);
            CardRenderer.drawCenteredText(g, font, shown, x, y + h - 14, w, TEXT_DIM, false);
        }
    }

    /**
     * Draws a card with uniform render brightness controlled by {@code frontness}.
     * No hard halves, no clipping. {@code drawText} controls whether the text overlay
     * is drawn — during a flip only the card drawn on top gets text, so it is drawn once, not twice.
     */
    private void renderFullCard(GuiGraphics g, float x, float y, Stance stance, Modifier modifier,
                                boolean isActiveColumn, float frontness, boolean drawText) {
        int w = CARD_WIDTH, h = CARD_HEIGHT;
        int ix = Math.round(x), iy = Math.round(y);

        // Brightness: start partially dimmed, brighten toward 1.0 as the card faces the player.
        // frontness ∈ [0,1] — 0 = fully edge-on/face-down, 1 = fully face-up. Never fully black.
        float brightness = 0.5f + 0.5f * frontness;
        // Brightness runs from 0.5 to 1.0. At t = 0.25 the incoming card gets 0.625 and the
        // outgoing one 0.875.
        g.setColor(brightness, brightness, brightness, 1f);
        g.blit(getCardTexture(modifier), ix, iy, 0, 0, w, h, w, h);
        g.setColor(1f, 1f, 1f, 1f);

        // The dimmed and untexted card is only ever drawn underneath.
        if (!drawText) return;

        int accent = isActiveColumn ? TEXT_GOLD : TEXT_SECONDARY;
        CardRenderer.drawCenteredText(g, font, stance.name(), ix, iy + 4, w, isActiveColumn ? 0xFF1A1A20 : TEXT_PRIMARY, true);
        CardRenderer.drawCenteredText(g, font, modifier.name(), ix, iy + 70, w, accent, true);
        String desc = describeModifier(stance, modifier);
        if (desc != null && !desc.isEmpty()) {
            int maxW = w - 8;
            String shown = trimToWidth(desc, maxW);
            CardRenderer.drawCenteredText(g, font, shown, ix, iy + h - 14, w, TEXT_DIM, false);
        }
    }

    /** Cubic ease-in-out — slow start and end, fast in the middle. Used for card flip. */
    private static float easeInOutCubic(float t) {
        // Symmetric around 0.5, where it returns exactly 0.5. That keeps the draw-order swap at
        // the visual midpoint.
        return t < 0.5f ? 4f * t * t * t
                : 1f - (float) Math.pow(-2f * t + 2f, 3) / 2f;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only left and right buttons issue commands. Other buttons go to the default handling.
        if (button != 0 && button != 1) return super.mouseClicked(mouseX, mouseY, button);
        if (hoverIndex < 0) {
            return false;
        }
        Stance clicked = Stance.values()[hoverIndex];
        Stance active = readStance();
        Modifier modifierToSet;
        // Clicking the active stance toggles its modifier. Clicking any other stance switches to
        // it with its saved modifier. The screen picks up the result from the synced data on a
        // later render.
        if (clicked == active) {
            Modifier current = readModifier();
            modifierToSet = otherModifier(clicked, current);
        } else {
            modifierToSet = getSavedModifiers()[clicked.ordinal()];
        }
        FaunaNetwork.sendToServer(new SetCommandMessage(dragon.getUUID(), clicked, modifierToSet));
        return true;
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Releasing the right button always closes the screen. If the hovered stance is not the
        // synced active one, it first sends that stance with its saved modifier.
        if (button == 1) {
            if (hoverIndex >= 0) {
                Stance clicked = Stance.values()[hoverIndex];
                Stance active = readStance();
                if (clicked != active) {
                    Modifier mod = getSavedModifiers()[clicked.ordinal()];
                    FaunaNetwork.sendToServer(new SetCommandMessage(dragon.getUUID(), clicked, mod));
                }
            }
            onClose();
            return true;
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public void onClose() {
        if (minecraft != null) {
            // Clears the screen directly instead of calling the superclass close.
            minecraft.setScreen(null);
        }
    }

    /**
     * Returns the index of the column whose lifted bounds contain (mouseX, mouseY), or -1.
     * Uses the hover-lifted Y so hit-testing matches what's actually drawn.
     */
    private int computeHoverIndex(int mouseX, int mouseY, int startX, int startY, int cardCount) {
        for (int i = 0; i < cardCount; i++) {
            int x = startX + i * (CARD_WIDTH + CARD_GAP);
            // Must match the lift formula in renderColumn. Only the front card's lifted rectangle
            // counts; the back card's offset area and the glow do not.
            int liftY = -Math.round(3f * easeOutCubic(hoverProgress[i]));
            int y = startY + liftY;
            if (mouseX >= x && mouseX < x + CARD_WIDTH && mouseY >= y && mouseY < y + CARD_HEIGHT) {
                return i;
            }
        }
        return -1;
    }

    /** Progress 0→1 over time since flipStart; once at 1, clears the start. */
    private float flipProgress(int idx, float now) {
        // A negative start means no flip is running, which reads as finished.
        if (flipStart[idx] < 0) return 1f;
        float p = (now - flipStart[idx]) / FLIP_DURATION;
        if (p >= 1f) {
            // Cleared here, so later frames skip the division.
            flipStart[idx] = -1f;
            return 1f;
        }
        // Clamped in case now is earlier than the recorded start.
        return Math.max(0f, p);
    }

    private Stance readStance() {
        int o = dragon.getEntityData().get(DragonBase.getCommandData());
        return Stance.fromOrdinal(o);
    }

    private Modifier readModifier() {
        // The low three bits select the active modifier. A modifier the current stance does not
        // accept falls back to that stance's default.
        int o = dragon.getEntityData().get(DragonBase.getCommandModifierData()) & 0x07;
        Modifier m = Modifier.fromOrdinal(o);
        Stance s = readStance();
        return s.accepts(m) ? m : s.defaultModifier();
    }

    private static Modifier otherModifier(Stance s, Modifier current) {
        // Any modifier other than the default maps to the default.
        return current == s.defaultModifier() ? s.secondaryModifier() : s.defaultModifier();
    }

    private float currentTime(float partialTick) {
        // With no level, time stays at partialTick and the animations do not advance.
        long t = (minecraft != null && minecraft.level != null) ? minecraft.level.getGameTime() : 0;
        if (timeBase < 0L) timeBase = t;
        return (float) (t - timeBase) + partialTick;
    }

    /**
     * Moves at most maxStep toward target and never overshoots it.
     */
    private static float approach(float current, float target, float maxStep) {
        if (target > current) return Math.min(target, current + maxStep);
        return Math.max(target, current - maxStep);
    }

    /** Ease-out cubic — fast at start, smooth at end. Used for hover lift. */
    private static float easeOutCubic(float t) {
        float u = 1f - t;
        return 1f - u * u * u;
    }

    private String trimToWidth(String text, int maxWidth) {
        if (font.width(text) <= maxWidth) return text;
        String ellipsis = "…";
        int eW = font.width(ellipsis);
        StringBuilder sb = new StringBuilder();
        for (char c : text.toCharArray()) {
            sb.append(c);
            // Keeps the longest prefix that still fits together with "…". When not even one
            // character fits, the result is "…" alone.
            if (font.width(sb.toString()) + eW > maxWidth) {
                sb.deleteCharAt(sb.length() - 1);
                sb.append(ellipsis);
                return sb.toString();
            }
        }
        return text;
    }

    private static String describeModifier(Stance stance, Modifier mod) {
        return switch (stance) {
            // Any modifier other than the one named gets the second label.
            case STAY -> mod == Modifier.REST ? "sit and rest" : "patrol home";
            case FOLLOW -> mod == Modifier.TRAIL ? "loose follow" : "tight heel";
            case FREE -> mod == Modifier.GROUND ? "ground only" : "near roost";
        };
    }
}

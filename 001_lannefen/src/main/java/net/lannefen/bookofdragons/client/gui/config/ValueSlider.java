package net.lannefen.bookofdragons.client.gui.config;

import java.text.DecimalFormat;

import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import org.lwjgl.glfw.GLFW;

/**
 * A draggable value slider showing {@code prefix<value>suffix}, snapping to {@code stepSize}.
 * The label shows as many decimals as the step has (none for a whole step), or {@code precision}
 * decimals (at most four) when there is no step. Arrow keys nudge by one step. Setting
 * {@code drawString} to false hides the label and leaves only the slider handle.
 * <p>
 * Overridable {@link #applyValue()} fires when the value changes; {@link #updateMessage}
 * re-renders the label.
 */
public class ValueSlider extends AbstractSliderButton {

    private final Component prefix;
    private final Component suffix;
    private final double minValue;
    private final double maxValue;
    private final double stepSize;
    private final boolean drawString;
    private final DecimalFormat format;

    public ValueSlider(int x, int y, int width, int height, Component prefix, Component suffix,
                       double minValue, double maxValue, double currentValue, double stepSize,
                       int precision, boolean drawString) {
        super(x, y, width, height, Component.empty(), 0D);
        this.prefix = prefix;
        this.suffix = suffix;
        this.minValue = minValue;
        this.maxValue = maxValue;
        // The sign of the step is ignored. A zero step means the slider moves freely, with no
        // snapping.
        this.stepSize = Math.abs(stepSize);
        // The value is kept as a fraction from 0 to 1 of the range. minValue may be larger than
        // maxValue, which reverses the range.
        this.value = snap((currentValue - minValue) / (maxValue - minValue));
        this.drawString = drawString;
        this.format = new DecimalFormat(pattern(this.stepSize, precision));
        updateMessage();
    }

    // Without a step, show `precision` decimals (at most four); otherwise as many decimals as the
    // step has, so a 0.25 step shows two and a whole step none.
    private static String pattern(double step, int precision) {
        if (step == 0D) {
            int decimals = Math.min(precision, 4);
            return decimals > 0 ? "0." + "0".repeat(decimals) : "0";
        }
        // A whole-number step shows no decimals.
        if (Mth.equal(step, Math.floor(step))) return "0";
        // Each digit of the step becomes a 0, so a step of 0.25 gives the pattern "0.00".
        return Double.toString(step).replaceAll("\\d", "0");
    }

    /** @return The value of the slider between the min and max value. */
    public double getValue() {
        return value * (maxValue - minValue) + minValue;
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        moveTo(mouseX);
    }

    @Override
    protected void onDrag(double mouseX, double mouseY, double dragX, double dragY) {
        moveTo(mouseX);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        boolean left = keyCode == GLFW.GLFW_KEY_LEFT;
        if (left || keyCode == GLFW.GLFW_KEY_RIGHT) {
            float direction = left ? -1F : 1F;
            if (stepSize <= 0D)
                slideTo(value + direction / (width - 8));
            else {
                // With a reversed range the arrow keys are swapped, since this works on the value.
                if (minValue > maxValue)
                    direction = -direction;
                slideTo((getValue() + direction * stepSize - minValue) / (maxValue - minValue));
            }
            return true;
        }
        // Other keys are not reported as handled.
        return false;
    }

    private void moveTo(double mouseX) {
        // The 4 px inset matches the track ends, so a mouse at getX() + 4 gives 0.
        slideTo((mouseX - (getX() + 4)) / (width - 8));
    }

    private void slideTo(double fraction) {
        double old = value;
        value = snap(fraction);
        // applyValue fires only when the snapped position changed. The label is refreshed either
        // way.
        if (!Mth.equal(old, value)) applyValue();
        updateMessage();
    }

    private double snap(double fraction) {
        if (stepSize <= 0D)
            return Mth.clamp(fraction, 0D, 1D);

        double value = Mth.lerp(Mth.clamp(fraction, 0D, 1D), minValue, maxValue);
        // Snapping goes to multiples of the step counted from zero, not from minValue.
        value = stepSize * Math.round(value / stepSize);
        // Clamp again, because rounding can overshoot the range: max 10, step 4 rounds 10 up to
        // 12. The bounds are ordered because clamp needs low <= high.
        value = minValue > maxValue ? Mth.clamp(value, maxValue, minValue) : Mth.clamp(value, minValue, maxValue);
        return Mth.map(value, minValue, maxValue, 0D, 1D);
    }

    @Override
    protected void updateMessage() {
        setMessage(drawString
                ? Component.literal("").append(prefix).append(format.format(getValue())).append(suffix)
                : Component.empty());
    }

    @Override
    protected void applyValue() {
    }
}

// Stand-in for Minecraft's net.minecraft.client.gui.components.AbstractSliderButton: a 0..1 slider moved by click, drag or arrow keys.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public abstract class AbstractSliderButton extends AbstractWidget {
    protected double value;
    private boolean canChangeValue;

    public AbstractSliderButton(int x, int y, int width, int height, Component message, double value) {
        super(x, y, width, height, message);
        this.value = value;
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Only the label is drawn; Minecraft's slider also draws its track and handle.
        renderScrollingString(graphics, font(), 2, (active ? 0xFFFFFF : 0xA0A0A0));
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        setValueFromMouse(mouseX);
    }

    @Override
    public void setFocused(boolean focused) {
        super.setFocused(focused);
        if (!focused) canChangeValue = false;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (keyCode == 257 || keyCode == 32 || keyCode == 335) {
            canChangeValue = !canChangeValue;
            return true;
        }
        // Arrow keys move the value whenever the slider is focused; Minecraft's slider moves it
        // only once editing is toggled on.
        if (canChangeValue || isFocused()) {
            boolean left = keyCode == 263;
            if (left || keyCode == 262) {
                float delta = left ? -1f : 1f;
                setValue(value + delta / (width - 8));
                return true;
            }
        }
        return false;
    }

    private void setValueFromMouse(double mouseX) {
        setValue((mouseX - (getX() + 4)) / (width - 8));
    }

    private void setValue(double newValue) {
        double old = value;
        value = Math.max(0.0, Math.min(1.0, newValue));
        if (old != value) applyValue();
        updateMessage();
    }

    @Override
    protected void onDrag(double mouseX, double mouseY, double dragX, double dragY) {
        setValueFromMouse(mouseX);
        super.onDrag(mouseX, mouseY, dragX, dragY);
    }

    @Override
    public void onRelease(double mouseX, double mouseY) {
        super.onRelease(mouseX, mouseY);
    }

    protected abstract void updateMessage();

    protected abstract void applyValue();
}

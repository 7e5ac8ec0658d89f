package net.lannefen.bookofdragons.item.custom;

import net.lannefen.liberanimalium.compat.StackData;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * A ball of dragon paint. It paints in its dye colour when dyed, otherwise in its own colour, and a
 * glowing ball's paint shows as glow paint.
 */
public class PaintballItem extends Item {

    /** The ball's own colour, 0xRRGGBB. */
    private final int rgb;
    private final boolean glow;

    public PaintballItem(int rgb, boolean glow, Properties properties) {
        super(properties);
        this.rgb = rgb;
        this.glow = glow;
    }

    /**
     * The colour this stack paints, as 0xRRGGBB: its dye when dyed, else the ball's own colour.
     * Alpha is dropped, so the result is never -1, the dragon's "unpainted".
     */
    public static int rgb(ItemStack stack) {
        int own = stack.getItem() instanceof PaintballItem ball ? ball.rgb : 0xFFFFFF;
        return StackData.dyeTint(stack, own) & 0xFFFFFF;
    }

    /** Whether this ball's paint glows. */
    public boolean glow() {
        return glow;
    }
}

/*
 * Turns a particle that carries an atlas sprite into one billboard record: write passes its
 * previous and current position, size and roll, its colour, the sprite's UVs and its split light
 * level to the given Quad, then emits it. Subclasses pick the sprite with pickSprite or
 * setSpriteFromAge.
 */
package net.lannefen.liberanimalium.render.gpu;

import net.lannefen.liberanimalium.compat.ClientFrame;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

/**
 * A {@link GpuParticle} drawn with a sprite from the particle atlas.
 *
 * <p>Until a sprite is set, {@link #write} emits nothing.</p>
 */
public abstract class GpuSheetParticle extends GpuParticle {

    protected float quadSize;

    protected TextureAtlasSprite sprite;

    protected GpuSheetParticle(ClientLevel level, double x, double y, double z) {
        super(level, x, y, z);
        // Gives a size in [0.1, 0.2): a nextFloat of 0 yields 0.1 * 0.5 * 2 = 0.1.
        this.quadSize = 0.1f * (random.nextFloat() * 0.5f + 0.5f) * 2.0f;
    }

    protected GpuSheetParticle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd) {
        super(level, x, y, z, xd, yd, zd);
        this.quadSize = 0.1f * (random.nextFloat() * 0.5f + 0.5f) * 2.0f;
    }

    public float getQuadSize(float partialTicks) {
        return quadSize;
    }

    @Override
    public Particle scale(float scale) {
        // The scale compounds on the current size, so 0.15 scaled by 2 becomes 0.3.
        this.quadSize *= scale;
        return super.scale(scale);
    }

    protected void setSprite(TextureAtlasSprite sprite) {
        this.sprite = sprite;
    }

    public void pickSprite(SpriteSet sprites) {
        setSprite(sprites.get(random));
    }

    public void setSpriteFromAge(SpriteSet sprites) {
        // A removed particle keeps the sprite it last had.
        if (!removed) {
            setSprite(sprites.get(age, lifetime));
        }
    }

    @Override
    protected void write(GpuParticles.Quad quad) {
        if (sprite == null) {
            return;
        }

        // The packed light splits into low and high 16 bits, so 0x00F000F0 gives u 240 and v 240.
        int light = getLightColor(1.0f);
        // The size sent for before and after comes from getQuadSize at 0 and 1, which match unless
        // a subclass overrides it.
        quad.move(xo, yo, zo, x, y, z)
            .size(getQuadSize(0.0f), getQuadSize(1.0f))
            .spin(ClientFrame.billboardRoll(oRoll), ClientFrame.billboardRoll(roll))
            .color(rCol, gCol, bCol, alpha)
            // The left corners take the sprite's U1, the right ones its U0.
            .uv(sprite.getU1(), sprite.getV0(), sprite.getU0(), sprite.getV1())
            .light(light & 0xffff, (light >> 16) & 0xffff)
            .emit();
    }
}

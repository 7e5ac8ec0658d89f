// Stand-in for Minecraft's net.minecraft.client.particle.TextureSheetParticle: a quad particle textured by a sprite.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

public abstract class TextureSheetParticle extends SingleQuadParticle {
    protected TextureAtlasSprite sprite;

    protected TextureSheetParticle(ClientLevel level, double x, double y, double z) {
        super(level, x, y, z);
    }

    protected TextureSheetParticle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd) {
        super(level, x, y, z, xd, yd, zd);
    }

    protected void setSprite(TextureAtlasSprite sprite) {
        this.sprite = sprite;
    }

    public void pickSprite(SpriteSet sprites) {
        setSprite(sprites.get(random));
    }

    public void setSpriteFromAge(SpriteSet sprites) {
        if (!removed) setSprite(sprites.get(age, lifetime));
    }

    /**
     * With no sprite the UVs fall back to the whole 0–1 range, where Minecraft reads the sprite
     * directly and fails on null.
     */
    @Override
    protected float getU0() { return sprite == null ? 0f : sprite.getU0(); }

    @Override
    protected float getU1() { return sprite == null ? 1f : sprite.getU1(); }

    @Override
    protected float getV0() { return sprite == null ? 0f : sprite.getV0(); }

    @Override
    protected float getV1() { return sprite == null ? 1f : sprite.getV1(); }
}

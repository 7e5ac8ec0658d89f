package net.lannefen.liberanimalium.render.nametag;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.genetics.GeneticsPreset;
import net.minecraft.resources.ResourceLocation;

/**
 * One custom skin: either a literal texture, or a genetics preset that an
 * appearance is composed out of.
 *
 * <p>{@code texture} is a resource location naming the texture; when it is
 * {@code null} the skin is composed from {@code genetics}.
 */
public record NametagSkinConfig(
        @Nullable ResourceLocation texture,
        boolean applySaddle,
        GeneticsPreset genetics) {

    /**
     * True exactly when no texture is given, so the look must be composed from the genetics
     * preset.
     */
    public boolean composed() {
        return texture == null;
    }
}

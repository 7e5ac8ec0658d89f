package net.lannefen.liberanimalium.attack.data;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Optional;

import net.lannefen.liberanimalium.attack.data.color.PaletteLUT;
import net.minecraft.resources.ResourceLocation;

/**
 * Where an attack visually originates: the <strong>muzzle</strong>. {@code bone} names the
 * bone used as the attach point and {@code offset} shifts from it.
 *
 * <p>{@code glow_texture} is an optional sprite whose alpha is {@code glow_alpha} multiplied by a
 * 0..1 progress. {@link #glow()} optionally adds a sized, palette-tinted glow.
 */
public record MuzzleConfig(String bone, List<Float> offset,
                           Optional<ResourceLocation> glowTexture, float glowAlpha,
                           Optional<Glow> glow) {
    /**
     * Used whenever "bone" is omitted.
     */
    public static final String DEFAULT_BONE = "tongue";

    /** An optional glow with a size range and a palette. */
    public record Glow(List<Float> size, PaletteLUT palette) {
        /**
         * Palette is required once "glow" is present. Size defaults to 0.2..0.8.
         */
        public static final Codec<Glow> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.FLOAT.listOf().optionalFieldOf("size", List.of(0.2f, 0.8f))
                        .forGetter(Glow::size),
                PaletteLUT.CODEC.fieldOf("palette").forGetter(Glow::palette))
                .apply(i, Glow::new));

        /** Size interpolated from {@code size[0]} to {@code size[1]} at input {@code x}. */
        public float sizeAt(float x) {
            // An empty size list falls back to 0.2, and a single entry gives a constant size.
            float min = size.size() >= 1 ? size.get(0) : 0.2f;
            float max = size.size() >= 2 ? size.get(1) : min;
            // x is not clamped. For 0.2..0.8 at x = 0.5 this is 0.5, and x outside 0..1
            // extrapolates.
            return min + (max - min) * x;
        }
    }

    /**
     * Equals what the codec decodes from "{}".
     */
    public static final MuzzleConfig DEFAULT = new MuzzleConfig(
            DEFAULT_BONE, List.of(0.0f, 0.0f, 0.0f), Optional.empty(), 1.0f, Optional.empty());

    public static final Codec<MuzzleConfig> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.optionalFieldOf("bone", DEFAULT_BONE).forGetter(MuzzleConfig::bone),
            Codec.FLOAT.listOf().optionalFieldOf("offset", List.of(0.0f, 0.0f, 0.0f))
                    .forGetter(MuzzleConfig::offset),
            // Optional sprite for the muzzle glow; its alpha grows with progress.
            ResourceLocation.CODEC.optionalFieldOf("glow_texture").forGetter(MuzzleConfig::glowTexture),
            Codec.FLOAT.optionalFieldOf("glow_alpha", 1.0f).forGetter(MuzzleConfig::glowAlpha),
            Glow.CODEC.optionalFieldOf("glow").forGetter(MuzzleConfig::glow))
            .apply(i, MuzzleConfig::new));

    public float offsetX() {
        // Offset lists shorter than three entries read missing components as 0.
        return offset.size() > 0 ? offset.get(0) : 0.0f;
    }

    public float offsetY() {
        return offset.size() > 1 ? offset.get(1) : 0.0f;
    }

    public float offsetZ() {
        return offset.size() > 2 ? offset.get(2) : 0.0f;
    }

    /** Whether a textured glow is configured with a positive alpha. */
    public boolean hasTextureGlow() {
        // A texture with alpha 0 or below counts as no textured glow.
        return glowTexture.isPresent() && glowAlpha > 0f;
    }

    /**
     * The textured glow's alpha: {@code glowAlpha} times {@code progress} clamped to 0..1,
     * or 0 when no textured glow is configured.
     */
    public float glowAlphaAt(float progress) {
        if (!hasTextureGlow()) return 0f;
        // Only progress is clamped. Alpha 0.8 at progress 0.5 gives 0.4, and at 1.5 it stays 0.8.
        return glowAlpha * Math.max(0f, Math.min(1f, progress));
    }
}

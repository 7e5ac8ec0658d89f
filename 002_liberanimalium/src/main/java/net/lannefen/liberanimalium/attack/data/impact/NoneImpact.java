package net.lannefen.liberanimalium.attack.data.impact;

import com.mojang.serialization.Codec;

import net.lannefen.liberanimalium.attack.data.ImpactConfig;

/** Projectile despawns on contact with no blast / effect code. */
public record NoneImpact() implements ImpactConfig {

    @Override
    public String type() {
        return "none";
    }

    /**
     * The unit codec reads no fields, so any extra keys in the object are not used.
     */
    public static final Codec<NoneImpact> CODEC = Codec.unit(new NoneImpact());
}

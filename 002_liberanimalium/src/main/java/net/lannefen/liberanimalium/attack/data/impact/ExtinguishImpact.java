/*
 * Marks an attack impact that puts out fire. It carries no settings, so all instances are equal.
 */
package net.lannefen.liberanimalium.attack.data.impact;

import com.mojang.serialization.Codec;

import net.lannefen.liberanimalium.attack.data.ImpactConfig;

/**
 * Impact that extinguishes fire.
 */
public record ExtinguishImpact() implements ImpactConfig {

    @Override
    public String type() {
        return "extinguish";
    }

    /**
     * Decodes to this one shared instance without reading any fields.
     */
    public static final Codec<ExtinguishImpact> CODEC = Codec.unit(new ExtinguishImpact());
}

/*
 * Carries the spawn data for one attack particle (definition id, emitter index, size scale and
 * random seed) and turns it into bytes or a keyed map and back. The registered particle type hands
 * out both codecs, and the client particle provider reads the getters to build the particle. The
 * byte writer and reader must keep the same field order.
 */
package net.lannefen.liberanimalium.attack.client.particle;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;

public class AttackParticleOptions implements ParticleOptions {
    private final ResourceLocation attackId;
    /**
     * Position in the definition's emitter list; the client provider drops the particle when this
     * is out of range or not a visual emitter.
     */
    private final int emitterIndex;

    /**
     * Scale handed to the particle on spawn; 1 by default.
     */
    private final float scale;

    /**
     * Seed for the particle's random draws; 0 by default.
     */
    private final long seed;

    /**
     * Uses the same defaults (scale 1, seed 0) as the optional fields of MAP_CODEC, so a particle
     * built here matches one decoded without those keys.
     */
    public AttackParticleOptions(ResourceLocation attackId, int emitterIndex) {
        this(attackId, emitterIndex, 1.0F, 0L);
    }

    public AttackParticleOptions(ResourceLocation attackId, int emitterIndex, float scale) {
        this(attackId, emitterIndex, scale, 0L);
    }

    public AttackParticleOptions(ResourceLocation attackId, int emitterIndex, float scale, long seed) {
        this.attackId = attackId;
        this.emitterIndex = emitterIndex;
        this.scale = scale;
        this.seed = seed;
    }

    public float getScale() {
        return scale;
    }

    public long getSeed() {
        return seed;
    }

    public ResourceLocation getAttackId() {
        return attackId;
    }

    public int getEmitterIndex() {
        return emitterIndex;
    }

    @Override
    public ParticleType<?> getType() {
        return FaunaParticles.ATTACK_PARTICLE_TYPE.get();
    }

    /**
     * Fixed order: id, var-int index, float scale, long seed; read must consume them in this same
     * order.
     */
    public static void write(FriendlyByteBuf buffer, AttackParticleOptions options) {
        buffer.writeResourceLocation(options.attackId);
        buffer.writeVarInt(options.emitterIndex);
        buffer.writeFloat(options.scale);
        buffer.writeLong(options.seed);
    }

    public static AttackParticleOptions read(FriendlyByteBuf buffer) {
        // Java evaluates arguments left to right, so the reads run in exactly the order write
        // used.
        return new AttackParticleOptions(buffer.readResourceLocation(), buffer.readVarInt(), buffer.readFloat(), buffer.readLong());
    }

    /**
     * attackId and emitterIndex are required keys; scale and seed may be absent and then fall back
     * to 1 and 0.
     */
    public static final MapCodec<AttackParticleOptions> MAP_CODEC =
            RecordCodecBuilder.mapCodec(instance -> instance.group(
                    ResourceLocation.CODEC.fieldOf("attackId").forGetter(AttackParticleOptions::getAttackId),
                    Codec.INT.fieldOf("emitterIndex").forGetter(AttackParticleOptions::getEmitterIndex),
                    Codec.FLOAT.optionalFieldOf("scale", 1f).forGetter(AttackParticleOptions::getScale),
                    Codec.LONG.optionalFieldOf("seed", 0L).forGetter(AttackParticleOptions::getSeed)
            ).apply(instance, AttackParticleOptions::new));

    public static final Codec<AttackParticleOptions> CODEC = MAP_CODEC.codec();

    public static final StreamCodec<FriendlyByteBuf, AttackParticleOptions> STREAM_CODEC = StreamCodec.of(
            (buffer, options) -> write(buffer, options),
            buffer -> read(buffer)
    );
}

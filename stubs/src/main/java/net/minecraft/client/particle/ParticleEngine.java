// Stand-in for Minecraft's net.minecraft.client.particle.ParticleEngine: registered providers, live particles and their ticking.
package net.minecraft.client.particle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;

public class ParticleEngine {
    private static final int MAX_PARTICLES = 16384;

    private final Map<ParticleType<?>, ParticleProvider<?>> providers = new HashMap<>();
    private final Map<ParticleType<?>, MutableSpriteSet> spriteSets = new HashMap<>();
    private final List<Particle> particles = new ArrayList<>();
    private final List<Particle> toAdd = new ArrayList<>();

    public ParticleEngine() {
    }

    public <T extends ParticleOptions> void register(ParticleType<T> type, ParticleProvider<T> provider) {
        providers.put(type, provider);
    }

    public <T extends ParticleOptions> void register(ParticleType<T> type, ParticleProvider.Sprite<T> sprite) {
        register(type, sprites -> (options, level, x, y, z, xd, yd, zd) -> {
            TextureSheetParticle particle = sprite.createParticle(options, level, x, y, z, xd, yd, zd);
            if (particle != null) particle.pickSprite(sprites);
            return particle;
        });
    }

    public <T extends ParticleOptions> void register(ParticleType<T> type, SpriteParticleRegistration<T> registration) {
        MutableSpriteSet set = spriteSets.computeIfAbsent(type, t -> new MutableSpriteSet());
        providers.put(type, registration.create(set));
    }

    /** The sprite set registered for a type, or null. */
    public SpriteSet spriteSet(ParticleType<?> type) {
        return spriteSets.get(type);
    }

    @SuppressWarnings("unchecked")
    public <T extends ParticleOptions> Particle createParticle(T options, double x, double y, double z, double xd, double yd, double zd) {
        ParticleProvider<T> provider = (ParticleProvider<T>) providers.get(options.getType());
        ClientLevel level = Minecraft.getInstance().level;
        if (provider == null || level == null) return null;
        Particle particle = provider.createParticle(options, level, x, y, z, xd, yd, zd);
        if (particle != null) add(particle);
        return particle;
    }

    public void add(Particle particle) {
        toAdd.add(particle);
    }

    /** Ticks every live particle, drops the dead ones, then takes in the new ones. */
    public void tick() {
        for (Iterator<Particle> it = particles.iterator(); it.hasNext(); ) {
            Particle p = it.next();
            p.tick();
            if (!p.isAlive()) it.remove();
        }
        // New particles join only after the live ones have ticked. Once the single shared list
        // passes 16384, the oldest are dropped, whereas Minecraft caps each render type's queue
        // separately.
        if (!toAdd.isEmpty()) {
            particles.addAll(toAdd);
            toAdd.clear();
            while (particles.size() > MAX_PARTICLES) particles.remove(0);
        }
    }

    /** Live particles (read-only view). */
    public List<Particle> particles() {
        return Collections.unmodifiableList(particles);
    }

    public int countParticles() {
        return particles.size() + toAdd.size();
    }

    public void clearParticles() {
        particles.clear();
        toAdd.clear();
    }

    /**
     * The level argument is ignored and particles are only cleared, where Minecraft also stores
     * the level for making particles; here createParticle reads Minecraft.getInstance().level
     * instead.
     */
    public void setLevel(ClientLevel level) {
        clearParticles();
    }

    @FunctionalInterface
    public interface SpriteParticleRegistration<T extends ParticleOptions> {
        ParticleProvider<T> create(SpriteSet sprites);
    }

    /** Frames of one particle type; headless, a set with no frames hands out one whole-atlas sprite. */
    static final class MutableSpriteSet implements SpriteSet {
        private static final TextureAtlasSprite BLANK = new TextureAtlasSprite(
                ResourceLocation.fromNamespaceAndPath("minecraft", "missingno"), 0f, 1f, 0f, 1f);
        private List<TextureAtlasSprite> sprites = List.of();

        @Override
        public TextureAtlasSprite get(int age, int lifetime) {
            if (sprites.isEmpty()) return BLANK;
            // Clamps the index and treats lifetime 0 as 1, where Minecraft indexes by
            // age*(size-1)/lifetime directly; e.g. 4 frames, age 10, lifetime 5 gives 30/5 = 6,
            // clamped to 3.
            return sprites.get(Math.max(0, Math.min(sprites.size() - 1, age * (sprites.size() - 1) / Math.max(1, lifetime))));
        }

        @Override
        public TextureAtlasSprite get(RandomSource random) {
            if (sprites.isEmpty()) return BLANK;
            return sprites.get(random.nextInt(sprites.size()));
        }

        void rebind(List<TextureAtlasSprite> sprites) {
            this.sprites = List.copyOf(sprites);
        }
    }
}

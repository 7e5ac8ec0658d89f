package net.lannefen.liberanimalium.attack.client.particle;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.attack.AttackManager;
import net.lannefen.liberanimalium.attack.data.AttackDefinition;
import net.lannefen.liberanimalium.attack.data.EmitterConfig;
import net.lannefen.liberanimalium.attack.data.VisualEmitter;
import net.lannefen.liberanimalium.attack.data.impact.ExtinguishImpact;
import net.lannefen.liberanimalium.attack.data.render.BillboardRender;
import net.lannefen.liberanimalium.attack.data.render.PixelQuadRender;
import net.lannefen.liberanimalium.attack.sim.BreathParticle;
import net.lannefen.liberanimalium.attack.sim.BreathStepper;
import net.lannefen.liberanimalium.render.gpu.FaunaShaders;
import net.lannefen.liberanimalium.render.gpu.GpuParticle;
import net.lannefen.liberanimalium.render.gpu.GpuParticles;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A single attack particle, simulated client-side and drawn through the GPU quad pipeline.
 * Each particle is independent: it simulates its own motion, evaluates its own emitter data, and
 * writes its own quad.
 */
public class AttackParticle extends GpuParticle {
    /**
     * This texture is bound only by the non-sprite render types ADDITIVE and ALPHA.
     */
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "faunaengine", "textures/particle/white_pixel.png");

    private final BreathParticle state; // Shared breath motion, age, colour and quad evaluation.
    private final boolean additive;
    private final @Nullable BillboardRender sprite; // Present only for billboard renderers.
    private final boolean collides; // Whether particle movement collides with block shapes.
    private final ResourceLocation attackId;

    // Whether non-sprite particles draw at full brightness (240) instead of the sampled world light.
    private final boolean emissive;

    // Alpha multiplier applied while a shader pack is active.
    private final float shaderAlpha;

    // Live particles by their exact definition id.
    private static final Map<ResourceLocation, Set<AttackParticle>> LIVE = new HashMap<>();
    /**
     * The spawn counter is shared by all attacks. Every 512th construction sweeps dead entries
     * from every bucket.
     */
    private static int births;
    private static final int SWEEP_EVERY = 512;

    /** Remove particles of this attack within a sphere around a world point, plus any dead ones. */
    public static void clearNear(ResourceLocation attackId, double x, double y, double z, float radius) {
        // If there is no bucket, no particle of this attack is tracked, so there is nothing to
        // clear.
        Set<AttackParticle> live = LIVE.get(attackId);
        if (live == null) return;
        double r2 = (double) radius * radius;
        // The loop walks a copy because remove() deletes from this same set.
        for (AttackParticle p : new ArrayList<>(live)) {
            double dx = p.x - x, dy = p.y - y, dz = p.z - z;
            // Dead particles are removed at any distance. Distance is compared squared to avoid a
            // square root; for example, radius 2 gives r2 = 4.
            if (!p.isAlive() || dx * dx + dy * dy + dz * dz <= r2) p.remove();
        }
    }

    @Override
    public void remove() {
        // The particle leaves the engine first and then its bucket. An emptied bucket is dropped,
        // so LIVE keeps no ids without particles, and a second call finds nothing to remove.
        super.remove();
        Set<AttackParticle> live = LIVE.get(attackId);
        if (live != null && live.remove(this) && live.isEmpty()) LIVE.remove(attackId);
    }

    private final boolean sourceAnchored;
    private final boolean projectileAnchored;
    private final boolean hasExtinguish;

    protected AttackParticle(ClientLevel level, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed,
                             VisualEmitter emitter, int emitterIndex, boolean hasExtinguish, float scale, long seed,
                             ResourceLocation attackId) {
        super(level, x, y, z);
        // Track by the full definition id.
        this.attackId = attackId;
        // Sweep dead entries from the whole map occasionally, so buckets of particles that were
        // never removed through remove() do not grow forever.
        if (++births % SWEEP_EVERY == 0) {
            LIVE.values().forEach(set -> set.removeIf(p -> !p.isAlive()));
        }
        // The particle is tracked under the exact definition id, which is the same key clearNear
        // and remove() use.
        LIVE.computeIfAbsent(attackId, k -> new HashSet<>()).add(this);
        // All per-stream evaluation — launch speed, spin, temperature curves, frame pick, and the full
        // quad contract — lives in BreathStepper, driven here on the client's own particle clock.
        this.state = BreathStepper.begin(emitter, x, y, z, xSpeed, ySpeed, zSpeed, scale, emitterIndex, seed);
        // Velocity is modulated by the active fraction only in tick().
        this.xd = state.vx;
        this.yd = state.vy;
        this.zd = state.vz;
        this.sourceAnchored = emitter.isSourceAnchored();
        this.projectileAnchored = emitter.isProjectileAnchored();
        this.hasExtinguish = hasExtinguish;
        // Lifetime is fixed once at spawn.
        this.lifetime = state.life;
        this.collides = emitter.sim().collide();
        // Block collision in move() is turned on only for emitters that collide.
        this.hasPhysics = this.collides;
        // Gravity is zero, so all vertical motion comes from the stepper's velocity.
        this.gravity = 0;

        // Billboard renders draw from the particle atlas; everything else uses the white pixel.
        // Blending is additive unless the render asks otherwise.
        if (emitter.render() instanceof BillboardRender billboard) {
            this.sprite = billboard;
            // Billboards blend additively only when blend is exactly "additive". Pixel quads
            // follow their own blend, and any other render is always additive.
            this.additive = "additive".equals(billboard.blend());
        } else {
            this.sprite = null;
            this.additive = !(emitter.render() instanceof PixelQuadRender pixelQuad)
                    || "additive".equals(pixelQuad.blend());
        }
        // Emissive is read only when there is no sprite; billboards decide lighting through litAt
        // instead.
        if (emitter.render() instanceof PixelQuadRender flat) {
            emissive = flat.emissive();
        } else {
            emissive = true;
        }

        // Pixel quads and billboards carry their own shader alpha; other renders use 1.
        shaderAlpha = emitter.render() instanceof PixelQuadRender pixelQuad
                ? pixelQuad.shaderAlpha()
                : sprite != null ? sprite.shaderAlpha() : 1f;
    }

    @Override
    public void tick() {
        // The previous position is saved before stepping, and the stepper is resynced to the
        // engine's position, which collision may have changed during the last move.
        xo = x; yo = y; zo = z;
        state.px = xo; state.py = yo; state.pz = zo;
        state.x = x; state.y = y; state.z = z;

        // A false result means the stepper has ended the particle, so it is removed and no further
        // motion is applied.
        if (!BreathStepper.tick(state)) {
            remove();
            return;
        }
        this.age = state.age;
        // activeFraction scales the engine velocity, while state.vx and the others keep the full
        // unscaled value.
        this.xd = state.vx * state.activeFraction;
        this.yd = state.vy * state.activeFraction;
        this.zd = state.vz * state.activeFraction;
        // Move once per tick; drawing interpolates between the previous and current positions.
        this.move(xd, yd, zd);
        // Feed the collided position back to the stepper.
        state.x = x; state.y = y; state.z = z;

        // The impact check runs after the collided position has been fed back, so it tests the
        // block the particle actually reached.
        if (checkImpact()) {
            return;
        }

        // The particle is settled only if it survived the impact check.
        BreathStepper.settle(state);
    }

    // Extinguish fires on water; non-colliding emitters drop the particle on first contact.
    private boolean checkImpact() {
        // Only emitters anchored to the source or a projectile are checked here; others are never
        // removed by blocks or water in this method.
        if (!sourceAnchored && !projectileAnchored) {
            return false;
        }
        BlockPos pos = BlockPos.containing(x, y, z);
        BlockState blockState = level.getBlockState(pos);
        // Solid surfaces remove non-colliding particles before any fluid check.
        // Colliding particles are handled by move() itself.
        if (!collides && !blockState.getCollisionShape(level, pos).isEmpty()) {
            remove();
            return true;
        }
        // Water removes the particle only for source-anchored emitters whose definition has an
        // ExtinguishImpact.
        if (sourceAnchored && hasExtinguish && level.getFluidState(pos).is(FluidTags.WATER)) {
            // The smoke spawns slightly above the contact point and drifts upward.
            level.addParticle(ParticleTypes.CAMPFIRE_COSY_SMOKE, x, y + 0.05, z, 0, 0.03, 0);
            remove();
            return true;
        }
        return false;
    }

    @Override
    protected void write(GpuParticles.Quad quad) {
        // A delay of 1 or more means the onset has not started yet.
        if (state.delay >= 1.0f) return; // Pre-onset particle is invisible until its delay elapses.

        // The stepper evaluates the complete quad.
        BreathStepper.BreathQuad q = BreathStepper.quad(state, 1.0f);
        // Quads with zero or negative size or alpha are not emitted at all.
        if (q.size() <= 0f || q.a() <= 0f) return;

        // Previous and current positions and spins for render interpolation.
        BreathStepper.BreathSpan span = BreathStepper.span(state);

        int light = getLightColor(1.0f);
        boolean lit = sprite != null
                ? sprite.litAt(state.lifeFraction())
                : emissive;
        // Packed light keeps block light in the low 16 bits and sky light in the high 16. A lit
        // particle replaces the block part with 240 and keeps the sampled sky part.
        int uLight = lit ? 240 : (light & 0xFFFF);
        int vLight = (light >> 16) & 0xFFFF;

        // Sprite UVs only differ from the unit quad when one is being drawn.
        float u0 = 0f, u1 = 1f, v0 = 0f, v1 = 1f;
        if (sprite != null) {
            // If the frame is missing from the atlas, the UVs stay at 0..1, which is the whole
            // bound texture.
            TextureAtlasSprite cell = Sheet.sprite(sprite.frame(q.frame()));
            if (cell != null) {
                u0 = cell.getU0();
                u1 = cell.getU1();
                v0 = cell.getV0();
                v1 = cell.getV1();
            }
        }

        // The shader-pack alpha multiplier applies only while a pack is active; otherwise alpha is
        // used unchanged.
        float a = q.a() * (FaunaShaders.packActive() ? shaderAlpha : 1f);

        // Flat sprites also emit a back-facing twin so they are visible from both sides.
        boolean flat = sprite != null && sprite.flat();
        // size() takes half-extents, so a quad size of 1 gives 0.5 on each side of the centre.
        quad.move(span.px(), span.py(), span.pz(), span.x(), span.y(), span.z())
                .size(q.size() / 2f, q.size() / 2f)
                .spin(span.spin0(), span.spin1())
                .color(q.r(), q.g(), q.b(), a)
                .uv(u0, v0, u1, v1)
                .light(uLight, vLight)
                .level(flat)
                .showFrom(span.showFrom())
                .emit();
        // The back-facing twin is emitted after the front quad and only for flat sprites.
        if (flat) quad.emitBack();
    }

    /** Finds the particle engine's texture atlas by reflection. */
    static final class Sheet {
        /**
         * The field is cached after the first successful lookup. lookupFailed is never reset, so
         * once a lookup fails, every later call returns null without retrying.
         */
        private static Field atlasField;
        private static boolean lookupFailed;

        /** The referenced frame, or null on lookup failure. */
        static @Nullable TextureAtlasSprite sprite(ResourceLocation id) {
            TextureAtlas atlas = atlas();
            return atlas == null ? null : atlas.getSprite(id);
        }

        /** Null on lookup failure (the caller falls back to the unit-UV quad). */
        private static @Nullable TextureAtlas atlas() {
            if (lookupFailed) return null;
            try {
                if (atlasField == null) {
                    Field f = null;
                    // The atlas is found by its type, not its name: it is the first declared field
                    // of type TextureAtlas.
                    for (Field g : ParticleEngine.class.getDeclaredFields()) {
                        if (g.getType() == TextureAtlas.class) { f = g; break; }
                    }
                    if (f == null) throw new NoSuchFieldException("TextureAtlas");
                    f.setAccessible(true);
                    atlasField = f;
                }
                // The value is read from the current particle engine on every call.
                return (TextureAtlas) atlasField.get(Minecraft.getInstance().particleEngine);
            } catch (ReflectiveOperationException | RuntimeException e) {
                // Any reflective or runtime failure disables the lookup for the rest of the run,
                // and sprites then draw with unit UVs.
                lookupFailed = true;
                return null;
            }
        }
    }

    // Sprite particles bind the vanilla particle atlas; all others bind the white pixel texture.
    @Override
    public ParticleRenderType getRenderType() {
        // There are four types, one for each combination of sprite atlas or white pixel and
        // additive or alpha blending.
        if (sprite != null) return additive ? RenderTypes.SHEET_ADDITIVE : RenderTypes.SHEET_ALPHA;
        return additive ? RenderTypes.ADDITIVE : RenderTypes.ALPHA;
    }

    static final class RenderTypes {
        static final ParticleRenderType ADDITIVE = build(GlStateManager.DestFactor.ONE, "ADDITIVE",
                TEXTURE);
        static final ParticleRenderType ALPHA = build(GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA, "ALPHA",
                TEXTURE);

        static final ResourceLocation PARTICLE_ATLAS = ResourceLocation.withDefaultNamespace(
                "textures/atlas/particles.png");
        static final ParticleRenderType SHEET_ADDITIVE = build(
                GlStateManager.DestFactor.ONE, "SHEET_ADDITIVE", PARTICLE_ATLAS);
        static final ParticleRenderType SHEET_ALPHA = build(
                GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA, "SHEET_ALPHA", PARTICLE_ATLAS);

        static ParticleRenderType build(GlStateManager.DestFactor dstFactor, String name,
                                        ResourceLocation texture) {
            return new ParticleRenderType() {
                @Override
                public BufferBuilder begin(Tesselator tesselator, TextureManager textureManager) {
                    // Depth writes are off, so overlapping translucent particles do not cut each
                    // other out, though they are still depth-tested.
                    RenderSystem.depthMask(false);
                    RenderSystem.setShaderTexture(0, texture);
                    RenderSystem.enableBlend();
                    // A destination factor of ONE gives additive blending; ONE_MINUS_SRC_ALPHA
                    // gives ordinary alpha blending.
                    RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, dstFactor);
                    return tesselator.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.PARTICLE);
                }

                @Override
                public String toString() {
                    return "BREATH_" + name;
                }
            };
        }
    }

    public static class Provider implements ParticleProvider<AttackParticleOptions> {
        public Provider(SpriteSet spriteSet) {
            // Sprites are resolved from the particle atlas at draw time.
        }

        @Override
        public Particle createParticle(AttackParticleOptions options, ClientLevel level, double x, double y, double z,
                                       double xSpeed, double ySpeed, double zSpeed) {
            // Resolve the client's copy of the definition.
            AttackDefinition def = AttackManager.getInstance().getAttack(options.getAttackId());
            // A null return spawns nothing, for example when the client has no definition for this
            // id.
            if (def == null) return null;
            List<EmitterConfig> emitters = def.emitters();
            int index = options.getEmitterIndex();
            // The index arrives from the options, so it is range-checked before use.
            if (index < 0 || index >= emitters.size()) return null;
            if (!(emitters.get(index) instanceof VisualEmitter visual)) return null; // only visual emitters are GPU particles
            // The extinguish flag is taken from the definition's impacts each time a particle
            // spawns.
            boolean hasExtinguish = def.impact().stream().anyMatch(i -> i instanceof ExtinguishImpact);
            // `adopt` hands the particle to the GPU quad pipeline.
            return GpuParticles.adopt(new AttackParticle(level, x, y, z, xSpeed, ySpeed, zSpeed, visual, index,
                    hasExtinguish, options.getScale(), options.getSeed(), options.getAttackId()));
        }
    }
}

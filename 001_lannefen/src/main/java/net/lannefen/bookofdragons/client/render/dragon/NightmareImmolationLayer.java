/*
 * Draws a Monstrous Nightmare's coat as a full-bright emissive overlay while it self-immolates,
 * and spawns flame particles off it. Each render call finds the entity's compiled body, gets a
 * coat skeleton cached per rig, and draws the coat through the GPU skin path, falling back to CPU
 * drawing when that fails. Wing membranes are then drawn with the same render type, and particles
 * are spawned last. Two pieces of state persist between frames: the per-rig skeleton cache and a
 * static map from entity id to the tick of the last spawn, cleared whenever the entity stops
 * burning.
 */
package net.lannefen.bookofdragons.client.render.dragon;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.lannefen.bookofdragons.entity.custom.dragon.MonstrousnightmareEntity;
import net.lannefen.bookofdragons.particle.ModParticles;
import net.lannefen.liberanimalium.anim.core.model.Model;
import net.lannefen.liberanimalium.anim.core.model.membrane.MembranePanel;
import net.lannefen.liberanimalium.anim.core.rig.Bone;
import net.lannefen.liberanimalium.anim.core.rig.Rig;
import net.lannefen.liberanimalium.anim.core.rig.Skeleton;
import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.render.CompiledBodies;
import net.lannefen.liberanimalium.render.FaunaLayer;
import net.lannefen.liberanimalium.render.ModelAssets;
import net.lannefen.liberanimalium.render.RenderContext;
import net.lannefen.liberanimalium.render.WornModels;
import net.lannefen.liberanimalium.render.gpu.ModelSkin;
import net.lannefen.liberanimalium.render.layer.BoneAudience;
import net.lannefen.liberanimalium.render.layer.WornMembranes;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

/**
 * The fire across a monstrous nightmare's self-immolating coat.
 *
 * <p>The coat comes from {@code monstrous_nightmare_coat}, the species' worn model; it is
 * drawn emissive over the body and the wing membranes, and flame particles are spawned off it.
 */
public class NightmareImmolationLayer<T extends FaunaBase> implements FaunaLayer<T>, BoneAudience {

    private static final String COAT_MODEL = "monstrous_nightmare_coat";

    private static final ResourceLocation COAT_TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "bookofdragons", "textures/entity/dragon/vfx/nightmare_coat.png");

    /**
     * Packed full block and sky light, so the coat glows the same in darkness.
     */
    private static final int FIRE_LIGHT = 0x00F000F0;

    /**
     * These three tune which coat faces WornModels.upwardPoints may emit flames from and how
     * often; UPWARD also goes to the membrane spawner.
     */
    private static final float UPWARD = 0.45F;
    private static final float MIN_FACE_PIXELS = 6.0F;
    private static final float FLAME_ODDS = 0.12F;

    /**
     * Shared by membrane drawing and membrane spawning, so flames rise from the same surface that
     * was drawn.
     */
    private static final float MEMBRANE_LIFT = 0.0625F;
    private static final float FLAMES_PER_PANEL = 0.6F;

    /**
     * Picks membrane panels whose first corner name contains "wing" in any case; the same filter
     * feeds drawing and spawning.
     */
    private static final Predicate<MembranePanel> WINGS =
            p -> p.corner()[0].toLowerCase(Locale.ROOT).contains("wing");

    /** Tick count at which flames were last spawned, per entity id. */
    private static final Map<Integer, Integer> LAST_TICK = new HashMap<>();

    /** The coat's skeleton, cached per rig. */
    private final Map<Rig, Skeleton> coats = new WeakHashMap<>();

    /**
     * Null when the entity has no compiled body or the body has no worn model by that name; only
     * the GPU path needs it.
     */
    @Nullable
    private static Model coatModel(FaunaBase entity) {
        CompiledBodies.Body body = CompiledBodies.of(entity.getId(), entity.speciesId());
        return body == null ? null : CompiledBodies.worn(body, COAT_MODEL);
    }

    /** The coat's own skeleton, built for the species's layout. */
    private Skeleton coat(T entity) {
        CompiledBodies.Body body = CompiledBodies.of(entity.getId(), entity.speciesId());
        if (body == null) {
            return null;
        }
        // A null result from the lambda stores no entry, so a body lacking the coat model is
        // checked again next frame; weak keys let a rig's entry go once nothing else holds the
        // rig.
        return coats.computeIfAbsent(body.rig(), rig -> {
            Model model = CompiledBodies.worn(body, COAT_MODEL);
            return model == null ? null : new Skeleton(ModelAssets.drawn(model, rig));
        });
    }

    public void preRender(RenderContext<T> context) {
    }

    public void render(RenderContext<T> context) {
        T entity = context.animatable();
        if (!(entity instanceof MonstrousnightmareEntity nightmare) || !nightmare.isSelfImmolating()) {
            // Dropping the entry means a later burn starts with a single spawn round instead of
            // catching up over the idle gap.
            LAST_TICK.remove(entity.getId());
            return;
        }

        Skeleton coat = coat(entity);
        if (coat == null) {
            return;
        }

        RenderType type = RenderType.entityTranslucentEmissive(COAT_TEXTURE);
        float r = context.red();
        float g = context.green();
        float b = context.blue();
        float a = context.alpha();

        // Entity-origin pose, taken from the body renderer's model transforms.
        PoseStack root = new PoseStack();
        // Copies the body renderer's model transforms into a fresh stack so the coat lands exactly
        // on the drawn body.
        root.last().pose().set(context.renderer().modelRenderTranslations());
        root.last().normal().set(context.renderer().modelRenderNormal());

        Model model = coatModel(entity);
        // The GPU draw is attempted only when the coat model exists; a false result sends the coat
        // through the CPU path with the cached skeleton.
        boolean gpu = model != null && ModelSkin.draw(entity, context.partialTick(), model, List.of(),
                context.skeleton().rig(), type, root, FIRE_LIGHT, context.packedOverlay(),
                r, g, b, a, -1);
        if (!gpu) {
            WornModels.drawCpu(entity.getId(), coat, root.last(), context.multiBufferSource().getBuffer(type),
                    FIRE_LIGHT, context.packedOverlay(), r, g, b, a);
        }
        WornMembranes.draw(context, WINGS, MEMBRANE_LIFT, context.multiBufferSource().getBuffer(type),
                FIRE_LIGHT, context.packedOverlay());

        // Runs after drawing, and only for burning entities that have a coat skeleton.
        letUpFlames(entity, context.skeleton(), coat, context.partialTick());
    }

    /**
     * Spawns flames off the coat and the wing membranes, once per tick passed since the
     * last frame, catching up at most three ticks.
     */
    private static void letUpFlames(FaunaBase entity, Skeleton body, Skeleton coat, float partialTick) {
        // Records this tick before counting, so later frames in the same tick find a zero gap and
        // spawn nothing.
        Integer last = LAST_TICK.put(entity.getId(), entity.tickCount);
        // Example: last spawn at tick 100, now 102, gives two rounds; a ten-tick gap is capped at
        // three; a first frame with no entry gives one.
        int ticks = last == null ? 1 : Math.min(3, entity.tickCount - last);
        Vec3 drawn = entity.getPosition(partialTick);
        RandomSource random = entity.level().getRandom();

        Consumer<Vec3> flame = at -> entity.level().addParticle(
                ModParticles.NIGHTMARE_JACKET_FLAME.get(), at.x, at.y, at.z, 0, 0, 0);
        for (int t = 0; t < ticks; t++) {
            WornModels.upwardPoints(entity.getId(), body, coat, UPWARD, MIN_FACE_PIXELS, FLAME_ODDS,
                    drawn, random, flame);
            WornMembranes.upwardPoints(entity, partialTick, WINGS, MEMBRANE_LIFT, UPWARD, FLAMES_PER_PANEL,
                    drawn, random, flame);
        }
    }

    public void renderForBone(RenderContext<T> context, Bone bone) {
    }

    public void wantedBones(RenderContext<?> context, Set<String> into) {
    }
}

/*
 * Draws FaunaBase entities through AzureLib's entity renderer, adding per-entity texture choice,
 * pose reorientation for riding, climbing, flight and swimming, and capture of bone positions that
 * other systems read later. render times the pass, and renderTimed then reacts to saddle, name and
 * youth changes, points the animator at the base or saddle-composited model, scales the pose and
 * hands over to the pipeline. The pipeline's preRender and postRender hooks bend the pose stack
 * and zero the body's pitch for the duration of the pass, then restore it. Textures resolve
 * through a one-entry per-frame memo and then an id-keyed cache whose entries hold a reference
 * count in GeneticsTextureCache. Most per-id static maps are emptied by onBodyRemoved, and
 * clearAllCaches empties the shared caches.
 */
package net.lannefen.liberanimalium.render;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.lannefen.liberanimalium.body.anim.data.PerEntityHeadMatrixExtractor;
import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.chassis.component.FaunaFlightRotationComponent;
import net.lannefen.liberanimalium.genetics.client.GeneticsTextureCache;
import net.lannefen.liberanimalium.render.nametag.NametagLooks;
import net.lannefen.liberanimalium.render.nametag.NametagSkinConfig;
import net.lannefen.liberanimalium.render.nametag.NametagSkinManager;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * One instance serves one species, but that species string reaches only the animator provider;
 * model and texture are looked up from each entity, so the caches below are static and keyed by
 * entity id.
 */
public class FaunaRendererAz<T extends FaunaBase> extends mod.azure.azurelib.common.render.entity.AzEntityRenderer<T> {

    /**
     * Entity id to the last texture resolved for it; an entry is reused only while
     * GeneticsTextureCache still reports it valid.
     */
    private static final Map<Integer, ResourceLocation> textureCache = new ConcurrentHashMap<>();

    /**
     * Entity id to the GeneticsTextureCache key this renderer holds a reference on; an entry
     * exists only when acquireRef built a key, and it must be released exactly once, through
     * releaseOldRef or clearAllCaches.
     */
    private static final Map<Integer, String> cacheKeyMap = new ConcurrentHashMap<>();

    /**
     * Last saddle state seen per id; a missing entry counts as a change, so the first render of a
     * body always clears its texture entry.
     */
    private static final Map<Integer, Boolean> saddleStateCache = new ConcurrentHashMap<>();

    /**
     * Last custom name seen per id, stored as the empty string for an unnamed body.
     */
    private static final Map<Integer, String> customNameCache = new ConcurrentHashMap<>();

    /**
     * Last youth state seen per id; unlike the saddle state, a first sighting records the value
     * without clearing the texture.
     */
    private static final Map<Integer, Boolean> youngStateCache = new ConcurrentHashMap<>();

    /**
     * The animator provider lambda built in buildConfig has no access to the body, so renderTimed
     * parks the body's binding key here just before asking for an animator.
     */
    private static final ThreadLocal<String> NEXT_BINDING = new ThreadLocal<>();

    /**
     * Gives the key parked on this thread, or the species when none has been set yet, for example
     * on a thread that never ran renderTimed.
     */
    private static String bindingFor(String species) {
        String key = NEXT_BINDING.get();
        return key != null ? key : species;
    }

	/**
	 * preRender saves the body's real pitch here before zeroing it, because the pose matrix it
	 * applies already carries the orientation; postRender writes it back.
	 */
	private static final ThreadLocal<Float> savedPitch  = ThreadLocal.withInitial(() -> 0f);

	private static final ThreadLocal<Float> savedPitchO = ThreadLocal.withInitial(() -> 0f);

	/**
	 * True when preRender zeroed the pitch on this thread, telling postRender it has something to
	 * restore.
	 */
	private static final ThreadLocal<Boolean> wasRolling = ThreadLocal.withInitial(() -> false);

	/**
	 * Nesting depth of preRender calls on this thread; only the outermost pass applies a
	 * transform, and only closing depth 1 restores the pitch.
	 */
	private static final ThreadLocal<Integer> renderDepth = ThreadLocal.withInitial(() -> 0);

    /**
     * Shadow radius per block of bounding-box width; render sets shadowRadius from it each frame,
     * so a 2.0-wide body gets 0.75 * 2.0 = 1.5.
     */
    public static final float SHADOW_PER_WIDTH = 0.75f;
    private final float shadowPerWidth;

    /**
     * No species layers and the default shadow factor.
     */
    public FaunaRendererAz(final EntityRendererProvider.Context context,
                           final String species) {
        this(context, species, java.util.List.of());
    }

    public FaunaRendererAz(final EntityRendererProvider.Context context,
                           final String species,
                           final java.util.List<mod.azure.azurelib.common.render.layer.AzRenderLayer<UUID, T>> speciesLayers) {
        this(context, species, speciesLayers, SHADOW_PER_WIDTH);
    }

    public FaunaRendererAz(final EntityRendererProvider.Context context,
                           final String species,
                           final java.util.List<mod.azure.azurelib.common.render.layer.AzRenderLayer<UUID, T>> speciesLayers,
                           final float shadowPerWidth) {
        // buildConfig is static because the config must exist before the superclass constructor
        // runs.
        super(buildConfig(species, speciesLayers, shadowPerWidth), context);
        this.shadowPerWidth = shadowPerWidth;
    }

    @Override
    public mod.azure.azurelib.common.render.entity.AzEntityRendererPipeline<T> createPipeline(final mod.azure.azurelib.common.render.entity.AzEntityRendererConfig<T> config) {
        // preRender recognises this pipeline type to obtain its entity render translations.
        return new FaunaRendererPipeline<>(config, this);
    }

    private static <T extends FaunaBase> mod.azure.azurelib.common.render.entity.AzEntityRendererConfig<T> buildConfig(
            final String species,
            final java.util.List<mod.azure.azurelib.common.render.layer.AzRenderLayer<UUID, T>> speciesLayers,
            final float shadowPerWidth) {
        // The texture and render-type callbacks both go through getTextureLocationCached, so
        // within one frame the second call hits the memo. The shadow radius set here is the raw
        // factor and is replaced per body in render; level of detail is switched off.
        final var builder = mod.azure.azurelib.common.render.entity.AzEntityRendererConfig
                .<T>builder(FaunaRendererAz::getModelLocation, FaunaRendererAz::getTextureLocationCached)
                .setAnimatorProvider(() -> new net.lannefen.liberanimalium.chassis.FaunaAnimator<>(species, bindingFor(species)))
                .setPrerenderEntry(FaunaRendererAz::preRender)
                .setPostRenderEntry(FaunaRendererAz::postRender)
                .setRenderType(animatable -> net.minecraft.client.renderer.RenderType.entityTranslucent(
                        getTextureLocationCached(animatable)))
                .setShadowRadius(shadowPerWidth)
                .withLodConfig(mod.azure.azurelib.common.render.lod.AzLodConfig.DISABLED)
                .addRenderLayer(new HeadExtractionLayer<T>())
                .addRenderLayer(new net.lannefen.liberanimalium.render.layer.WingMembraneLayer<T>())
                .addRenderLayer(new net.lannefen.liberanimalium.render.layer.CarriedItemLayer<T>())
                .addRenderLayer(new net.lannefen.liberanimalium.render.layer.MuzzleGlowLayer<T>())
                .addRenderLayer(new net.lannefen.liberanimalium.render.layer.StuckArrowLayer<T>());
        // Per-species hooks run AFTER the universal layers, in registration order.
        for (final var layer : speciesLayers) {
            // Species layers follow the five shared layers, so a species layer sees the bone data
            // HeadExtractionLayer stored earlier in the same pass.
            builder.addRenderLayer(layer);
        }
        return builder.build();
    }

	/**
	 * Runs before the model is drawn. It picks one orientation branch: carried on a player's
	 * shoulder, climbing, flying or swimming in 3D, or no transform. Each applying branch
	 * multiplies its matrix onto the current pose and zeroes the pitch so the model is not pitched
	 * twice.
	 */
	private static <T extends FaunaBase> mod.azure.azurelib.common.render.AzRendererPipelineContext<UUID, T> preRender(
			final mod.azure.azurelib.common.render.AzRendererPipelineContext<UUID, T> ctx) {

		// Set before the depth check, so nested passes also set it; renderTimed clears it in its
		// finally block.
		FaunaProceduralAnimator.setCurrentModel(ctx.bakedModel());

		final T body = ctx.animatable();
		final com.mojang.blaze3d.vertex.PoseStack poseStack = ctx.poseStack();
		final float partialTick = ctx.partialTick();

		// The increment comes before the early return, and postRender always decrements, so the
		// count stays balanced for nested passes too.
		renderDepth.set(renderDepth.get() + 1);
		if (renderDepth.get() > 1) {
			return ctx;
		}

		if (ctx.rendererPipeline() instanceof FaunaRendererPipeline<?> pipeline) {
			FaunaProceduralAnimator.setRenderTransform(
					poseStack, pipeline.entityRenderTranslations());
		}

		// Riding a player: ShoulderFooting supplies the whole model frame from the player and the
		// render yaw.
		if (body.getVehicle() instanceof net.minecraft.world.entity.player.Player ridingPlayer) {
			wasRolling.set(true);
			savedPitch.set(body.getXRot());
			savedPitchO.set(body.xRotO);
			poseStack.last().pose().mul(net.lannefen.liberanimalium.chassis.ShoulderFooting.modelFrame(body, ridingPlayer,
						partialTick, net.lannefen.liberanimalium.chassis.ShoulderFooting.renderYaw(body, partialTick)));
			body.setXRot(0f);
			body.xRotO = 0f;
		} else {
			// Climbing owns the model transform: one transform carries both the
			// wall attitude (ClimbEngine.attitude) and the body yaw.
			final net.lannefen.liberanimalium.body.locomotion.ClimbEngine ce =
					body.isClimbing() ? body.componentRegistry.get(net.lannefen.liberanimalium.body.locomotion.ClimbEngine.class) : null;
			// Climbing takes precedence over flight: this branch returns before the flight checks
			// run.
			if (ce != null) {
				wasRolling.set(true);
				savedPitch.set(body.getXRot());
				savedPitchO.set(body.xRotO);

				// The matrix pivots at the body centre, tilts by the wall attitude, backs off by
				// the stand-off, then applies yaw; with right-multiplication the yaw reaches
				// vertices first, so the model turns about its own vertical axis before being
				// tilted. For a 1.0-high body the pivot sits 0.5 above the feet.
				final float bodyYawLerp = net.minecraft.util.Mth.rotLerp(partialTick, body.yBodyRotO, body.yBodyRot);
				final org.joml.Matrix4f climbTransform = new org.joml.Matrix4f();
				climbTransform.translate(0f, body.getBbHeight() / 2f, 0f);
				climbTransform.rotate(ce.attitude(partialTick));
				climbTransform.translate(0f, (float) -ce.standOff(partialTick), 0f);
				climbTransform.rotate(com.mojang.math.Axis.YP.rotationDegrees(bodyYawLerp + 180f));
				poseStack.last().pose().mul(climbTransform);

				body.setXRot(0f);
				body.xRotO = 0f;
				// wasRolling is already true, so postRender still restores the saved pitch after
				// this early return.
				return ctx;
			}

			// The 3D branch needs three things: a species that supports a 3D medium, a rotation
			// component, and the body being in that medium.
			if (body.supportsThreeDMedium()) {
				final FaunaFlightRotationComponent rotComp =
					body.componentRegistry.get(FaunaFlightRotationComponent.class);
				if (rotComp != null && body.inThreeDMedium()) {
					// Records which branch ran, for example "SWIM(2D)" for an aquatic body that is
					// not in rolling mode.
					net.lannefen.liberanimalium.chassis.FlightWatch.renderBranch(body,
							(body.isAquatic() ? "SWIM" : "FLIGHT") + (rotComp.isRolling() ? "(3D)" : "(2D)"));
					wasRolling.set(true);
					savedPitch.set(body.getXRot());
					savedPitchO.set(body.xRotO);
					final float bodyYawLerp = net.minecraft.util.Mth.rotLerp(
						partialTick, body.yBodyRotO, body.yBodyRot);
					// In 2D mode the heading lives as body yaw/pitch/roll; fold it
					// into the orientation every frame.
					if (!rotComp.isRolling()) {
						// Mth.DEG_TO_RAD is pi/180, converting degrees to radians; 90
						// degrees becomes about 1.5708. Pitch is negated before it is folded in.
						rotComp.flush2DIntent(
								bodyYawLerp,
								-net.minecraft.util.Mth.lerp(partialTick, body.xRotO, body.getXRot()) * net.minecraft.util.Mth.DEG_TO_RAD,
								rotComp.getRoll(partialTick) * net.minecraft.util.Mth.DEG_TO_RAD);
					}

					// In rolling mode a strafe lean about Z is appended; a sink lean above 0.001
					// degrees appends a downward X rotation, for example 10 degrees becomes
					// -0.1745 radians.
					final org.joml.Quaternionf orient = rotComp.getRenderOrientation(partialTick);

					if (rotComp.isRolling()) {
						orient.mul(new org.joml.Quaternionf().rotationZ(
								rotComp.getStrafeLean(partialTick) * net.minecraft.util.Mth.DEG_TO_RAD));
					}

					// Sinking: pitch the model down by the sink lean
					// (see FaunaFlightRotationComponent).
					final float sinkLean = rotComp.getSinkLean(partialTick);
					if (sinkLean > 0.001f) {
						orient.mul(new org.joml.Quaternionf().rotationX(-sinkLean * net.minecraft.util.Mth.DEG_TO_RAD));
					}

					// The same centre pivot as the climbing transform, but here the translation
					// back down is exact, so the body's feet stay where the centre-pivoted
					// rotation leaves them.
					final float bbHalfH = body.getBbHeight() / 2f;
					final org.joml.Matrix4f flightTransform = new org.joml.Matrix4f();
					// Order matters: pivot the orientation at the body's centre, and
					// only THEN apply the vanilla yaw.
					flightTransform.translate(0f, bbHalfH, 0f);
					flightTransform.rotate(orient);
					flightTransform.translate(0f, -bbHalfH, 0f);
					flightTransform.rotate(com.mojang.math.Axis.YP.rotationDegrees(bodyYawLerp + 180f));
					poseStack.last().pose().mul(flightTransform);
					body.setXRot(0f);
					body.xRotO = 0f;
				} else {
					net.lannefen.liberanimalium.chassis.FlightWatch.renderBranch(body,
							rotComp == null ? "NO-ROTCOMP" : "NOT-FLYING(client)");
					// The pitch was neither saved nor zeroed here, so postRender must leave it
					// alone.
					wasRolling.set(false);
				}
			} else {
				net.lannefen.liberanimalium.chassis.FlightWatch.renderBranch(body, "NO-FLIGHT-SPECIES");
				wasRolling.set(false);
			}
		}
		return ctx;
	}

	private static <T extends FaunaBase> mod.azure.azurelib.common.render.AzRendererPipelineContext<UUID, T> postRender(
			final mod.azure.azurelib.common.render.AzRendererPipelineContext<UUID, T> ctx) {

		// Depth is read before the decrement, so depth == 1 means the outermost pass is closing;
		// the guard keeps the count from going below zero.
		int depth = renderDepth.get();
		if (depth > 0) {
			renderDepth.set(depth - 1);
		}

		if (depth == 1 && wasRolling.get()) {
			final T body = ctx.animatable();
			body.setXRot(savedPitch.get());
			body.xRotO = savedPitchO.get();
			wasRolling.set(false);
		}

		return ctx;
	}

	private static <T extends FaunaBase> ResourceLocation getModelLocation(final T entity) {
		// One location per model key from BabyArt.modelKey, resolved through SpeciesAssets; a key
		// "x" maps to "geo/x.geo.json".
		return MODEL_LOCATIONS.computeIfAbsent(net.lannefen.liberanimalium.body.BabyArt.modelKey(entity), FaunaRendererAz::modelLocation);
	}

	private static final java.util.concurrent.ConcurrentHashMap<String, ResourceLocation> MODEL_LOCATIONS =
		new java.util.concurrent.ConcurrentHashMap<>();

	private static ResourceLocation modelLocation(final String key) {
		return net.lannefen.liberanimalium.body.SpeciesAssets.locate("geo/" + key + ".geo.json");
	}

    /**
     * Memoises one entity per frame by identity and frame id: a repeat call for the same entity in
     * the same frame skips the validated lookup and its reference counting.
     */
    public static <T extends FaunaBase> ResourceLocation getTextureLocationCached(final T entity) {
        final int frame = net.lannefen.liberanimalium.util.PerfClock.frameId();
        if (entity == memoEntity && frame == memoFrame) {
            return memoLocation;
        }
        final ResourceLocation computed = getTextureLocationValidated(entity);
        memoEntity = entity;
        memoFrame = frame;
        memoLocation = computed;
        return computed;
    }

    private static net.lannefen.liberanimalium.chassis.FaunaBase memoEntity;

    /**
     * Starting value, so the first call computes.
     */
    private static int memoFrame = Integer.MIN_VALUE;

    private static ResourceLocation memoLocation;

    /**
     * A cached texture is reused while still valid. Otherwise its reference is released and the
     * entry dropped, a new texture is resolved, stored, and a reference acquired, so each id holds
     * at most one reference at a time.
     */
    private static <T extends FaunaBase> ResourceLocation getTextureLocationValidated(final T entity) {
        final ResourceLocation cached = textureCache.get(entity.getId());

        if (cached != null) {
            if (GeneticsTextureCache.INSTANCE.isStillValid(cached)) {
                return cached;
            }

            releaseOldRef(entity.getId());
            textureCache.remove(entity.getId());
        }

        final ResourceLocation texture = getTextureLocation(entity);

        textureCache.put(entity.getId(), texture);
        acquireRef(entity);

        return texture;
    }

    private static <T extends FaunaBase> @org.jetbrains.annotations.Nullable NametagSkinConfig getActiveNametagSkin(final T entity) {
        // The variant skin name wins; the custom name is consulted only when the variant is empty,
        // and a body with neither gets no nametag skin.
        String nametag = entity.variantSkin();
        if (nametag.isEmpty()) {
            if (!entity.hasCustomName()) return null;
            nametag = entity.getCustomName().getString();
        }

        final String species = entity.speciesId();
        return NametagSkinManager.getConfig(species, nametag);
    }

    private static <T extends FaunaBase> ResourceLocation getTextureLocation(final T entity) {
        // Order of choice: a composed nametag skin with a look gives a composed genetics texture;
        // a plain nametag skin gives its texture, saddled only when applySaddle allows; then the
        // genotype texture; then the plain texture. A composed skin whose look is null falls
        // through to the genotype.
        final ResourceLocation saddleTex = entity.isSaddled() ? getSaddleTextureLocation(entity) : null;

        final NametagSkinConfig nametagSkin = getActiveNametagSkin(entity);
        if (nametagSkin != null && nametagSkin.composed()) {
            // Uses the same naming rule as getActiveNametagSkin, so it names the same skin that
            // was just found.
            final String nametag = entity.variantSkin().isEmpty()
                    ? entity.getCustomName().getString() : entity.variantSkin();
            final net.lannefen.liberanimalium.genetics.GeneticsSpawner.SpawnResult look =
                    NametagLooks.of(entity.speciesId(), nametag, nametagSkin.genetics());
            if (look != null) {
                return GeneticsTextureCache.INSTANCE.getOrCompose(
                        look.genotype,
                        entity.speciesId(),
                        nametagSkin.applySaddle() ? saddleTex : null,
                        look.paletteDraws,
                        net.lannefen.liberanimalium.body.BabyArt.young(entity));
            }
        } else if (nametagSkin != null) {
            final ResourceLocation baseTex = nametagSkin.texture();
            // A composite is built only when both the entity is saddled and the skin accepts a
            // saddle; otherwise the skin's own texture is returned unchanged.
            if (entity.isSaddled() && nametagSkin.applySaddle()) {
                return GeneticsTextureCache.INSTANCE.getOrComposeNametagSkin(baseTex, saddleTex);
            }
            return baseTex;
        }

        if (entity.hasGenotype()) {
            final String species = entity.speciesId();
            return GeneticsTextureCache.INSTANCE.getOrCompose(entity.getGenotype(), species, saddleTex,
                    entity.getPaletteDraws(), net.lannefen.liberanimalium.body.BabyArt.young(entity));
        }

        // Last resort when no nametag skin or genotype applies.
        return net.lannefen.liberanimalium.body.BabyArt.plainTexture(entity);
    }

	private static <T extends FaunaBase> ResourceLocation getSaddleModelLocation(final T entity) {
		// One saddle model per species, for example "geo/equipment/saddle/" + species +
		// "_lvl1saddle.geo.json".
		return SADDLE_LOCATIONS.computeIfAbsent(entity.speciesId(), FaunaRendererAz::saddleLocation);
	}

	private static final java.util.concurrent.ConcurrentHashMap<String, ResourceLocation> SADDLE_LOCATIONS =
		new java.util.concurrent.ConcurrentHashMap<>();

	/**
	 * A seat bone borrowed from the saddle model: the base-model bone that carries it, and the
	 * seat's pivot in model units.
	 */
	public record SeatStandIn(String parent, Vector3f pivot) {}

	@org.jetbrains.annotations.Nullable
	public static SeatStandIn seatStandIn(final net.lannefen.liberanimalium.chassis.FaunaBase body, final String bone) {
		final mod.azure.azurelib.common.model.AzBakedModel saddle =
			mod.azure.azurelib.common.model.cache.AzBakedModelCache.getInstance()
				.getNullable(getSaddleModelLocation(body));
		final mod.azure.azurelib.common.model.AzBone seat = saddle == null ? null : saddle.getBoneOrNull(bone);
		if (seat == null || seat.getParent() == null) return null;
		return new SeatStandIn(seat.getParent().getName(),
				new Vector3f(seat.getPivotX(), seat.getPivotY(), seat.getPivotZ()));
	}

	private static ResourceLocation saddleLocation(final String species) {
		return net.lannefen.liberanimalium.body.SpeciesAssets.locate("geo/equipment/saddle/" + species + "_lvl1saddle.geo.json");
	}

	/**
	 * The saddle texture path depends only on the species.
	 */
	private static <T extends FaunaBase> ResourceLocation getSaddleTextureLocation(final T entity) {
		final String species = entity.speciesId();
		return net.lannefen.liberanimalium.body.SpeciesAssets.locate("textures/entity/genetics/" + species + "/saddle_iron.png");
	}

	/**
	 * Releases the held reference before dropping the entry, so the next lookup recomputes and
	 * takes a fresh one.
	 */
	public static void clearTextureCache(final int bodyId) {
        releaseOldRef(bodyId);
        textureCache.remove(bodyId);
    }

	/**
	 * Releases every held reference before the key map is cleared, then empties the renderer,
	 * animation and GPU caches it reaches.
	 */
	public static void clearAllCaches() {
		for (final String texKey : cacheKeyMap.values()) {
			GeneticsTextureCache.INSTANCE.releaseRef(texKey);
		}
		textureCache.clear();
		cacheKeyMap.clear();
		saddleStateCache.clear();
		customNameCache.clear();
		youngStateCache.clear();
		WingTipPositionCache.cache.clear();
		net.lannefen.liberanimalium.render.membrane.MembraneFlex.clear();
		CubeMesh.invalidate();
		net.lannefen.liberanimalium.anim.sample.ClipIndex.clear();
		net.lannefen.liberanimalium.anim.rig.BoneFk.clearChains();
		net.lannefen.liberanimalium.anim.rig.BoneMatrices.clear();
		net.lannefen.liberanimalium.render.gpu.SkinnedMesh.clear();
		net.lannefen.liberanimalium.render.gpu.BonePaletteTexture.release();
		net.lannefen.liberanimalium.render.gpu.SpeciesTextureArrays.release();
		net.lannefen.liberanimalium.render.gpu.SpeciesBatches.release();
		net.lannefen.liberanimalium.render.gpu.SkinnedFeedback.releaseOutputs();
		net.lannefen.liberanimalium.render.gpu.GpuSkin.clear();
		net.lannefen.liberanimalium.render.layer.BoneNames.clear();
		BonePalettes.clear();
		ModelMesh.clear();
		PoseInterpolator.clear();
	}

	/**
	 * Drops everything kept per id for a removed body, in the same release-then-remove order as
	 * clearTextureCache; the texture memo is cleared only if it points at this body.
	 */
	public static void onBodyRemoved(final FaunaBase body) {
		final int id = body.getId();
		releaseOldRef(id);
		textureCache.remove(id);
		saddleStateCache.remove(id);
		customNameCache.remove(id);
		youngStateCache.remove(id);

		WingTipPositionCache.clear(id);
		net.lannefen.liberanimalium.render.membrane.MembraneFlex.forget(body.getUUID());
		FaunaProceduralAnimator.forget(id);
		RENDER_FRAME.remove(id);
		OFFSCREEN_TICK.remove(id);
		RigLod.forget(id);
		PoseInterpolator.forget(id);
		BonePalettes.forget(id);
		net.lannefen.liberanimalium.render.gpu.GpuSkin.forget(id);
		if (memoEntity == body) {
			memoEntity = null;
		}

		net.lannefen.liberanimalium.anim.ExpressionEventClient.forget(id);
		BoneSpots.forget(id);
		RiderMatrixDataflow.remove(id);
		net.lannefen.liberanimalium.body.anim.extraction.CameraBoneExtractor.remove(id);

		net.lannefen.liberanimalium.render.vfx.LightningBoltRenderer.forget(body.getUUID());
	}

    /**
     * Removing and releasing in one step means a key can be released only once per acquisition.
     */
    private static void releaseOldRef(final int entityId) {
        final String oldKey = cacheKeyMap.remove(entityId);
        if (oldKey != null) {
            GeneticsTextureCache.INSTANCE.releaseRef(oldKey);
        }
    }

    /**
     * Rebuilds the cache key of the texture getTextureLocation just chose, so the reference
     * counted is the texture actually in use.
     */
    private static <T extends FaunaBase> void acquireRef(final T entity) {
        // A key is built only for a composed nametag skin, a saddled nametag skin or a genotype
        // texture. Every other texture takes no reference, and cacheKeyMap gets no entry for it.
        String cacheKey = null;

        final NametagSkinConfig nametagSkin = getActiveNametagSkin(entity);
        if (nametagSkin != null && nametagSkin.composed()) {
            final String nametag = entity.variantSkin().isEmpty()
                    ? entity.getCustomName().getString() : entity.variantSkin();
            final net.lannefen.liberanimalium.genetics.GeneticsSpawner.SpawnResult look =
                    NametagLooks.of(entity.speciesId(), nametag, nametagSkin.genetics());
            if (look != null) {
                final ResourceLocation saddleTex = entity.isSaddled() && nametagSkin.applySaddle()
                        ? getSaddleTextureLocation(entity) : null;
                cacheKey = GeneticsTextureCache.INSTANCE.buildCacheKey(look.genotype, entity.speciesId(), saddleTex,
                        look.paletteDraws, net.lannefen.liberanimalium.body.BabyArt.young(entity));
            }
        }
        // A plain nametag skin takes a key only when it is saddle-composited. The genotype branch
        // runs only when there is no nametag skin, or a composed one whose look was null.
        if (nametagSkin != null && !nametagSkin.composed()) {
            if (entity.isSaddled() && nametagSkin.applySaddle()) {
                final ResourceLocation saddleTex = getSaddleTextureLocation(entity);
                cacheKey = GeneticsTextureCache.INSTANCE.buildNametagCacheKey(nametagSkin.texture(), saddleTex);
            }
        } else if (cacheKey == null && entity.hasGenotype()) {
            final String species = entity.speciesId();
            final ResourceLocation saddleTex = entity.isSaddled() ? getSaddleTextureLocation(entity) : null;
            cacheKey = GeneticsTextureCache.INSTANCE.buildCacheKey(entity.getGenotype(), species, saddleTex,
                    entity.getPaletteDraws(), net.lannefen.liberanimalium.body.BabyArt.young(entity));
        }

        // No key means no map entry and no reference, so releaseOldRef later finds nothing to
        // release.
        if (cacheKey != null) {
            cacheKeyMap.put(entity.getId(), cacheKey);
            GeneticsTextureCache.INSTANCE.addRef(cacheKey);
        }
    }

	/**
	 * Compares saddle, name and youth with the values last seen for this id. Take the first render
	 * of an unnamed, unsaddled body: saddleChanged is true because nothing is stored, and
	 * nameChanged is false because a missing name counts as "". The texture entry is cleared and
	 * false is stored for the saddle.
	 */
	private void handleVisualStateChanges(final T body) {
		final int id = body.getId();

		final Boolean lastSaddled = saddleStateCache.get(id);
		final boolean currentSaddled = body.isSaddled();
		final boolean saddleChanged = lastSaddled == null || lastSaddled != currentSaddled;

		final String lastName = customNameCache.get(id);
		final String currentName = body.hasCustomName() ? body.getCustomName().getString() : "";
		final boolean nameChanged = !(lastName != null ? lastName : "").equals(currentName);

		final Boolean lastYoung = youngStateCache.get(id);
		final boolean currentYoung = net.lannefen.liberanimalium.body.BabyArt.young(body);
		// A youth change clears the texture only when an earlier state was known, because a first
		// sighting has nothing stale to drop.
		if (lastYoung == null || lastYoung != currentYoung) {
			youngStateCache.put(id, currentYoung);

			if (lastYoung != null) {
				clearTextureCache(id);
			}

			// Dropping the animator makes renderTimed's provideAnimator build a new one, using the
			// binding key it parks in NEXT_BINDING.
			if (body.getAnimatorOrNull() instanceof net.lannefen.liberanimalium.chassis.FaunaAnimator<?> faunaAnimator
					&& !faunaAnimator.bindingKey().equals(body.animBindingKey())) {
				// The animation binding changed: drop the animator so a fresh
				// one is built on the next render pass.
				body.setAnimator(null);
			}
		}

		if (saddleChanged || nameChanged) {
			clearTextureCache(id);

			if (saddleChanged) {
				saddleStateCache.put(id, currentSaddled);
			}
			if (nameChanged) {
				customNameCache.put(id, currentName);
			}

			// renderTimed switches the active model between the base model and the saddle
			// composite, so the queued bone animations cached per controller are cleared when the
			// saddle state changes.
			if (saddleChanged) {
				final mod.azure.azurelib.common.animation.AzAnimator<UUID, net.lannefen.liberanimalium.chassis.FaunaBase> animator = body.getAnimatorOrNull();
				if (animator != null) {
					final var controllerContainer = animator.getAnimationControllerContainer();
					if (controllerContainer != null) {
						for (final var controller : controllerContainer.getAll()) {
							controller.boneAnimationQueueCache().clear();
						}
					}
				}
			}
		}
	}

    @Override
    public boolean shouldRender(final @org.jetbrains.annotations.NotNull T entity,
                                final @org.jetbrains.annotations.NotNull net.minecraft.client.renderer.culling.Frustum frustum,
                                final double x, final double y, final double z) {
        // The entity's own distance check runs first; a body ridden by the camera entity is hidden
        // in first person.
        if (!entity.shouldRender(x, y, z)) return false;

        final net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        if (entity.getVehicle() != null
                && entity.getVehicle() == mc.getCameraEntity()
                && mc.options.getCameraType().isFirstPerson()) {
            return false;
        }

        if (entity.noCulling) return true;

        final net.minecraft.world.phys.AABB box = entity.getBoundingBoxForCulling().inflate(0.5);
        // The box is widened by 0.5; a box with NaN or zero size cannot be tested, so it is drawn.
        if (box.hasNaN() || box.getSize() == 0.0 || frustum.isVisible(box)) return true;

		final net.minecraft.client.player.LocalPlayer player = net.minecraft.client.Minecraft.getInstance().player;
		// A body carrying the local player is always drawn, even off screen.
		if (player != null && entity.hasPassenger(player)) return true;

		// Keep rendering while a grip is still shown.
		if (entity.grip() != null && entity.grip().shownWeight(1f) > 0f) return true;

		// Off-screen: at most once per tick, staggered through RigLod.
		final int[] last = OFFSCREEN_TICK.computeIfAbsent(entity.getId(), k -> new int[]{ Integer.MIN_VALUE });
		// An off-screen body is drawn at most once per tick, and only on ticks RigLod.due accepts
		// for this id with an argument of 3.
		if (last[0] == entity.tickCount) return false;

		if (!RigLod.due(entity.tickCount, 3, entity.getId())) return false;
		// Recording the tick makes any later call in the same tick return false.
		last[0] = entity.tickCount;
		return true;
	}

	private static final java.util.Map<Integer, int[]> OFFSCREEN_TICK = new java.util.concurrent.ConcurrentHashMap<>();

	@Override
	public boolean shouldShowName(final @org.jetbrains.annotations.NotNull T entity) {

		return super.shouldShowName(entity);
	}

	@Override
	public void render(final @org.jetbrains.annotations.NotNull T body, final float entityYaw, final float partialTick,
			final @org.jetbrains.annotations.NotNull com.mojang.blaze3d.vertex.PoseStack poseStack,
			final @org.jetbrains.annotations.NotNull net.minecraft.client.renderer.MultiBufferSource bufferSource,
			final int packedLight) {
		// The finally block closes the timing even when rendering throws; the shadow radius scales
		// with this body's width.
		final long renderClock = CLOCK_RENDER.start();
		countRender(body);
		this.shadowRadius = shadowPerWidth * body.getBbWidth();
		try {
			renderTimed(body, entityYaw, partialTick, poseStack, bufferSource, packedLight);
		} finally {
			CLOCK_RENDER.end(renderClock);
		}
	}

	/**
	 * Keeps each id's last frame: a second draw in the same frame is counted under render.repeat
	 * and logged once per run with a stack trace, otherwise it is counted under render.first. The
	 * empty start and end pairs only count the occurrences.
	 */
	private static void countRender(final net.lannefen.liberanimalium.chassis.FaunaBase body) {
		final int frame = net.lannefen.liberanimalium.util.PerfClock.frameId();
		final int[] slot = RENDER_FRAME.computeIfAbsent(body.getId(), k -> new int[]{ Integer.MIN_VALUE });
		if (slot[0] == frame) {

			final long sample = CLOCK_REPEAT.start();
			CLOCK_REPEAT.end(sample);
			if (!repeatLogged) {
				repeatLogged = true;
				com.mojang.logging.LogUtils.getLogger().debug(
						"[PerfClock] a body is drawn a second time in one frame; the caller:",
						new Throwable("second render of " + body.getName().getString() + " in frame " + frame));
			}
		} else {
			slot[0] = frame;
			final long sample = CLOCK_FIRST.start();
			CLOCK_FIRST.end(sample);
		}
	}

	private static final java.util.Map<Integer, int[]> RENDER_FRAME = new java.util.concurrent.ConcurrentHashMap<>();

	private static final net.lannefen.liberanimalium.util.PerfClock.Section CLOCK_FIRST =
			net.lannefen.liberanimalium.util.PerfClock.client("render.first");

	private static final net.lannefen.liberanimalium.util.PerfClock.Section CLOCK_REPEAT =
			net.lannefen.liberanimalium.util.PerfClock.client("render.repeat");

	/**
	 * Set after the first repeat is logged, so later repeats are counted but not logged.
	 */
	private static boolean repeatLogged;

	private static final net.lannefen.liberanimalium.util.PerfClock.Section CLOCK_RENDER =
			net.lannefen.liberanimalium.util.PerfClock.client("render");

	private static final net.lannefen.liberanimalium.util.PerfClock.Section CLOCK_PROLOGUE =
			net.lannefen.liberanimalium.util.PerfClock.client("render.prologue");

	private static final net.lannefen.liberanimalium.util.PerfClock.Section CLOCK_EPILOGUE =
			net.lannefen.liberanimalium.util.PerfClock.client("render.epilogue");

	/**
	 * Order matters here: visual-state checks may clear the texture or animator before
	 * NEXT_BINDING and provideAnimator rebuild it. The active model is chosen before extraction
	 * begins, and the pose is scaled before the pipeline runs.
	 */
	private void renderTimed(final T body, final float entityYaw, final float partialTick,
			final com.mojang.blaze3d.vertex.PoseStack poseStack,
			final net.minecraft.client.renderer.MultiBufferSource bufferSource, final int packedLight) {
		long prologue = CLOCK_PROLOGUE.start();
		long epilogue = Long.MIN_VALUE;
		handleVisualStateChanges(body);
		NEXT_BINDING.set(body.animBindingKey());
		// A null animator skips the model swap but not the rest of the pass.
		final mod.azure.azurelib.common.animation.AzAnimator<UUID, T> animator = this.provider.provideAnimator(null, body);
		if (animator != null) {
			final ResourceLocation baseModelLoc = getModelLocation(body);
			final mod.azure.azurelib.common.model.AzBakedModel baseModel =
					mod.azure.azurelib.common.model.cache.AzBakedModelCache.getInstance().getNullable(baseModelLoc);
			if (baseModel != null) {
				mod.azure.azurelib.common.model.AzBakedModel targetModel = baseModel;
				if (body.isSaddled()) {
					final ResourceLocation saddleModelLoc = getSaddleModelLocation(body);
					final mod.azure.azurelib.common.model.AzBakedModel saddleModel =
							mod.azure.azurelib.common.model.cache.AzBakedModelCache.getInstance().getNullable(saddleModelLoc);
					// Without a loaded saddle model a saddled body keeps the base model.
					if (saddleModel != null) {
						targetModel = ModelCompositor
								.getOrComposite(baseModelLoc, baseModel, saddleModelLoc, saddleModel);
					}
				}
				animator.context().boneCache().setActiveModel(targetModel);
			}
		}

		// Begins before the try, so every path through the finally ends it.
		RenderPassContext.beginExtraction(body.getId());

		// Stored so HeadExtractionLayer can express the seat matrix relative to this entry pose.
		RenderPassContext.setEntryPose(poseStack.last().pose());

		RiderMatrixDataflow.notifyRendered(body.getId());
		try {
			// Returning inside the try still runs the finally, so extraction ends and the
			// procedural animator state is cleared even for invisible bodies.
			if (body.isInvisible()) {
				CLOCK_PROLOGUE.end(prologue);
				return;
			}
			poseStack.pushPose();
			final int spawnTicks = body.getSpawnScaleTicks();
			// Grows the body over 30 ticks with a cubic ease-out. At 15 ticks left and partialTick
			// 0, progress is 0.5 and eased is 1 - 0.5^3 = 0.875; the clamp keeps progress between
			// 0 and 1.
			if (spawnTicks > 0) {
				final float totalTime = 30f;
				float progress = 1f - ((spawnTicks - partialTick) / totalTime);
				progress = net.minecraft.util.Mth.clamp(progress, 0f, 1f);
				float eased = 1f - (float) Math.pow(1.0F - progress, 3.0F);
				poseStack.scale(eased, eased, eased);
			}
			float sc = body.bodyScale();
			if (sc != 1f) poseStack.scale(sc, sc, sc);
			CLOCK_PROLOGUE.end(prologue);
			super.render(body, entityYaw, partialTick, poseStack, bufferSource, packedLight);
			epilogue = CLOCK_EPILOGUE.start();

			// Trails are drawn before popPose, so they share the scaled pose.
			renderWingTrails(body, poseStack, bufferSource);

			poseStack.popPose();
		} finally {
			RenderPassContext.endExtraction();

			FaunaProceduralAnimator.clearCurrentModel();
			FaunaProceduralAnimator.clearRenderTransform();

			// Long.MIN_VALUE means the epilogue clock never started, either because the body was
			// invisible or because the pass threw before it started.
			if (epilogue != Long.MIN_VALUE) {
				CLOCK_EPILOGUE.end(epilogue);
			}
		}
	}

	private void renderWingTrails(final T body, final com.mojang.blaze3d.vertex.PoseStack poseStack, final net.minecraft.client.renderer.MultiBufferSource bufferSource) {
		// Tips are consumed only when both are present, then cleared, so a later frame must supply
		// fresh positions. Trails are fed only when the rig enables them, but existing trails are
		// drawn either way.
		final Vec3 leftTip = WingTipPositionCache.get(body.getId(), "left");
		final Vec3 rightTip = WingTipPositionCache.get(body.getId(), "right");
		if (leftTip != null && rightTip != null) {
			if (body.getWingTrailManager() != null) {
				if (body.animRig().vfx().wingTrails()) {
					body.getWingTrailManager().updateWingTips(leftTip, rightTip);
				}
			}
			WingTipPositionCache.clear(body.getId());
		}

		final net.lannefen.liberanimalium.render.vfx.FaunaWingTrailManager trailManager = body.getWingTrailManager();
		if (trailManager != null) {
			final net.lannefen.liberanimalium.render.vfx.FaunaWingTrail left  = trailManager.getLeftWingTrail();
			final net.lannefen.liberanimalium.render.vfx.FaunaWingTrail right = trailManager.getRightWingTrail();
			if (left != null)  net.lannefen.liberanimalium.render.vfx.FaunaWingTrailRenderer.render(left,  bufferSource, poseStack.last());
			if (right != null) net.lannefen.liberanimalium.render.vfx.FaunaWingTrailRenderer.render(right, bufferSource, poseStack.last());
		}
	}

	/**
	 * Per body, a map from bone name to world position; renderWingTrails reads the "left" and
	 * "right" entries and then clears the body.
	 */
	public static class WingTipPositionCache {

		private static final Map<Integer, Map<String, Vec3>> cache = new ConcurrentHashMap<>();

		public static void store(final int bodyId, final String boneName, final Vec3 worldPos) {
			cache.computeIfAbsent(bodyId, k -> new ConcurrentHashMap<>()).put(boneName, worldPos);
		}

		public static @org.jetbrains.annotations.Nullable Vec3 get(final int bodyId, final String boneName) {
			final Map<String, Vec3> entityCache = cache.get(bodyId);
			return entityCache != null ? entityCache.get(boneName) : null;
		}

		public static void clear(final int bodyId) {
			cache.remove(bodyId);
		}
	}

	/**
	 * Draws nothing itself. preRender picks the seat, muzzle and spot bones into thread-locals,
	 * wantedBones reports them to the pipeline, and renderForBone stores their positions and
	 * matrices.
	 */
	private static class HeadExtractionLayer<T extends FaunaBase>
			implements mod.azure.azurelib.common.render.layer.AzRenderLayer<UUID, T>,
			net.lannefen.liberanimalium.render.layer.BoneAudience {

		private final ThreadLocal<RiderSeat> riderSeat = new ThreadLocal<>();

		private record RiderSeat(String bone, @org.jetbrains.annotations.Nullable Vector3f pivot) {}

		private final ThreadLocal<net.lannefen.liberanimalium.attack.data.MuzzleConfig> muzzle = new ThreadLocal<>();

		private final ThreadLocal<java.util.Set<String>> spotBones = new ThreadLocal<>();

		@Override
		public void preRender(final mod.azure.azurelib.common.render.AzRendererPipelineContext<UUID, T> ctx) {
			final T body = ctx.animatable();

			// A seat bone is sought only when extraction is allowed for this body and it carries
			// passengers.
			final String seatBone = RenderPassContext
					.isExtractionAllowed(body.getId()) && body.isVehicle()
					? net.lannefen.liberanimalium.ride.render.RiderAnimator.seat(body).attachBone(body.isSaddled()) : null;
			// A seat bone missing from the model falls back to the saddle model's
			// seat, carried by that seat's parent bone.
			final SeatStandIn standIn = seatBone != null
					&& ctx.bakedModel().getBoneOrNull(seatBone) == null
					? seatStandIn(body, seatBone) : null;
			riderSeat.set(seatBone == null ? null
					: standIn != null
							? new RiderSeat(standIn.parent(), standIn.pivot())
							: new RiderSeat(seatBone, null));
			// Muzzle from the breath attack's definition, or the default.
			final net.lannefen.liberanimalium.chassis.component.ranged.OmniAttackHandler breath =
					body.componentRegistry.get(net.lannefen.liberanimalium.chassis.component.ranged.OmniAttackHandler.class);
			final net.lannefen.liberanimalium.attack.data.AttackDefinition def = breath != null ? breath.definition() : null;
			// Bodies without a breath attack definition use the default muzzle.
			muzzle.set(def != null ? def.muzzle() : net.lannefen.liberanimalium.attack.data.MuzzleConfig.DEFAULT);
			// Bones named by animation events, plus the nose bones.
			java.util.Set<String> wanted = body.animEvents().bonesNamed();
			final java.util.Set<String> nose = net.lannefen.liberanimalium.render.vfx.NoseRule.of(
					net.lannefen.liberanimalium.body.BabyArt.modelKey(body), ctx.bakedModel().getBonesByName().keySet(),
					body.animRig().bones().nose());
			// A copy is made before adding, so the set returned by bonesNamed is never modified.
			if (!nose.isEmpty()) {
				wanted = new java.util.LinkedHashSet<>(wanted);
				wanted.addAll(nose);
			}
			spotBones.set(wanted);
		}

		@Override
		public void render(final mod.azure.azurelib.common.render.AzRendererPipelineContext<UUID, T> context) {

		}

		@Override
		public void wantedBones(final mod.azure.azurelib.common.render.AzRendererPipelineContext<UUID, ?> context,
						final java.util.Set<String> into) {
			final mod.azure.azurelib.common.model.AzBakedModel model = context.bakedModel();
			final FaunaBase body = (FaunaBase) context.animatable();
			// Head bones, for the head matrix the carried item uses.
			into.addAll(net.lannefen.liberanimalium.render.layer.BoneNames.matching(
					model, net.lannefen.liberanimalium.render.layer.CarriedItemLayer.headKey(body),
					name -> net.lannefen.liberanimalium.render.layer.CarriedItemLayer.isHead(body, name)));
			// The "muzzle:" prefix keeps this match under a different cache key from the head
			// match.
			final net.lannefen.liberanimalium.attack.data.MuzzleConfig wanted = muzzle.get();
			if (wanted != null) {
				final String need = wanted.bone();
				into.addAll(net.lannefen.liberanimalium.render.layer.BoneNames.matching(
						model, "muzzle:" + need,
						name -> net.lannefen.liberanimalium.attack.runtime.MuzzleAnchor.matches(name, need)));
			}
			final java.util.Set<String> spots = spotBones.get();
			if (spots != null) into.addAll(spots);
			final RiderSeat seat = riderSeat.get();
			if (seat != null) into.add(seat.bone());
		}

		@Override
		public void renderForBone(final @org.jetbrains.annotations.NotNull mod.azure.azurelib.common.render.AzRendererPipelineContext<UUID, T> context,
								  final @org.jetbrains.annotations.NotNull mod.azure.azurelib.common.model.AzBone bone) {
			final String boneName = bone.getName();
			final T body = context.animatable();

			// Head bones store the head matrix that the carried item uses.
			if (net.lannefen.liberanimalium.render.layer.CarriedItemLayer.isHead(body, boneName)) {
				PerEntityHeadMatrixExtractor.extractAndStore(body, bone, null, context.partialTick());
			}

			final net.lannefen.liberanimalium.attack.data.MuzzleConfig wanted = muzzle.get();
			if (wanted != null
					&& net.lannefen.liberanimalium.attack.runtime.MuzzleAnchor.matches(boneName, wanted.bone())) {

				final net.minecraft.world.phys.Vec3 pivot =
						PerEntityHeadMatrixExtractor.extractBoneWorldPosition(body, bone, context.partialTick());
				// The mouth is the bone pivot plus the configured offset turned by the bone's
				// world matrix. It is stored only within 32 blocks of the body, a squared distance
				// of 1024.
				final org.joml.Matrix4f muzzleFrame = BonePalettes.worldMatrix(body.getId(), boneName);
				net.minecraft.world.phys.Vec3 mouth = null;
				if (pivot != null && muzzleFrame != null) {
					final org.joml.Vector3f turned = net.lannefen.liberanimalium.attack.runtime.MuzzleAnchor.rotatedOffset(
							muzzleFrame, new org.joml.Vector3f(wanted.offsetX(), wanted.offsetY(), wanted.offsetZ()));
					mouth = pivot.add(turned.x(), turned.y(), turned.z());
				}
				if (mouth != null && mouth.distanceToSqr(body.position()) < 32.0 * 32.0) {
					PerEntityHeadMatrixExtractor.storeMouthPosition(
							body.getId(), mouth,
							net.lannefen.liberanimalium.attack.runtime.MuzzleAnchor.isExact(
									boneName, wanted.bone()),
							body.level().getGameTime());
				}
			}

			java.util.Set<String> spots = spotBones.get();
			// Spot bones are stored under the same 32-block limit as the mouth.
			if (spots != null && !spots.isEmpty() && spots.contains(boneName)) {
				net.minecraft.world.phys.Vec3 at =
						PerEntityHeadMatrixExtractor.extractBoneWorldPosition(body, bone, context.partialTick());
				if (at != null && at.distanceToSqr(body.position()) < 32.0 * 32.0) {
					BoneSpots.store(
							body.getId(), boneName, at, body.level().getGameTime());
				}
			}

			RiderSeat target = riderSeat.get();
			// Only the chosen seat bone goes on to the rider math below.
			if (target == null || !boneName.equals(target.bone())) return;

			boolean passAllowed = RenderPassContext
					.isExtractionAllowed(body.getId());

			if (passAllowed) {
				org.joml.Matrix4f boneViewMatrix = new org.joml.Matrix4f(context.poseStack().last().pose());
				org.joml.Vector3f seatPivot = target.pivot();
				// Geo pivots are in sixteenths of a block, so a pivot y of 24 moves the matrix up
				// 1.5.
				if (seatPivot != null) {
					// Stand-in seat: offset by the saddle seat's pivot.
					boneViewMatrix.translate(seatPivot.x() / 16f, seatPivot.y() / 16f, seatPivot.z() / 16f);
				} else {
					// Offset by the bone's own pivot.
					boneViewMatrix.translate(bone.getPivotX() / 16f, bone.getPivotY() / 16f, bone.getPivotZ() / 16f);
				}

				// The transformed origin is the seat position in view space; its distance from the
				// camera below 80 marks the main pass.
				org.joml.Vector4f bonePosView = new org.joml.Vector4f(0, 0, 0, 1).mul(boneViewMatrix);
				double viewDist = Math.sqrt(bonePosView.x() * bonePosView.x()
						+ bonePosView.y() * bonePosView.y() + bonePosView.z() * bonePosView.z());
				boolean isMainPass = viewDist < 80.0;

				Vec3 bodyPos = new Vec3(body.getX(), body.getY(), body.getZ());

				Vec3 seatOffset =
						BonePalettes.localOffset(
								body.getId(), boneName, seatPivot);
				// Without a local offset for the seat, nothing is stored for the rider this frame.
				Vec3 boneWorldPos = seatOffset == null ? null : seatOffset.add(bodyPos);
				if (boneWorldPos == null) {
					return;
				}

				// Seat matrix relative to the entry pose.
				org.joml.Matrix4f entryInverse =
						RenderPassContext.entryInverse();
				// Multiplying the inverse entry pose by the seat matrix gives the seat relative to
				// where this body's pass began.
				if (entryInverse != null) {

					RiderMatrixDataflow.store(
							body.getId(), new org.joml.Matrix4f(entryInverse).mul(boneViewMatrix));
				}

				// The camera offset is written only on the main pass, and at most once per frame,
				// through the frame lock; its height is lowered by the attitude shift.
				if (isMainPass && RiderMatrixDataflow
						.tryLockForFrame(body.getId())) {

					net.minecraft.world.phys.Vec3 offset =
							BonePalettes.localOffset(
									body.getId(), boneName, seatPivot);
					if (offset != null) {
						// Camera offset for the rider, corrected by the attitude shift
						// (see AttitudePass.shiftAt).
						offset = offset.subtract(0.0,
								AttitudePass.shiftAt(
										body, context.partialTick()), 0.0);
						net.lannefen.liberanimalium.body.anim.extraction.CameraBoneExtractor.store(
								body.getId(), offset);
					}
				}
			}
		}
	}
}

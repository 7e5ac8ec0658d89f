package net.lannefen.liberanimalium.render;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.lannefen.liberanimalium.anim.ExpressionEventClient;
import net.lannefen.liberanimalium.anim.clip.ClipAnimator;
import net.lannefen.liberanimalium.anim.core.model.Model;
import net.lannefen.liberanimalium.anim.core.rig.Bone;
import net.lannefen.liberanimalium.anim.core.rig.Rig;
import net.lannefen.liberanimalium.anim.core.rig.RigBone;
import net.lannefen.liberanimalium.anim.core.rig.Skeleton;
import net.lannefen.liberanimalium.anim.rig.BoneMatrices;
import net.lannefen.liberanimalium.attack.data.AttackDefinition;
import net.lannefen.liberanimalium.attack.data.MuzzleConfig;
import net.lannefen.liberanimalium.attack.runtime.MuzzleAnchor;
import net.lannefen.liberanimalium.body.SpeciesAssets;
import net.lannefen.liberanimalium.body.anim.data.PerEntityHeadMatrixExtractor;
import net.lannefen.liberanimalium.body.anim.extraction.CameraBoneExtractor;
import net.lannefen.liberanimalium.body.locomotion.ClimbEngine;
import net.lannefen.liberanimalium.chassis.FaunaAnimator;
import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.chassis.FlightWatch;
import net.lannefen.liberanimalium.chassis.ShoulderFooting;
import net.lannefen.liberanimalium.chassis.component.FaunaFlightRotationComponent;
import net.lannefen.liberanimalium.chassis.component.ranged.OmniAttackHandler;
import net.lannefen.liberanimalium.genetics.GeneticsSpawner;
import net.lannefen.liberanimalium.genetics.client.GeneticsTextureCache;
import net.lannefen.liberanimalium.platform.Logs;
import net.lannefen.liberanimalium.render.gpu.BonePaletteTexture;
import net.lannefen.liberanimalium.render.gpu.FaunaShaders;
import net.lannefen.liberanimalium.render.gpu.GpuSkin;
import net.lannefen.liberanimalium.render.gpu.LayeredConsumer;
import net.lannefen.liberanimalium.render.gpu.ModelBatches;
import net.lannefen.liberanimalium.render.gpu.ModelFeedback;
import net.lannefen.liberanimalium.render.gpu.ModelSkin;
import net.lannefen.liberanimalium.render.gpu.ModelTables;
import net.lannefen.liberanimalium.render.gpu.SkinnedFeedback;
import net.lannefen.liberanimalium.render.gpu.SkinnedMesh;
import net.lannefen.liberanimalium.render.gpu.SpeciesBatches;
import net.lannefen.liberanimalium.render.gpu.SpeciesTextureArrays;
import net.lannefen.liberanimalium.render.layer.BoneAudience;
import net.lannefen.liberanimalium.render.layer.BoneNames;
import net.lannefen.liberanimalium.render.layer.CarriedItemLayer;
import net.lannefen.liberanimalium.render.layer.LayerAudience;
import net.lannefen.liberanimalium.render.layer.MuzzleGlowLayer;
import net.lannefen.liberanimalium.render.layer.StuckArrowLayer;
import net.lannefen.liberanimalium.render.layer.WingMembraneLayer;
import net.lannefen.liberanimalium.render.membrane.MembraneFlex;
import net.lannefen.liberanimalium.render.nametag.NametagLooks;
import net.lannefen.liberanimalium.render.nametag.NametagSkinConfig;
import net.lannefen.liberanimalium.render.nametag.NametagSkinManager;
import net.lannefen.liberanimalium.render.vfx.FaunaWingTrail;
import net.lannefen.liberanimalium.render.vfx.FaunaWingTrailManager;
import net.lannefen.liberanimalium.render.vfx.FaunaWingTrailRenderer;
import net.lannefen.liberanimalium.render.vfx.LightningBoltRenderer;
import net.lannefen.liberanimalium.render.vfx.NoseRule;
import net.lannefen.liberanimalium.ride.render.RiderAnimator;
import net.lannefen.liberanimalium.util.PerfClock;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.OutlineBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * Renderer parametrised by what varies between species; the lifecycle lives in SkeletonRenderer.
 */
public class FaunaRenderer<T extends FaunaBase> extends SkeletonRenderer<T> {
	
	// REFINEMENT CACHES
	
	/**
	 * Cache for resolved textures per entity. <br>
	 * Lifecycle : cleared on removal and reload, invalidated when the composed texture is no longer valid.
	 */
	private static final Map<Integer, ResourceLocation> textureCache = new ConcurrentHashMap<>();
	
	/**
	 * Cache keys per entity for release from GeneticsTextureCache
	 */
	private static final Map<Integer, String> cacheKeyMap = new ConcurrentHashMap<>();
	
	/**
	 * Tracks last known saddle state for detecting changes
	 */
	private static final Map<Integer, Boolean> saddleStateCache = new ConcurrentHashMap<>();
	
	/**
	 * Tracks last known custom name for detecting changes
	 */
	private static final Map<Integer, String> customNameCache = new ConcurrentHashMap<>();
	
	/**
	 * The binding key for the entity currently being rendered, read by
	 * {@link #animatorFor} on the render thread.
	 */
	private static final ThreadLocal<String> NEXT_BINDING = new ThreadLocal<>();
	
	/** The binding key set for this render, else the species. */
	private static String bindingFor(String species) {
		// With no binding set on this thread, the species itself is the key.
		String variant = NEXT_BINDING.get();
		return variant != null ? variant : species;
	}

	
	/**
	 * Pitch saved by preRender while the pose stack carries the orientation, restored by postRender.
	 */
	private static final ThreadLocal<Float> savedPitch = ThreadLocal.withInitial(() -> 0f);
	private static final ThreadLocal<Float> savedPitchO = ThreadLocal.withInitial(() -> 0f);
	private static final ThreadLocal<Boolean> wasRolling = ThreadLocal.withInitial(() -> false);
	
	/**
	 * Nested-render guard - see {@link #preRender(RenderContext)}.
	 */
	private static final ThreadLocal<Integer> renderDepth = ThreadLocal.withInitial(() -> 0);
	
	// RENDERER CORE
	/**
	 * Default ground-shadow size as a fraction of the hitbox width, for a model drawn to
	 * fill that box. The two constructors that do not give their own factor use this.
	 */
	public static final float SHADOW_PER_WIDTH = 0.75f;
	/**
	 * This model's ground-shadow size as a fraction of the hitbox width — set by the
	 * constructor, and used to refresh the shadow every frame (a child grows mid-life,
	 * so the size cannot be computed once).
	 */
	private final float shadowPerWidth;
	/**
	 * The species this renderer draws - fixed for its lifetime. The model is not held
	 * here: it reaches the renderer through {@link SkeletonRenderer#rigFor}.
	 */
	private final String species;
	
	/**
	 * Animation generation counter - increments when all caches are cleared. Entities holding an animator created in an older generation rebuild theirs lazily. 0 is the initial load.
	 */
	private static volatile int generation = 0;
	
	/**
	 * For species without bespoke layer needs: the standard layer set, no custom layers.
	 */
	public FaunaRenderer(EntityRendererProvider.Context context, String species) {
		this(context, species, List.of());
	}
	
	/**
	 * Same as above with an existing list of {@link FaunaLayer}
	 */
	public FaunaRenderer(EntityRendererProvider.Context context,
			String species, List<? extends FaunaLayer<T>> speciesLayers) {
		this(context, species, speciesLayers, SHADOW_PER_WIDTH);
	}
	
	/**
	 * Same as above, with an explicit shadow size: a model drawn larger or smaller than its
	 * box passes its own factor — the rest use the default.
	 */
	public FaunaRenderer(EntityRendererProvider.Context context,
			String species, List<? extends FaunaLayer<T>> speciesLayers, float shadowPerWidth) {
		// In the every-layer dispatch, layers run in list order. Head extraction therefore sees
		// each bone before the built-in layers, and species layers run last.
		super(context, layersFor(speciesLayers));
		this.species = species;
		this.shadowPerWidth = shadowPerWidth;
		// Initial ground-shadow size; render() rescales it by the body's width each frame.
		this.shadowRadius = shadowPerWidth;
	}
	
	/** The fixed layer set, then a species' own on top. One method so every constructor applies it. */
	private static <T extends FaunaBase> List<FaunaLayer<T>> layersFor(List<? extends FaunaLayer<T>> speciesLayers) {
		List<FaunaLayer<T>> layers = new ArrayList<>();
		layers.add(new HeadExtractionLayer<>());
		layers.add(new WingMembraneLayer<>());
		layers.add(new CarriedItemLayer<>());
		layers.add(new MuzzleGlowLayer<>());
		layers.add(new StuckArrowLayer<>());
		layers.addAll(speciesLayers);
		return layers;
	}
	
	
	/** The species id keys the model. */
	@Override
	protected String modelKey(T animatable) {
		return animatable.speciesId();
	}
	
	@Override
	@NotNull
	public ResourceLocation getTextureLocation(@NotNull T body) {
		return getTextureLocationCached(body);
	}
	
	/**
	 * The base render type, translucent over this body's resolved texture.
	 */
	@Override
	protected RenderType baseRenderType(T body) {
		return RenderType.entityTranslucent(getTextureLocationCached(body));
	}
	
	/**
	 * The compiled drawn rig, when this body has one; otherwise null.
	 */
	@Override
	protected Rig rigFor(T body) {
		// With no compiled body the rig is null.
		CompiledBodies.Body compiled = CompiledBodies.of(body.getId(), body.speciesId());
		return compiled == null ? null : compiledRig(body, compiled);
	}
	
	/** The body's rig — the compiled body's drawn rig. */
	private static Rig compiledRig(FaunaBase body, CompiledBodies.Body compiled) {
		return compiled.drawn();
	}
	
	/**
	 * The saddle model worn by a saddled compiled body, if it has one.
	 */
	private static List<Model> wornModels(FaunaBase body) {
		// An unsaddled body, or one without a compiled form, wears nothing.
		if (!body.isSaddled()) return List.of();
		CompiledBodies.Body compiled = CompiledBodies.of(body.getId(), body.speciesId());
		if (compiled == null) return List.of();
		Model saddle = CompiledBodies.worn(compiled, saddleKey(compiled.modelKey()));
		return saddle == null ? List.of() : List.of(saddle);
	}
	
	/** The variant key of a species' saddle. */
	public static String saddleKey(String species) {
		// For species "x" the key is "x_lvl1saddle".
		return species + "_lvl1saddle";
	}
	
	/**
	 * Each body carries its own ClipAnimator, bound to the binding key. When a body's
	 * animator was created in an older generation, it is replaced by a new one.
	 */
	@Override
	protected ClipAnimator<T> animatorFor(T body) {
		FaunaAnimator<?> held = body.getAnimatorOrNull();
		// An animator is reused only when it belongs to the current generation. clearAllCaches
		// bumps the generation, and each body then rebuilds its animator on its next draw.
		if (held != null && held.generation() == generation) {
			@SuppressWarnings("unchecked")
			ClipAnimator<T> reused = (ClipAnimator<T>) held;
			return reused;
		}
		// The binding comes from NEXT_BINDING, which renderTimed sets just before calling this
		// method.
		FaunaAnimator<T> fresh = new FaunaAnimator<>(species, bindingFor(species), generation);
		fresh.registerLayers();
		body.setAnimator(fresh);
		return fresh;
	}
	
	// Entry hooks routed to this class's static pre/post-render.
	@Override
	protected void preRenderEntry(RenderContext<T> context) { preRender(context); }
	@Override
	protected void postRenderEntry(RenderContext<T> context) { postRender(context); }
	
	
	// PERFORMANCE
	/** Time spent rendering one entity model (renderModel in SkeletonRenderer) */
	private static final PerfClock.Section MODEL = PerfClock.client("model.render");
	/** Time spent walking bones and drawing their cubes (renderRecursively) */
	private static final PerfClock.Section BONES = PerfClock.client("model.bones");
	/** Time spent dispatching layers per staged bone */
	private static final PerfClock.Section LAYERS_FLAT = PerfClock.client("gpu.layers");
	private static final PerfClock.Section LAYERS = PerfClock.client("model.layers");
	private static final PerfClock.Section PRE = PerfClock.client("model.pre");
	private static final PerfClock.Section POST = PerfClock.client("model.post");
	private static final PerfClock.Section FINAL = PerfClock.client("model.final");
	private static final PerfClock.Section LAYERS_RENDER = PerfClock.client("model.layers.render");
	private static final PerfClock.Section FLUSH = PerfClock.client("model.flush");

	@Override
	protected RenderContext<T> createContext() {
		return new LayeredContext<>(this);
	}

	/**
	 * Render context carrying the species texture-array layer for the current draw,
	 * or {@code -1} when the draw stays on the vanilla path.
	 */
	public static final class LayeredContext<T extends FaunaBase> extends RenderContext<T> {
		private int layer = -1;
		private RenderType vanillaChoice;

		LayeredContext(SkeletonRenderer<T> renderer) {
			super(renderer);
		}

		/** The resolved array layer, or {@code -1} when the draw stays on the vanilla path. */
		public int layer() {
			return layer;
		}

		@Override
		public void populate(T animatable, Skeleton skeleton, MultiBufferSource buffers,
				int packedLight, float partialTick, PoseStack poseStack, RenderType renderType, VertexConsumer consumer) {
			// A species type without a consumer draws into the species batch while batches defer.
			if (consumer == null && FaunaRenderTypes.isSpecies(renderType)
					&& SpeciesBatches.deferring()) {
				consumer = SpeciesBatches.consumer(renderType, layer);
			}
			long flushStart = FLUSH.start();
			super.populate(animatable, skeleton, buffers, packedLight, partialTick, poseStack, renderType, consumer);
			FLUSH.end(flushStart);
			// This holds only when renderType() chose a species type. That happens only after a
			// texture-array layer was found, so vanillaChoice is set whenever this branch runs.
			if (FaunaRenderTypes.isSpecies(renderType())
					&& !(vertexConsumer() instanceof LayeredConsumer)) {
				if (vertexConsumer() instanceof BufferBuilder builder) {
					setVertexConsumer(new LayeredConsumer(builder, layer));
				} else {
					// No buffer builder for the species type: drop the layer and fall back
					// to the vanilla render type.
					layer = -1;
					setRenderType(vanillaChoice);
					setVertexConsumer(buffers.getBuffer(vanillaChoice));
				}
			}
		}
	}

	/**
	 * Routes plain and hurt draws onto the species texture-array types when the GPU path
	 * can take them; otherwise the vanilla choice, plain draws through FaunaRenderTypes.
	 */
	@Override
	protected RenderType renderType(T animatable, ResourceLocation texture, MultiBufferSource bufferSource,
			float partialTick, RenderType defaultRenderType, float alpha) {
		// The cast depends on createContext always building a LayeredContext.
		LayeredContext<T> layered = (LayeredContext<T>) context;
		// The layer and the fallback are cleared on every call, so a layer resolved for the
		// previous body cannot leak into this one.
		layered.layer = -1;
		layered.vanillaChoice = null;
		RenderType chosen = super.renderType(animatable, texture, bufferSource, partialTick, defaultRenderType, alpha);
		// A plain draw needs full alpha and a visible body. A translucent or invisible draw keeps
		// the vanilla type.
		boolean plain = chosen == RenderType.entityTranslucent(texture) && alpha >= 1f && !animatable.isInvisible();
		boolean hurt = chosen == RenderType.entityCutoutNoCull(texture);
		// The species array types are used only with the GPU skin, the custom shaders and no
		// shader pack, and never for the outline buffer.
		if ((plain || hurt) && GpuSkin.enabled() && FaunaShaders.available() && !FaunaShaders.packActive()
				&& !(bufferSource instanceof OutlineBufferSource)) {
			String species = animatable.animSpeciesId();
			int found = SpeciesTextureArrays.layerFor(species, texture);
			// A texture with no slot in the species array falls through to the vanilla choice
			// below.
			if (found >= 0) {
				layered.layer = found;
				// The vanilla choice is the fallback that populate switches to when no buffer
				// builder exists for the species type.
				layered.vanillaChoice = plain ? FaunaRenderTypes.translucent(texture)
						: chosen;
				return plain ? FaunaRenderTypes.speciesTranslucent(species)
						: FaunaRenderTypes.speciesCutout(species);
			}
		}
		if (plain) {
			return FaunaRenderTypes.translucent(texture);
		}
		// Only non-plain vanilla choices are noted, tagged as hurt or other.
		FaunaRenderTypes.noteChosen(chosen, hurt ? FaunaRenderTypes.Kind.HURT : FaunaRenderTypes.Kind.OTHER);
		return chosen;
	}

	@Override
	protected void preRender(RenderContext<T> context, boolean isReRender) {
		long start = PRE.start();
		super.preRender(context, isReRender);
		PRE.end(start);
	}

	@Override
	protected void postRender(RenderContext<T> context, boolean isReRender) {
		long start = POST.start();
		super.postRender(context, isReRender);
		POST.end(start);
	}

	@Override
	protected void renderFinal(RenderContext<T> context) {
		long start = FINAL.start();
		super.renderFinal(context);
		FINAL.end(start);
	}

	@Override
	protected void applyLayers(RenderContext<T> context) {
		long start = LAYERS_RENDER.start();
		super.applyLayers(context);
		LAYERS_RENDER.end(start);
	}
	
	
	/** Scratch for {@link #audienceFor} — reused across frames. */
	private final LayerAudience audience = new LayerAudience();

	/**
	 * Per-renderModel state of the GPU path; saved and restored around nested calls.
	 */
	private boolean gpuActive;
	private boolean gpuDone;
	private boolean gpuAsked;
	/**
	 * Set when this renderModel drew the body on the compiled path by
	 * {@link #renderCompiled}; the bone walk is then skipped.
	 */
	private boolean compiledActive;
	private int depth;
	
	/**
	 * The bones wanted by the layers that declare an audience this frame.
	 */
	private Set<String> audienceFor(RenderContext<T> context) {
		return audience.build(layers.size(), (slot, into) -> {
			Object feature = layers.get(slot);
			if (feature instanceof BoneAudience declaring) {
				declaring.wantedBones(context, into);
				return true;
			}
			return false;
		});
	}

	/**
	 * Runs every layer for the bone.
	 */
	@Override
	protected void applyLayersForBone(RenderContext<T> context, Bone bone) {
		dispatchLayers(context, bone, true);
	}

	/**
	 * Runs every layer for the bone, or only the declaring layers that want it.
	 */
	private void dispatchLayers(RenderContext<T> context, Bone bone, boolean everyone) {
		if (everyone) {
			long start = LAYERS.start();
			int n = layers.size();
			for (int i = 0; i < n; i++) {
				layers.get(i).renderForBone(context, bone);
			}
			LAYERS.end(start);
			return;
		}
		String name = bone.getName();
		// In filtered mode only active declaring layers run, and only for bones they asked for.
		for (int n = 0; n < audience.activeCount(); n++) {
			if (audience.wants(n, name)) {
				layers.get(audience.activeLayer(n)).renderForBone(context, bone);
			}
		}
	}
	
	@Override
	protected void renderModel(RenderContext<T> context, boolean isReRender) {
		long start = MODEL.start();
		// Re-entrancy-safe: nested renderModel calls start with fresh flags and the outer
		// level's flags are restored afterwards. Snapshot, clear, restore.
		boolean wasActive = gpuActive, wasDone = gpuDone, wasAsked = gpuAsked, wasCompiled = compiledActive;
		gpuActive = false;
		gpuDone = false;
		gpuAsked = false;
		compiledActive = false;
		try {
			super.renderModel(context, isReRender);
		} finally {
			gpuActive = wasActive;
			gpuDone = wasDone;
			gpuAsked = wasAsked;
			compiledActive = wasCompiled;
			MODEL.end(start);
		}
	}
	
	/**
	 * Why the GPU path declines this draw, or {@code NONE}: re-renders, a missing
	 * animatable and the outline pass are declined here, the rest by {@link GpuSkin#why}.
	 */
	private GpuSkin.Decline wantsGpu(RenderContext<T> context, boolean isReRender) {
		// The three local declines are checked before GpuSkin gets to judge the skeleton and
		// render type.
		if (isReRender) return GpuSkin.Decline.RE_RENDER;
		T body = context.animatable();
		if (body == null) return GpuSkin.Decline.NO_MODEL;
		if (context.multiBufferSource() instanceof OutlineBufferSource) return GpuSkin.Decline.OUTLINE;
		return GpuSkin.why(body.getId(), context.skeleton(), context.renderType());
	}
	
	@Override
	protected void handleAnimation(ClipAnimator<T> animator, T animatable, float partialTick) {
		Skeleton model = animator.skeleton();
		// The animator runs only when the interpolator asks for a fresh pose.
		boolean evaluated = PoseInterpolator.evaluate(animatable, model, partialTick);
		if (evaluated) {
			super.handleAnimation(animator, animatable, partialTick);
			PoseInterpolator.captured(animatable, model, partialTick);
		}
		// Tick path: the world-anchored procedural pass runs over the interpolated pose.
		if (PoseInterpolator.path() == PoseInterpolator.Path.TICK
				&& model != null) {
			FaunaProceduralAnimator.applyWorldAnchored(animatable, model, partialTick);
			PoseInterpolator.refreshMarks(animatable.getId(), model);
		}
		if (BodyWatch.watching(animatable.getId())) {
			BodyWatch.sample(animatable, model, partialTick, evaluated);
		}
	}

	@Override
	protected void renderRecursively(RenderContext<T> context, Bone bone, boolean isReRender) {
		// The compiled body draws first, once per renderModel, instead of the bone walk below.
		if (depth == 0 && !gpuAsked) {
			Model compiled = ModelAssets.modelOf(context.skeleton().rig());
			if (compiled != null) {
				gpuAsked = true;
				compiledActive = true;
				long start = BONES.start();
				try {
					renderCompiled(context, compiled, isReRender);
				} finally {
					BONES.end(start);
				}
				return;
			}
		}
		// The body drew on the compiled path: nothing left to walk.
		if (compiledActive) return;
		// Decided once per renderModel, on the first call, then latched. `gpuAsked` resets
		// per renderModel call, so a nested re-render decides afresh for itself.
		if (depth == 0 && !gpuAsked) {
			gpuAsked = true;
			GpuSkin.Decline why = wantsGpu(context, isReRender);
			GpuSkin.note(why);
			gpuActive = why == GpuSkin.Decline.NONE;
		}
		if (gpuActive && depth == 0) {
			// gpuDone latched: the body was already drawn on the GPU for this renderModel.
			if (gpuDone) return;
			gpuDone = true;
			long start = BONES.start();
			boolean drew;
			try {
				drew = renderOnGpu(context);
			} finally {
				BONES.end(start);
			}
			// On a declined GPU draw gpuDone stays true but gpuActive drops, so this same call
			// continues into the CPU bone walk below.
			if (drew) return;
			// GPU path declined (no staged bones / no buffer): fall through and render on CPU.
			gpuActive = false;
		}
		// The bone walk is self-recursive; time its OUTERMOST frame only — one span, whole body.
		long start = depth++ == 0 ? BONES.start() : 0L;
		try {
			super.renderRecursively(context, bone, isReRender);
		} finally {
			if (--depth == 0) BONES.end(start);
		}
	}
	
	/**
	 * Draws a compiled body through {@link ModelSkin#draw} and, on the entry pass, its
	 * layers and outline.
	 */
	private void renderCompiled(RenderContext<T> context, Model model, boolean isReRender) {
		T body = context.animatable();
		PoseStack stack = context.poseStack();
		// Compose the bone palette if this frame has none yet.
		if (BonePalettes.frame(body.getId()) == null) {
			BonePalettes.update(body.getId(), context.skeleton(),
					FaunaProceduralAnimator.modelToWorld());
		}
		// Layers once per entry pass, before the draw.
		if (!isReRender) dispatchFlat(context);
		List<Model> worn = wornModels(body);
		Rig rig = context.skeleton().rig();
		// A re-render draws without the texture-array layer; the entry draw takes its layer.
		int layer = context instanceof LayeredContext<?> layered ? layered.layer() : -1;
		boolean drew = ModelSkin.draw(body, context.partialTick(), model, worn, rig,
				context.renderType(), stack,
				context.packedLight(), context.packedOverlay(),
				context.red(), context.green(), context.blue(), context.alpha(),
				isReRender ? -1 : layer);
		if (drew) {
			GpuSkin.note(GpuSkin.Decline.NONE);
		}
		// The outline pass for the compiled body, once per entry.
		if (!isReRender && context.multiBufferSource() instanceof OutlineBufferSource) {
			ModelSkin.outline(body, context.partialTick(), model, worn, rig,
					RenderType.outline(getTextureLocationCached(body)),
					stack, context.packedLight(), context.packedOverlay());
		}
	}
	
	/**
	 * Walks the staged bones and dispatches each reachable bone's layers under its
	 * {@link BonePalettes} matrix.
	 */
	private void dispatchFlat(RenderContext<T> context) {
		T body = context.animatable();
		BonePalettes.Frame frame = BonePalettes.frame(body.getId());
		if (frame == null) return;
		PoseStack stack = context.poseStack();
		// The root matrices are copied because each bone overwrites the pushed entry in place with
		// root times bone matrix.
		Matrix4f rootPose = new Matrix4f(stack.last().pose());
		Matrix3f rootNormal = new Matrix3f(stack.last().normal());
		BoneMatrices layout = frame.layout();
		// Bones outside the reachable mask get no layer dispatch.
		boolean[] reachable = GpuSkin.reachableMask(layout);
		long layers = LAYERS_FLAT.start();
		try {
			Set<String> audience = audienceFor(context);
		for (int i = 0; i < layout.size(); i++) {
			if (!reachable[i]) continue;
			Bone at = layout.bone(i);
			// A null audience means no filter: every reachable bone runs every layer.
			if (audience != null && !audience.contains(at.getName())) continue;
			stack.pushPose();
			stack.last().pose().set(rootPose).mul(frame.pose()[i]);
			stack.last().normal().set(rootNormal).mul(frame.normals()[i]);
			// With a filter, only the declaring layers that want this bone run. Without one, all
			// layers run.
			dispatchLayers(context, at, audience == null);
			stack.popPose();
		}
		} finally {
			LAYERS_FLAT.end(layers);
		}
	}

	/**
	 * Draws the body with {@link GpuSkin#draw}, then dispatches the layers per staged bone.
	 * Returns false when there is no staged frame or the draw declined.
	 */
	private boolean renderOnGpu(RenderContext<T> context) {
		T body = context.animatable();
		Skeleton model = context.skeleton();
		// Without a staged frame for this body the method returns false, so the caller falls back
		// to the CPU walk.
		BonePalettes.Frame frame = BonePalettes.frame(body.getId());
		if (frame == null) return false;
		PoseStack stack = context.poseStack();
		Matrix4f rootPose = new Matrix4f(stack.last().pose());
		Matrix3f rootNormal = new Matrix3f(stack.last().normal());
		BoneMatrices layout = frame.layout();
		boolean[] reachable = GpuSkin.reachableMask(layout);
		int layer = context instanceof LayeredContext<?> layered ? layered.layer() : -1;
		if (!GpuSkin.draw(body.getId(), model, context.renderType(), stack,
				context.packedLight(), context.packedOverlay(),
				context.red(), context.green(), context.blue(), context.alpha(), layer)) return false;
		long layers = LAYERS_FLAT.start();
		try {
			Set<String> audience = audienceFor(context);
		for (int i = 0; i < layout.size(); i++) {
			if (!reachable[i]) continue;
			Bone at = layout.bone(i);
			if (audience != null && !audience.contains(at.getName())) continue;
			stack.pushPose();
			stack.last().pose().set(rootPose).mul(frame.pose()[i]);
			stack.last().normal().set(rootNormal).mul(frame.normals()[i]);
			dispatchLayers(context, at, audience == null);
			stack.popPose();
		}
		} finally {
			LAYERS_FLAT.end(layers);
		}
		return true;
	}

	/**
	 * Keeps a {@link LayeredConsumer} while its builder is still building; otherwise
	 * fetches a fresh buffer and wraps it with the same layer.
	 */
	@Override
	protected VertexConsumer refresh(VertexConsumer buffer, MultiBufferSource source, RenderType type) {
		// A builder that has stopped building cannot take vertices. A fresh buffer is fetched and
		// wrapped with the same layer, unless the fresh buffer is not a builder.
		if (buffer instanceof LayeredConsumer layered) {
			if (building(layered.builder())) return layered;
			VertexConsumer fresh = source.getBuffer(type);
			return fresh instanceof BufferBuilder builder
					? new LayeredConsumer(builder, layered.layer())
					: fresh;
		}
		return super.refresh(buffer, source, type);
	}

	/**
	 * Pre-render hook — sets up per-frame renderer state before the bone walk, reached through
	 * {@link #preRenderEntry} from the shared {@code render}.
	 * - Applies the shoulder-riding, climbing and flying/swimming orientations to the pose stack
	 * - Zeroes the entity pitch meanwhile, saved for {@link #postRender}
	 */
	private static <T extends FaunaBase> void preRender(RenderContext<T> context) {
		FaunaProceduralAnimator.setCurrentModel(context.skeleton());
		T body = context.animatable();
		PoseStack poseStack = context.poseStack();
		float partialTick = context.partialTick();

		// === Nesting guard ===
		// Renders may re-enter for the same body mid-frame. Only the OUTERMOST frame saves the
		// pitch and applies the orientation; nested frames inherit that pose, and the matching
		// postRender keys off the same depth.
		renderDepth.set(renderDepth.get() + 1);
		if (renderDepth.get() > 1) {
			// Nested frame: inherit the outer guard's pose untouched.
			return;
		}

		// Root anchor for this frame.
		FaunaProceduralAnimator.setRenderTransform(poseStack, context.renderer().entityRenderTranslations());

		// === RIDING A PLAYER ===
		// The shoulder-footing frame goes into the pose stack, the pitch is zeroed.
		if (body.getVehicle() instanceof Player owner) {
			// wasRolling tells postRender that this frame zeroed the pitch and must restore it.
			wasRolling.set(true);
			savedPitch.set(body.getXRot());
			savedPitchO.set(body.xRotO);
			poseStack.last().pose().mul(ShoulderFooting.modelFrame(body, owner, partialTick,
					ShoulderFooting.renderYaw(body, partialTick)));
			body.setXRot(0.0F);
			body.xRotO = 0.0F;
			return;
		}
		
		// CLIMBING: the climb attitude about the body centre, the stand-off, then the body yaw.
		ClimbEngine climb =
				body.isClimbing() ? body.componentRegistry.get(ClimbEngine.class) : null;
		if (climb != null) {
			wasRolling.set(true);
			savedPitch.set(body.getXRot());
			savedPitchO.set(body.xRotO);
			float vanillaYaw = Mth.rotLerp(partialTick,
					body.yBodyRotO, body.yBodyRot);
			Matrix4f transform = new Matrix4f();
			// The order matters: lift to the body centre, apply the climb attitude, drop by the
			// stand-off (not by the half height), then turn by body yaw. For a body 1.0 tall the
			// attitude pivots at y = 0.5.
			transform.translate(0.0F, body.getBbHeight() / 2.0F, 0.0F);
			transform.rotate(climb.attitude(partialTick));
			transform.translate(0.0F, (float) -climb.standOff(partialTick), 0.0F);
			transform.rotate(Axis.YP.rotationDegrees(vanillaYaw + 180.0F));
			poseStack.last().pose().mul(transform);
			body.setXRot(0.0F);
			body.xRotO = 0.0F;
			return;
		}

		if (body.supportsThreeDMedium()) {
			// getRenderOrientation for all fauna - (flight or swim)
			FaunaFlightRotationComponent rotComp = body.componentRegistry.get(
					FaunaFlightRotationComponent.class);
			if (rotComp != null && body.inThreeDMedium()) {
				FlightWatch.renderBranch(body, (body.isAquatic() ? "SWIM" : "FLIGHT") + (rotComp.isRolling() ? "(3D)" : "(2D)"));
				wasRolling.set(true);
				savedPitch.set(body.getXRot());
				savedPitchO.set(body.xRotO);
				
				// Use vanilla render yaw - not orientation azimuth
				float vanillaYaw = Mth.rotLerp(partialTick, body.yBodyRotO, body.yBodyRot);
				
				// Without rolling, the component receives the lerped pitch negated and the roll,
				// both converted from degrees to radians.
				if (!rotComp.isRolling()) {
					// Not rolling: feed a 2D intent from the lerped pitch and roll in the body yaw's frame.
					rotComp.flush2DIntent(vanillaYaw,
							-Mth.lerp(partialTick, body.xRotO, body.getXRot()) * Mth.DEG_TO_RAD,
							rotComp.getRoll(partialTick) * Mth.DEG_TO_RAD);
				}
				Quaternionf orientation = rotComp.getRenderOrientation(partialTick);
				if (rotComp.isRolling()) orientation.mul(new Quaternionf().rotationZ(
						rotComp.getStrafeLean(partialTick) * Mth.DEG_TO_RAD));
				float sinkLean = rotComp.getSinkLean(partialTick);
				// A sink lean at or below 0.001 degrees is ignored.
				if (sinkLean > 0.001f) orientation.mul(
						new Quaternionf().rotationX(-sinkLean * Mth.DEG_TO_RAD));
				
				// Rotate about the bounding-box centre.
				float halfHeight = body.getBbHeight() / 2.0f;
				Matrix4f transform = new Matrix4f();
				transform.translate(0.0f, halfHeight, 0.0f);
				transform.rotate(orientation);
				transform.translate(0.0f, -halfHeight, 0.0f);
				// Body yaw plus a 180° turn about Y.
				transform.rotate(Axis.YP.rotationDegrees(vanillaYaw + 180.0f));
				poseStack.last().pose().mul(transform);
				body.setXRot(0.0F);
				body.xRotO = 0.0F;
			} else {
				FlightWatch.renderBranch(body, rotComp == null ? "NO-ROTCOMP" : "NOT-FLYING(client)");
				// Clearing wasRolling here keeps postRender from overwriting a pitch this frame
				// never changed.
				wasRolling.set(false);
			}
		} else {
			FlightWatch.renderBranch(body, "NO-FLIGHT-SPECIES");
			wasRolling.set(false);
		}
		
	}
	
	/**
	 * Post-render hook - restores entity state modified by {@link #preRender}, reached through {@link #postRenderEntry} from the shared {@code render}
	 */
	private static <T extends FaunaBase> void postRender(RenderContext<T> context) {
		// Close this frame's nesting level. Only the OUTERMOST frame restores the pitch.
		int depth = renderDepth.get();
		// The guard keeps the depth from going negative when postRender runs without a matching
		// preRender.
		if (depth > 0) renderDepth.set(depth - 1);
		// Only the outermost frame restores the pitch, and only when preRender zeroed it.
		if (depth == 1 && wasRolling.get()) {
			T body = context.animatable();
			body.setXRot(savedPitch.get());
			body.xRotO = savedPitchO.get();
			wasRolling.set(false);
		}
	}
	
	
	// TEXTURE CACHE
	
	/**
	 * Per-frame memo of the last resolved texture, keyed by entity identity and frame id,
	 * so a different entity recomputes its own and a new frame never sees the last one's.
	 */
	private static FaunaBase memoEntity;

	public static <T extends FaunaBase> ResourceLocation getTextureLocationCached(T entity) {
		// A compiled body's texture bypasses both the frame memo and the per-entity cache.
		ResourceLocation swapped = CompiledBodies.texture(entity.getId(), entity.speciesId());
		if (swapped != null) return swapped;
		int frame = PerfClock.frameId();
		// The memo matches by object identity and frame id, so a new frame or another entity
		// always resolves again.
		if (entity == memoEntity && frame == memoFrame) {
			return memoLocation;
		}
		ResourceLocation location = getTextureLocationValidated(entity);
		memoEntity = entity;
		memoFrame = frame;
		memoLocation = location;
		return location;
	}

	/** The frame the memo is valid for. */
	private static int memoFrame = Integer.MIN_VALUE;
	/** That frame's resolved texture — meaningful only while {@link #memoFrame} holds. */
	private static ResourceLocation memoLocation;

	private static <T extends FaunaBase> ResourceLocation getTextureLocationValidated(T entity) {
		int id = entity.getId();

		// A cached entry with no cache key is a plain texture and is returned unchecked. A
		// composed one must still be valid in the genetics cache.
		ResourceLocation cached = textureCache.get(id);
		if (cached != null) {
			if (!cacheKeyMap.containsKey(id)) {
				return cached;  // not a composed texture — nothing to validate
			}
			if (GeneticsTextureCache.INSTANCE.isStillValid(cached)) {
				return cached;
			}
			// The old reference is released before the entry is dropped, so the genetics cache
			// count stays matched.
			FaunaRenderer.releaseOldRef(id);
			textureCache.remove(id);
		}

		Skin skin = composedTexture(entity);
		textureCache.put(id, skin.location());
		// Only composed textures carry a key. Each stored key holds one reference, released by
		// releaseOldRef or clearAllCaches.
		if (skin.key() != null) {
			cacheKeyMap.put(id, skin.key());
			GeneticsTextureCache.INSTANCE.addRef(skin.key());
		}
		return skin.location();
	}

	private record Skin(ResourceLocation location, @Nullable String key) {
	}

	@Nullable
	private static <T extends FaunaBase> NametagSkinConfig getActiveNametagSkin(T entity) {
		String name = entity.variantSkin();
		// A variant skin takes precedence over the custom name. With neither, there is no nametag
		// skin.
		if (name.isEmpty()) {
			if (!entity.hasCustomName()) return null;
			name = entity.getCustomName().getString();
		}
		String speciesId = entity.speciesId();
		return NametagSkinManager.getConfig(speciesId, name);
	}

	private static <T extends FaunaBase> Skin composedTexture(T entity) {
		GeneticsTextureCache cache = GeneticsTextureCache.INSTANCE;
		ResourceLocation saddleOverlay = entity.isSaddled() ? getSaddleTextureLocation(entity) : null;
		NametagSkinConfig nametagConfig = getActiveNametagSkin(entity);

		// When a composed nametag yields no look, it falls through to the genotype or default
		// texture below.
		if (nametagConfig != null && nametagConfig.composed()) {
			String name = entity.variantSkin().isEmpty()
					? entity.getCustomName().getString() : entity.variantSkin();
			GeneticsSpawner.SpawnResult look = NametagLooks.of(entity.speciesId(), name, nametagConfig.genetics());
			if (look != null) {
				// The saddle overlay is applied only when the body is saddled and the config
				// allows it.
				ResourceLocation overlay = nametagConfig.applySaddle() ? saddleOverlay : null;
				return new Skin(cache.getOrCompose(look.genotype, entity.speciesId(), overlay, look.paletteDraws),
						cache.buildCacheKey(look.genotype, entity.speciesId(), overlay, look.paletteDraws));
			}
		} else if (nametagConfig != null) {
			ResourceLocation baseTexture = nametagConfig.texture();
			if (entity.isSaddled() && nametagConfig.applySaddle()) {
				return new Skin(cache.getOrComposeNametagSkin(baseTexture, saddleOverlay),
						cache.buildNametagCacheKey(baseTexture, saddleOverlay));
			}
			// A plain nametag texture has no key, so it is neither ref-counted nor revalidated.
			return new Skin(baseTexture, null);
		}

		if (entity.hasGenotype()) {
			String speciesId = entity.speciesId();
			return new Skin(cache.getOrCompose(entity.getGenotype(), speciesId, saddleOverlay, entity.getPaletteDraws()),
					cache.buildCacheKey(entity.getGenotype(), speciesId, saddleOverlay, entity.getPaletteDraws()));
		}

		String species = entity.speciesId();
		// For species "x" this resolves "textures/entity/x/x_default.png".
		return new Skin(SpeciesAssets.locate("textures/entity/" + species + "/" + species + "_default.png"), null);
	}

	/**
	 * The stand-in {@link #seatStandIn} computes: the seat's pivot and its PARENT's name,
	 * so the rider resolves that bone live.
	 */
	public record SeatStandIn(String parent, Vector3f pivot) {}

	/**
	 * The seat's stand-in, if the compiled rig has the seat bone with a parent — otherwise nothing.
	 */
	@Nullable
	public static SeatStandIn seatStandIn(FaunaBase body, String bone) {
		CompiledBodies.Body compiled = CompiledBodies.of(body.getId(),
				body.speciesId());
		Rig rig =
				compiled == null ? null : compiled.rig();
		RigBone seat = rig == null ? null : rig.bone(bone);
		if (seat == null || seat.parent() < 0) return null;
		return new SeatStandIn(rig.bone(seat.parent()).name(),
				new Vector3f(seat.pivotX(), seat.pivotY(), seat.pivotZ()));
	}

	private static <T extends FaunaBase> ResourceLocation getSaddleTextureLocation(T entity) {
		String species = entity.speciesId();
		return SpeciesAssets.locate("textures/entity/genetics/" + species + "/saddle_iron.png");
	}
	
	// Cache Management
	
	/**
	 * Clear texture cache for a specific entity (call on saddle/name/genetic changes).
	 */
	public static void clearTextureCache(int bodyId) {
		releaseOldRef(bodyId);
		textureCache.remove(bodyId);
	}

	/**
	 * Clear all caches (call on resource reload / hot-reload).
	 */
	public static void clearAllCaches() {
		// All held references are released before the key map is cleared, or those counts could
		// never be released.
		for (String key : cacheKeyMap.values()) {
			GeneticsTextureCache.INSTANCE.releaseRef(key);
		}
		textureCache.clear();
		cacheKeyMap.clear();
		saddleStateCache.clear();
		customNameCache.clear();
		WingTipPositionCache.cache.clear();
		MembraneFlex.clear();
		CubeMesh.invalidate();
		ModelAssets.clear();
		CompiledBodies.clear();
		// The generation moves only after the compiled bodies are cleared, so rebuilt animators
		// see the fresh state.
		generation++;
		BoneMatrices.clear();
		SkinnedMesh.clear();
		BonePaletteTexture.release();
		SpeciesTextureArrays.release();
		SpeciesBatches.release();
		SkinnedFeedback.releaseOutputs();
		ModelFeedback.releaseOutputs();
		ModelBatches.release();
		ModelTables.clear();
		GpuSkin.clear();
		BoneNames.clear();
		BonePalettes.clear();
		ModelMesh.clear();
		PoseInterpolator.clear();
	}

	/**
	 * Client-side cleanup of everything held for a body when it is removed.
	 */
	public static void onBodyRemoved(FaunaBase body) {
		int id = body.getId();
		releaseOldRef(id);
		textureCache.remove(id);
		saddleStateCache.remove(id);
		customNameCache.remove(id);
		WingTipPositionCache.clear(id);
		MembraneFlex.forget(body.getUUID());
		FaunaProceduralAnimator.forget(id);
		RENDER_FRAME.remove(id);
		OFFSCREEN_TICK.remove(id);
		RigLod.forget(id);
		PoseInterpolator.forget(id);
		BonePalettes.forget(id);
		CompiledBodies.forget(id);
		GpuSkin.forget(id);
		// The frame memo holds the body by identity and is dropped so it does not keep a removed
		// body.
		if (memoEntity == body) memoEntity = null;
		ExpressionEventClient.forget(id);
		BoneSpots.forget(id);
		RiderMatrixDataflow.remove(id);
		CameraBoneExtractor.remove(id);
		LightningBoltRenderer.forget(body.getUUID());
	}

	/**
	 * Release the old genetics cache ref for the entity before its texture key changes
	 * or it is removed entirely.
	 */
	private static void releaseOldRef(int entityId) {
		String oldKey = cacheKeyMap.remove(entityId);
		if (oldKey != null) {
			GeneticsTextureCache.INSTANCE.releaseRef(oldKey);
		}
	}

	/**
	 * Invalidates the body's texture cache when its saddle state or custom name changes.
	 */
	private void handleVisualStateChanges(T body) {
		int id = body.getId();

		// Saddle change -> invalidate the entity's texture cache
		Boolean lastSaddled = saddleStateCache.get(id);
		boolean currentSaddled = body.isSaddled();
		// A body seen for the first time counts as changed, which clears its texture and seeds
		// both trackers.
		boolean saddleChanged = (lastSaddled == null) || (lastSaddled != currentSaddled);

		// Name change -> a named entity's texture cache must refresh.
		String lastName = customNameCache.get(id);
		// A missing name and a never-seen name both compare as "", so an unnamed new body shows no
		// name change.
		String currentName = body.hasCustomName() ? body.getCustomName().getString() : "";
		if (lastName == null) lastName = "";
		boolean nameChanged = !lastName.equals(currentName);

		// One reset per visual change.
		if (saddleChanged || nameChanged) {
			// One clear covers both changes, and only the tracker that changed is updated.
			clearTextureCache(id);
			if (saddleChanged) saddleStateCache.put(id, currentSaddled);
			if (nameChanged) customNameCache.put(id, currentName);
		}
	}

	// RENDER CULLING

	/**
	 * Visibility gate: the entity's own distance check, hidden while carried by the
	 * first-person camera entity, and the {@code noCulling} bypass. Off-screen bodies
	 * still render when they carry a rider or a visible grip; others at most once per
	 * tick, when {@link RigLod#due} allows.
	 */
	@Override
	public boolean shouldRender(@NotNull T body, @NotNull Frustum frustum, double camX, double camY, double camZ) {
		if (!body.shouldRender(camX, camY, camZ)) return false;

		Minecraft mc = Minecraft.getInstance();
		// A body whose vehicle is the camera entity is hidden in first person.
		if (body.getVehicle() != null && body.getVehicle() == mc.getCameraEntity() && mc.options.getCameraType().isFirstPerson()) return false;

		if (body.noCulling) return true;

		// A box with NaN or zero size is never frustum-culled.
		AABB box = body.getBoundingBoxForCulling().inflate(0.5D);
		if (box.hasNaN() || box.getSize() == 0.0D) return true;  // can't cull what you can't measure
		if (!frustum.isVisible(box)) {

			// Off-screen bodies still render when they carry a rider or a visible grip.
			if (body.isVehicle()) return true;
			if (body.grip() != null && body.grip().shownWeight(1f) > 0f) return true;
			
			// Off-screen: at most once per tick, and only when RigLod says the pose is due.
			int[] last = OFFSCREEN_TICK.computeIfAbsent(body.getId(), k -> new int[] {Integer.MIN_VALUE});
			// A second off-screen draw in the same tick is refused.
			if (last[0] == body.tickCount) return false;
			if (!RigLod.due(body.tickCount, 3, body.getId())) return false;
			// The tick is recorded only when the off-screen render is allowed.
			last[0] = body.tickCount;
			return true;
		}
		return true;
	}

	/** Per-entity last tick of the off-screen render (see {@link #shouldRender}). */
	private static final java.util.Map<Integer, int[]> OFFSCREEN_TICK = new java.util.concurrent.ConcurrentHashMap<>();

	// RENDER

	@Override
	public boolean shouldShowName(@NotNull T body) {
		return super.shouldShowName(body);
	}

	@Override
	public void render(@NotNull T body, float entityYaw, float partialTick, @NotNull PoseStack poseStack, @NotNull MultiBufferSource bufferSource, int packedLight) {
		long renderClock = CLOCK_RENDER.start();
		DetachedBodies.drawn(body);
		countRender(body);
		// The ground-shadow size for THIS body this frame — see the field: per-model and
		// scaled by the current width.
		this.shadowRadius = this.shadowPerWidth * body.getBbWidth();
		try {
			renderTimed(body, entityYaw, partialTick, poseStack, bufferSource, packedLight);
		} finally {
			CLOCK_RENDER.end(renderClock);
		}
	}
	
	/**
	 * Counts first and repeated draws of a body within one frame on their own clock
	 * entries, and logs the caller of the first repeat once. Keyed per body.
	 */
	private static void countRender(FaunaBase body) {
		int frame = PerfClock.frameId();
		// Integer.MIN_VALUE makes a body's first draw count as a first draw.
		int[] slot = RENDER_FRAME.computeIfAbsent(body.getId(), k -> new int[] {Integer.MIN_VALUE});
		if (slot[0] == frame) {
			long clock = CLOCK_REPEAT.start();
			CLOCK_REPEAT.end(clock);
			// The flag is static and never reset here, so only the first repeat is logged.
			if (!repeatLogged) {
				repeatLogged = true;
				Logs.get().debug("[PerfClock] a body is drawn a second time in one frame; the caller:",
						new Throwable("second render of " + body.getName().getString() + " in frame " + frame));
			}
		} else {
			slot[0] = frame;
			long clock = CLOCK_FIRST.start();
			CLOCK_FIRST.end(clock);
		}
	}

	private static final java.util.Map<Integer, int[]> RENDER_FRAME = new java.util.concurrent.ConcurrentHashMap<>();
	/** The first draw per body per frame. */
	private static final PerfClock.Section CLOCK_FIRST = PerfClock.client("render.first");
	private static final PerfClock.Section CLOCK_REPEAT = PerfClock.client("render.repeat");
	private static boolean repeatLogged;
	/** The whole body draw, entry to exit. */
	private static final PerfClock.Section CLOCK_RENDER = PerfClock.client("render");
	/** The work BEFORE the super render call. */
	private static final PerfClock.Section CLOCK_PROLOGUE = PerfClock.client("render.prologue");
	/** The work AFTER it — the wing trails and the pop. */
	private static final PerfClock.Section CLOCK_EPILOGUE = PerfClock.client("render.epilogue");

	private void renderTimed(T body, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
		long prologue = CLOCK_PROLOGUE.start();
		// Long.MIN_VALUE marks the epilogue clock as not started, so finally closes it only when
		// super.render returned.
		long epilogue = Long.MIN_VALUE;
		handleVisualStateChanges(body);
		// Keeps the binding key on hand for animatorFor().
		NEXT_BINDING.set(body.animBindingKey());
		// The animator gets this body's current rig on every draw. That rig is null when the body
		// has no compiled form.
		animatorFor(body).useRig(rigFor(body));
		// The extraction window opens here and closes in finally, also on the invisible early
		// return.
		RenderPassContext.beginExtraction(body.getId());
		// The entry pose of the model's frame for this pass.
		RenderPassContext.setEntryPose(poseStack.last().pose());
		RiderMatrixDataflow.notifyRendered(body.getId());

		try {
			// An invisible body skips super.render entirely, so no pre/post-render and no layers
			// run. The prologue clock is closed here because the later close is never reached.
			if (body.isInvisible()) {
				CLOCK_PROLOGUE.end(prologue);
				return;
			}
	
			poseStack.pushPose();
			float bodyScale = body.bodyScale();
			// Scaling is skipped at exactly 1.
			if (bodyScale != 1f) {
				poseStack.scale(bodyScale, bodyScale, bodyScale);
			}
			CLOCK_PROLOGUE.end(prologue);
			super.render(body, entityYaw, partialTick, poseStack, bufferSource, packedLight);
			epilogue = CLOCK_EPILOGUE.start();
	
			renderWingTrails(body, poseStack, bufferSource);
	
			poseStack.popPose();
		} finally {
			// This cleanup runs even when super.render throws, so the next body starts without
			// this body's model or transform.
			RenderPassContext.endExtraction();
			// Drop the render-time model bind and render transform.
			FaunaProceduralAnimator.clearCurrentModel();
			FaunaProceduralAnimator.clearRenderTransform();
			// Closed even when the super call throws.
			if (epilogue != Long.MIN_VALUE) CLOCK_EPILOGUE.end(epilogue);
		}
	}
	
	/**
	 * Render wing trails if the species supports them.
	 */
	private void renderWingTrails(T body, PoseStack poseStack, MultiBufferSource bufferSource) {
		// Update wing trail positions from the stored wing tip positions
		Vec3 leftTip = WingTipPositionCache.get(body.getId(), "left");
		Vec3 rightTip = WingTipPositionCache.get(body.getId(), "right");
		// Trails update only when both tips were stored. The tips are then dropped so a later
		// frame cannot reuse them.
		if (leftTip != null && rightTip != null) {
			// Only rigs that enable wing trails update them.
			if (body.getWingTrailManager() != null
					&& body.animRig().vfx().wingTrails()) {
				body.getWingTrailManager().updateWingTips(leftTip, rightTip);
			}
			WingTipPositionCache.clear(body.getId()); // Clear after reading
		}

		// Render wing trails if available
		FaunaWingTrailManager manager = body.getWingTrailManager();
		if (manager != null) {
			FaunaWingTrail leftTrail = manager.getLeftWingTrail();
			FaunaWingTrail rightTrail = manager.getRightWingTrail();

			if (leftTrail != null) {
				FaunaWingTrailRenderer.render(leftTrail, bufferSource, poseStack.last());
			}
			if (rightTrail != null) {
				FaunaWingTrailRenderer.render(rightTrail, bufferSource, poseStack.last());
			}
		}
	}
	
	// INNER CLASSES
	
	/**
	 * Stores the latest wing tip world positions for trail rendering; read during render.
	 */
	public static class WingTipPositionCache {
		private static final Map<Integer, Map<String, Vec3>> cache = new ConcurrentHashMap<>();
		
		public static void store(int bodyId, String boneName, Vec3 position) {
			// The inner map is created on the first store for a body.
			cache.computeIfAbsent(bodyId, k -> new ConcurrentHashMap<>()).put(boneName, position);
		}
		
		@Nullable
		public static Vec3 get(int bodyId, String boneName) {
			Map<String, Vec3> bodyCache = cache.get(bodyId);
			return bodyCache != null ? bodyCache.get(boneName) : null;
		}
		
		public static void clear(int bodyId) {
			cache.remove(bodyId);
		}
	}
	
	// EXTRACTION LAYER
	
	/**
	 * Unified extraction layer — handles every extraction concern in a SINGLE renderForBone call:
	 * <ol>
	 *   <li>HEAD matrix extraction (for held items/armor)</li>
	 *   <li>MOUTH position extraction (from the muzzle config)</li>
	 *   <li>Bone spot extraction (event bones and nose bones)</li>
	 *   <li>PASSENGER matrix capture (rider seat bone → view matrix)</li>
	 * </ol>
	 */
	private static class HeadExtractionLayer<T extends FaunaBase> implements FaunaLayer<T>, BoneAudience {
		
		/** The bone currently carrying a rider, set each pass; null when nobody is seated. */
		private final ThreadLocal<RiderSeat> riderSeat  = new ThreadLocal<>();
		
		/** The seated bone and, for a stand-in, the seat pivot to use instead of the bone's own. */
		private record RiderSeat(String bone, @Nullable Vector3f pivot) {}

		/** Cache for the mouth-extraction config. */
		private final ThreadLocal<MuzzleConfig> muzzle = new ThreadLocal<>();
		
		/** The bones whose positions are stored in {@link BoneSpots}, for THIS body, this pass
		 *  — read once in {@link #preRender} so the walk below is a contains() check. */
		private final ThreadLocal<Set<String>> spotBones = new ThreadLocal<>();

		@Override
		public void preRender(RenderContext<T> context) {
			T body = context.animatable();
			// A body with no compiled form draws with no skeleton, so no bone is walked.
			if (context.skeleton() == null) return;
			// A seat bone only when extraction is allowed for this pass and something rides.
			String seatBone = RenderPassContext.isExtractionAllowed(body.getId())
					&& body.isVehicle() ? RiderAnimator.seat(body).attachBone(body.isSaddled()) : null;
			// A stand-in when the skeleton lacks the seat bone.
			SeatStandIn standIn = seatBone == null || context.skeleton().getBoneOrNull(seatBone) != null
					? null : FaunaRenderer.seatStandIn(body, seatBone);
			riderSeat.set(seatBone == null ? null : standIn != null
					? new RiderSeat(standIn.parent(), standIn.pivot())
					: new RiderSeat(seatBone, null));
			OmniAttackHandler breath = body.componentRegistry.get(OmniAttackHandler.class);
			AttackDefinition def = breath != null ? breath.definition() : null;
			// Without an attack handler the default muzzle config is used, so the muzzle bone is
			// always set after preRender.
			muzzle.set(def != null ? def.muzzle() : MuzzleConfig.DEFAULT);
			// The animation events' bones, plus the nose bones NoseRule finds for this model.
			Set<String> wanted = body.animEvents().bonesNamed();
			Set<String> nose = NoseRule.of(body.speciesId(),
					context.skeleton().getBonesByName().keySet(),
					body.animRig().bones().nose());
			if (!nose.isEmpty()) {
				// The event bone set is copied before the nose bones are added, so the set
				// returned by bonesNamed is left unchanged.
				wanted = new LinkedHashSet<>(wanted);
				wanted.addAll(nose);
			}
			spotBones.set(wanted);
		}

		/** The bones this layer reads: head, muzzle, spot bones and, when somebody is seated, the seat. */
		@Override
		public void wantedBones(RenderContext<?> context, Set<String> into) {
			Skeleton model = context.skeleton();
			FaunaBase body = (FaunaBase) context.animatable();
			into.addAll(BoneNames.matching(model,
					CarriedItemLayer.headKey(body),
					n -> CarriedItemLayer.isHead(body, n)));
			MuzzleConfig wanted = muzzle.get();
			if (wanted != null) {
				String bone = wanted.bone();
				into.addAll(BoneNames.matching(model,
						"muzzle:" + bone, n -> MuzzleAnchor.matches(n, bone)));
			}
			Set<String> spots = spotBones.get();
			if (spots != null) into.addAll(spots);
			RiderSeat seatBone = riderSeat.get();
			// The seat bone is wanted only while somebody is seated.
			if (seatBone != null) into.add(seatBone.bone());
		}

		@Override
		public void renderForBone(@NotNull RenderContext<T> context, @NotNull Bone bone) {
			String boneName = bone.getName();
			T body = (T) context.animatable();
			
			// ── HEAD extraction ───────────────────────────────────────
			if (CarriedItemLayer.isHead(body, boneName)) {
				// Head extraction runs on every head-matching bone, independent of the audience.
				PerEntityHeadMatrixExtractor.extractAndStore(body, bone, null);
			}
			
			// ── MOUTH/BREATH extraction ─────────────────────────────────
			MuzzleConfig wanted = muzzle.get();
			if (wanted != null && MuzzleAnchor.matches(boneName, wanted.bone())) {
				Vec3 pivot = PerEntityHeadMatrixExtractor.extractBoneWorldPosition(body, bone);
				Matrix4f muzzleFrame = BonePalettes.worldMatrix(body.getId(), boneName);
				Vec3 mouth = null;
				if (pivot != null && muzzleFrame != null) {
					// The muzzle offset turned into the bone's world frame.
					Vector3f turned = MuzzleAnchor.rotatedOffset(
							muzzleFrame, new Vector3f(
									wanted.offsetX(), wanted.offsetY(), wanted.offsetZ()));
					mouth = pivot.add(turned.x(), turned.y(), turned.z());
				}
				// 1024 is 32 squared, so a mouth more than 32 blocks from the body's position is
				// treated as a bad extraction and not stored.
				if (mouth != null && mouth.distanceToSqr(body.position()) < 1024.0) {
					PerEntityHeadMatrixExtractor.storeMouthPosition(body, mouth,
							MuzzleAnchor.isExact(boneName, wanted.bone()), body.level().getGameTime());
				}
			}
			
			// ── Bone spots — positions stored relative to the body ─────────────
			Set<String> spots = spotBones.get();
			if (spots != null && !spots.isEmpty() && spots.contains(boneName)) {
				Vec3 at = PerEntityHeadMatrixExtractor.extractBoneWorldPosition(body, bone);
				// Same 32-block limit as the mouth (1024 = 32²); the spot is stored as an offset
				// from the body's position, not as a world position.
				if (at != null && at.distanceToSqr(body.position()) < 1024.0) {
					BoneSpots.store(body.getId(), boneName,
							at.subtract(body.position()), body.level().getGameTime());
				}
			}
			
			// ── PASSENGER seat extraction ────────────────────────────────
			RiderSeat target = riderSeat.get();
			if (target != null && boneName.equals(target.bone())) {
				boolean passAllowed = RenderPassContext.isExtractionAllowed(body.getId());
				if (passAllowed) {
					// The seat's view matrix: a stand-in's pivot, else the bone's own pivot.
					Matrix4f boneViewMatrix = new Matrix4f(context.poseStack().last().pose());
					Vector3f seatPivot = target.pivot();
					if (seatPivot != null) {
						// Pivots are in model pixels, 16 to a block: a pivot of (8, 24, 0) moves
						// the seat by (0.5, 1.5, 0) blocks.
						boneViewMatrix.translate(seatPivot.x() / 16.0f, seatPivot.y() / 16.0f, seatPivot.z() / 16.0f);
					} else {
						boneViewMatrix.translate(bone.getPivotX() / 16.0f, bone.getPivotY() / 16.0f,
								bone.getPivotZ() / 16.0f);
					}
					// Transforming the origin gives the seat's translation in view space, so its
					// length is the seat's distance from the camera.
					Vector4f boneViewPos4 = new Vector4f(0, 0, 0, 1).mul(boneViewMatrix);
					double viewSpaceDistance = Math.sqrt(boneViewPos4.x() * boneViewPos4.x()
							+ boneViewPos4.y() * boneViewPos4.y() + boneViewPos4.z() * boneViewPos4.z());
					// Only a seat closer than 80 view-space units counts as the main pass; farther
					// passes still store the seat matrix but never the camera bone offset.
					boolean isMainPass = viewSpaceDistance < 80.0;
					Vec3 bodyPos = new Vec3(body.getX(), body.getY(), body.getZ());
					// No staged offset for the seat: nothing to extract.
					Vec3 seatOffset = BonePalettes.localOffset(body.getId(), boneName, seatPivot);
					Vec3 boneWorldPos = seatOffset == null ? null : seatOffset.add(bodyPos);
					if (boneWorldPos == null) {
						return;
					}
					// The seat matrix relative to the entry pose.
					Matrix4f entryInverse = RenderPassContext.entryInverse();
					if (entryInverse != null) {
						// The seat matrix is stored relative to the pose the pass entered with, so
						// the rider does not inherit this pass's camera transform.
						RiderMatrixDataflow.store(body.getId(),
								new Matrix4f(entryInverse).mul(boneViewMatrix));
					}
					// Camera bone offset: main pass only, once per frame via the tracker lock.
					if (isMainPass
							&& RiderMatrixDataflow.tryLockForFrame(body.getId())) {
						if (seatOffset != null) {
							CameraBoneExtractor.store(body.getId(),
									seatOffset.subtract(0, AttitudePass.shiftAt(body, context.partialTick()), 0));
						}
					}
				}
			}
		}
	}
	
}

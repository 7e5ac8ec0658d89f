package net.lannefen.liberanimalium.chassis;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import mod.azure.azurelib.common.animation.AzAnimatorConfig;
import mod.azure.azurelib.common.animation.controller.AzAnimationController;
import mod.azure.azurelib.common.animation.controller.AzAnimationControllerContainer;
import mod.azure.azurelib.common.animation.controller.AzBlendMode;
import mod.azure.azurelib.common.animation.controller.AzBoneMask;
import mod.azure.azurelib.common.animation.controller.keyframe.AzKeyframeCallbacks;
import mod.azure.azurelib.common.animation.easing.AzEasingType;
import mod.azure.azurelib.common.animation.easing.AzEasingTypeRegistry;
import mod.azure.azurelib.common.animation.easing.AzEasingTypes;
import mod.azure.azurelib.common.animation.impl.AzEntityAnimator;
import mod.azure.azurelib.core.keyframe.event.data.SoundKeyframeData;

import net.lannefen.liberanimalium.anim.mask.BoneMask;
import net.lannefen.liberanimalium.anim.rig.Footing;
import net.lannefen.liberanimalium.anim.v2.LayerSpec;
import net.lannefen.liberanimalium.body.BabyArt;
import net.lannefen.liberanimalium.body.SpeciesAssets;
import net.lannefen.liberanimalium.body.anim.binding.AnimationBindingLoader;
import net.lannefen.liberanimalium.body.anim.binding.AnimationBindingTable;
import net.lannefen.liberanimalium.body.anim.data.BoneAccessCache;
import net.lannefen.liberanimalium.body.anim.data.GaitPhase;
import net.lannefen.liberanimalium.body.state.FlightAnimationState;
import net.lannefen.liberanimalium.render.FaunaProceduralAnimator;
import net.lannefen.liberanimalium.render.PoseInterpolator;
import net.lannefen.liberanimalium.sound.FaunaSoundHelper;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

/**
 * Base animator for all fauna. Registers one controller per binding layer,
 * advances the gait phase, and applies procedural animation each frame via
 * {@link FaunaProceduralAnimator}.
 */
public class FaunaAnimator<T extends FaunaBase> extends AzEntityAnimator<T> {
    private final String species;
    private final String bindingKey;

    /** Bone reset time passed to the animator config. */
    public static final double BONE_RESET_TICKS = 10.0;

    /** An animator whose binding key is the species name. */
    public FaunaAnimator(String species) {
        // The binding key defaults to the species name.
        this(species, species);
    }

    public FaunaAnimator(String species, String bindingKey) {
        // A bone left undriven resets to its rest pose over BONE_RESET_TICKS.
        super(AzAnimatorConfig.builder()
                .withBoneResetTime(BONE_RESET_TICKS)
                .build());
        this.species = species;
        this.bindingKey = bindingKey;
    }

    /** The {@code animation_bindings} key this animator's layers are read from. */
    public String bindingKey() { return bindingKey; }

    @Override
    protected void applyMolangQueries(T body, double animTime, float partialTicks) {
        super.applyMolangQueries(body, animTime, partialTicks);
        BoneAccessCache cache = body.getBoneAccessCache();
        Footing foot = body.footing();
        // Horizontal distance the footing moved since its last ground sample.
        double walked = Math.hypot(foot.x() - foot.groundOld().x, foot.z() - foot.groundOld().z);
        // A climbing body drives its gait from the footing distance instead of
        // its velocity and horizontal speed.
        boolean climbs = body.isClimbing();
        // The footing distance is passed as the third argument whether or not the body climbs.
        // Only the first two arguments switch between climbing and velocity.
        GaitPhase.advance(cache, body.tickCount,
                GaitPhase.distance(
                        climbs ? walked : body.getDeltaMovement().horizontalDistance(),
                        climbs ? (float) walked : body.getHorizontalSpeed(),
                        walked));
    }

    /**
     * Hand the body's binding resolver its frame weights before sampling:
     * a full tick when the pose is already blended, the partial tick
     * otherwise.
     */
    @Override
    protected void preAnimationSetup(T body, double animTime, float partialTicks) {
        super.preAnimationSetup(body, animTime, partialTicks);
        // With no state context, no frame weights are handed over, but the rest of the setup still
        // runs.
        if (body.getStateContext() != null) {
            body.getStateContext().getBindingResolver().frameWeights(
                    body, PoseInterpolator.blended(body) ? 1.0f : partialTicks);
        }
    }

    /**
     * Sound keyframes in the clips play their {@link SoundKeyframeData#getSound()}
     * id as a local voice; empty ids are ignored.
     */
    @SuppressWarnings("removal")
    private AzKeyframeCallbacks<T> voiceKeyframes() {
        return AzKeyframeCallbacks.<T>builder()
                .setSoundKeyframeHandler(event -> {
                    String voice = event.getKeyframeData().getSound();
                    // Both a null sound id and an empty one are skipped, so a keyframe with no
                    // sound plays nothing.
                    if (voice != null && !voice.isEmpty()) {
                        FaunaSoundHelper.playLocal(event.getAnimatable(), voice);
                    }
                }).build();
    }

    /**
     * Register one controller per v2 layer of the binding table, named after
     * the layer.
     */
    @SuppressWarnings("removal")
    @Override
    public void registerControllers(AzAnimationControllerContainer<T> controllers) {
        // The table is read once, at registration. claimMasks later finds each controller again by
        // the same layer name.
        AnimationBindingTable table = AnimationBindingLoader.get(bindingKey);
        for (LayerSpec layer : table.v2.layers()) {
            // Transition length and easing come from the layer; without an
            // easing the controller keeps its default.
            var builder = AzAnimationController.builder(this, layer.name())
                    .setKeyframeCallbacks(voiceKeyframes())
                    .setTransitionLength(layer.transition());
            AzEasingType easing = easingOf(layer);
            if (easing != null) builder.setEasingType(easing);
            controllers.add(builder.build());
        }
    }

    /**
     * The AzureLib easing a layer names, or null when it names none. An
     * easing AzureLib does not register is logged and also yields null.
     */
    public static AzEasingType easingOf(LayerSpec layer) {
        // A null key means the layer names no easing, so no warning is logged.
        String key = LayerSpec.easingKey(layer.easing());
        if (key == null) return null;
        // Skip while AzEasingTypes' constants are not yet initialized.
        if (AzEasingTypes.LINEAR == null) return null;
        // An unregistered name warns on every call for that layer and returns null, so the
        // controller keeps its default easing.
        AzEasingType easing = AzEasingTypeRegistry.getOrNull(key);
        if (easing == null) {
            LogUtils.getLogger().warn(
                    "[FaunaAnimator] layer {} names an easing AzureLib does not register: {}",
                    layer.name(), layer.easing());
        }
        return easing;
    }

    private boolean masksClaimed;

    /**
     * Give each layer its blend mode and the bones its {@code bone_mask}
     * claims: {@code ONLY} the matched bones for allow lists, {@code EXCEPT}
     * the excluded bones otherwise. Done once, on the first frame, since the
     * bone set is known only once the model is baked.
     */
    private void claimMasks(T body) {
        if (masksClaimed) return;
        // Set before any early return, so an empty table or a missing controller is not retried on
        // later frames.
        masksClaimed = true;
        AnimationBindingTable table = AnimationBindingLoader.get(bindingKey);
        if (table.v2.layers().isEmpty()) return;
        // Needs the baked model, which is why this runs from setCustomAnimations rather than at
        // registration.
        java.util.Set<String> bones = context().boneCache().getBakedModel().getBonesByName().keySet();
        for (LayerSpec layer : table.v2.layers()) {
            AzAnimationController<T> controller = getAnimationControllerContainer().getOrNull(layer.name());
            // A layer with no registered controller gets neither a blend mode nor a mask.
            if (controller == null) continue;
            if (layer.mode() == LayerSpec.Mode.ADDITIVE) {
                controller.setBlendMode(AzBlendMode.ADDITIVE);
            }
            // Layers whose mask filters nothing keep every bone.
            BoneMask mask = table.maskFor(layer.name());
            if (!mask.filters()) continue;
            List<String> named = new java.util.ArrayList<>();
            // Non-empty patterns make an allow list. Otherwise the mask only excludes bones.
            boolean allowList = !mask.patterns().isEmpty();
            for (String bone : bones) {
                // The equality collects the bones the mask allows for an allow list, and the bones
                // it rejects otherwise. With bones head and tail, an allow list passing head gives
                // only(head). An exclusion rejecting tail gives except(tail).
                if (mask.allows(bone) == allowList) named.add(bone);
            }
            controller.setBoneMask(allowList
                    ? AzBoneMask.only(named)
                    : AzBoneMask.except(named));
        }
    }

    @Override
    public void setCustomAnimations(T body, float partialTicks) {
        super.setCustomAnimations(body, partialTicks);
        // Runs on each frame, but claimMasks does its work only once.
        claimMasks(body);
        // Procedural animation on top of the clips.
        FlightAnimationState animState = FlightAnimationState.compute(body);
        // Runs after the clips are sampled, so its changes land on the clip pose.
        FaunaProceduralAnimator.apply(body, partialTicks, animState);
    }

    /** The clip file, named by {@link BabyArt#clipKey}. */
    @Override
    public @NotNull ResourceLocation getAnimationLocation(T body) {
        String clips = BabyArt.clipKey(body);
        // A clip key of "x" resolves "animations/x.animation.json" through SpeciesAssets.locate.
        return SpeciesAssets.locate("animations/" + clips + ".animation.json");
    }
}

// Stand-in for AzureLib's mod.azure.azurelib.common.animation.AzAnimator: only what this project calls.
package mod.azure.azurelib.common.animation;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import mod.azure.azurelib.common.animation.cache.AzBakedAnimationCache;
import mod.azure.azurelib.common.animation.controller.AzAnimationController;
import mod.azure.azurelib.common.animation.controller.AzAnimationControllerContainer;
import mod.azure.azurelib.common.animation.primitive.AzBakedAnimation;
import mod.azure.azurelib.common.model.AzBakedModel;
import mod.azure.azurelib.common.model.AzBone;
import mod.azure.azurelib.common.model.AzBoneSnapshot;
import mod.azure.azurelib.core.molang.MolangParser;

import net.minecraft.resources.ResourceLocation;

/**
 * Owns the animation controllers of one animatable and, once per frame ({@link #animate}), advances
 * them and poses the bones of the context's baked model.
 *
 * @param <K> the animatable's key type
 * @param <T> the animatable
 */
public abstract class AzAnimator<K, T> {
    private final AzAnimatorConfig config;
    private final AzAnimationContext<T> context;
    private final AzAnimationControllerContainer<T> controllerContainer = new AzAnimationControllerContainer<>();
    private boolean controllersRegistered;
    private double lastAnimTime = Double.NaN;

    protected AzAnimator() {
        this(AzAnimatorConfig.defaultConfig());
    }

    protected AzAnimator(AzAnimatorConfig config) {
        this.config = config;
        this.context = new AzAnimationContext<>(config);
    }

    public abstract void registerControllers(AzAnimationControllerContainer<T> animationControllerContainer);

    public abstract ResourceLocation getAnimationLocation(T animatable);

    public AzAnimatorConfig config() {
        return config;
    }

    public AzAnimationContext<T> context() {
        return context;
    }

    /** The controllers, registered through {@link #registerControllers} on first use. */
    public AzAnimationControllerContainer<T> getAnimationControllerContainer() {
        if (!controllersRegistered) {
            controllersRegistered = true;
            registerControllers(controllerContainer);
        }
        return controllerContainer;
    }

    /** The named animation from this animatable's animation file, or null. */
    public AzBakedAnimation getAnimation(T animatable, String name) {
        if (name == null) return null;
        Map<String, AzBakedAnimation> file = AzBakedAnimationCache.getInstance().getNullable(getAnimationLocation(animatable));
        return file == null ? null : file.get(name);
    }

    /** The animation time of this frame, in ticks. */
    protected double animationTime(T animatable, float partialTick) {
        return System.nanoTime() / 50_000_000.0;
    }

    /** Advances every controller to this frame and poses the model's bones. */
    public void animate(T animatable, float partialTick) {
        context.setAnimatable(animatable);
        AzAnimationControllerContainer<T> controllers = getAnimationControllerContainer();
        double animTime = animationTime(animatable, partialTick);
        context.timer().tick(animTime, partialTick);
        double delta = Double.isNaN(lastAnimTime) ? 0 : Math.max(0, animTime - lastAnimTime);
        lastAnimTime = animTime;

        preAnimationSetup(animatable, animTime, partialTick);
        applyMolangQueries(animatable, animTime, partialTick);

        AzBakedModel model = context.boneCache().getBakedModel();
        Set<AzBone> driven = Collections.newSetFromMap(new IdentityHashMap<>());
        for (AzAnimationController<T> controller : controllers.getAll()) {
            controller.update(model, driven);
        }
        if (model != null) {
            // Bones no controller drove ease back to their rest pose over the reset time.
            double reset = config.boneResetTime();
            float share = (float) (reset <= 0 ? 1 : Math.min(1, delta / reset));
            for (AzBone bone : model.getBonesByName().values()) {
                if (!driven.contains(bone)) {
                    relax(bone, share);
                }
            }
        }
        setCustomAnimations(animatable, partialTick);
    }

    private static void relax(AzBone bone, float share) {
        if (share <= 0) return;
        AzBoneSnapshot rest = bone.getInitialAzSnapshot();
        if (bone.getRotX() != rest.getRotX()) bone.setRotX(toward(bone.getRotX(), rest.getRotX(), share));
        if (bone.getRotY() != rest.getRotY()) bone.setRotY(toward(bone.getRotY(), rest.getRotY(), share));
        if (bone.getRotZ() != rest.getRotZ()) bone.setRotZ(toward(bone.getRotZ(), rest.getRotZ(), share));
        if (bone.getPosX() != rest.getOffsetX()) bone.setPosX(toward(bone.getPosX(), rest.getOffsetX(), share));
        if (bone.getPosY() != rest.getOffsetY()) bone.setPosY(toward(bone.getPosY(), rest.getOffsetY(), share));
        if (bone.getPosZ() != rest.getOffsetZ()) bone.setPosZ(toward(bone.getPosZ(), rest.getOffsetZ(), share));
        if (bone.getScaleX() != rest.getScaleX()) bone.setScaleX(toward(bone.getScaleX(), rest.getScaleX(), share));
        if (bone.getScaleY() != rest.getScaleY()) bone.setScaleY(toward(bone.getScaleY(), rest.getScaleY(), share));
        if (bone.getScaleZ() != rest.getScaleZ()) bone.setScaleZ(toward(bone.getScaleZ(), rest.getScaleZ(), share));
    }

    private static float toward(float from, float to, float share) {
        return from + (to - from) * share;
    }

    /** Runs before the controllers advance. */
    protected void preAnimationSetup(T animatable, double animTime, float partialTicks) {
    }

    /** Publishes the frame's query values to Molang. */
    protected void applyMolangQueries(T animatable, double animTime, float partialTicks) {
        MolangParser.INSTANCE.setValue("query.anim_time", () -> animTime / 20.0);
    }

    /** Runs after the controllers have posed the bones. */
    public void setCustomAnimations(T animatable, float partialTicks) {
    }
}

package net.lannefen.liberanimalium.chassis;

import net.lannefen.liberanimalium.anim.clip.ClipAnimator;
import net.lannefen.liberanimalium.anim.clip.ClipPlayer;
import net.lannefen.liberanimalium.anim.core.clip.Clip;
import net.lannefen.liberanimalium.anim.core.clip.ClipReader;
import net.lannefen.liberanimalium.anim.core.clip.Easing;
import net.lannefen.liberanimalium.anim.rig.Footing;
import net.lannefen.liberanimalium.anim.v2.LayerSpec;
import net.lannefen.liberanimalium.body.anim.DriveStage;
import net.lannefen.liberanimalium.body.anim.binding.AnimationBindingLoader;
import net.lannefen.liberanimalium.body.anim.binding.AnimationBindingTable;
import net.lannefen.liberanimalium.body.anim.data.BoneAccessCache;
import net.lannefen.liberanimalium.body.anim.data.GaitPhase;
import net.lannefen.liberanimalium.platform.Logs;
import net.lannefen.liberanimalium.render.CompiledBodies;
import net.lannefen.liberanimalium.render.FaunaProceduralAnimator;
import net.lannefen.liberanimalium.render.PoseInterpolator;
import net.lannefen.liberanimalium.sound.FaunaSoundHelper;

/**
 * Animation driver for a {@link FaunaBase} entity.
 * <p>
 * Drives the clip layers, mask setup and per-frame ticking, then applies the non-clip
 * procedural motion. Each frame walks these phases in order:
 * <ol>
 *   <li>{@code applyQueries} — queries game state and advances the gait facts on the bone cache;</li>
 *   <li>{@code masksClaimed} latches once bone names are known — the mask compile itself lives in
 *       {@link net.lannefen.liberanimalium.anim.clip.ClipPlayer#claim}, not here;</li>
 *   <li>the player {@code update(memory, time, voice)} applies the v2 clip layers.</li>
 * </ol>
 *
 * @param <T> the body's concrete entity type
 */
public class FaunaAnimator<T extends FaunaBase> extends ClipAnimator<T> {

    private final String species;
    /**
     * The key this body's animation binding table is loaded under. The one-argument
     * constructor uses the species itself.
     */
    private final String bindingKey;
    private final int generation;

    /**
     * The base animator's bone reset span, passed to it by every constructor.
     */
    public static final double BONE_RESET_TICKS = 10.0;

    /**
     * Latched once the layer masks are claimed: they cannot be built until the model has bones
     * to resolve them against.
     */
    private boolean masksClaimed;

    /**
     * The {@code ClipPlayer} behind this body's animator, or {@code null} when the body has no
     * animator.
     */
    public static ClipPlayer playerOf(FaunaBase body) {
        // A body without an animator yields null rather than failing.
        FaunaAnimator<?> animator = body.getAnimatorOrNull();
        return animator != null ? animator.player() : null;
    }


    public FaunaAnimator(String species) {
        // The species doubles as the binding key, and the generation is 0.
        this(species, species, 0);
    }

    public FaunaAnimator(String species, String bindingKey, int generation) {
        super(BONE_RESET_TICKS);
        this.species = species;
        this.bindingKey = bindingKey;
        this.generation = generation;
    }

    /**
     * @return the key this body's animation binding table is loaded under
     */

    public String bindingKey() {
        return bindingKey;
    }

    /**
     * @return the body generation
     */
    public int generation() {
        return generation;
    }

    /**
     * Phase 1 (see class doc): query game state and advance the gait facts.
     */
    @Override
    protected void applyQueries(T body, double animTime, float partialTicks) {
        super.applyQueries(body, animTime, partialTicks);

        // Gait facts: the horizontal distance the footing moved since its last
        // ground position. While climbing, that distance also stands in for the
        // movement distance and speed.
        BoneAccessCache cache = body.getBoneAccessCache();
        Footing foot = body.footing();
        // The horizontal distance between the footing and its last ground position. For example,
        // dx 3 and dz 4 give 5.
        double walked = Math.hypot(foot.x() - foot.groundOld().x,
                foot.z() - foot.groundOld().z);
        boolean climbs = body.isClimbing();
        // The third argument is always walked. Climbing swaps it in for the movement distance and
        // the speed as well.
        GaitPhase.advance(cache, body.tickCount,
                GaitPhase.distance(climbs ? walked : body.getDeltaMovement().horizontalDistance(),
                        climbs ? (float) walked : body.getHorizontalSpeed(), walked));
    }

    /** {@inheritDoc} */
    @Override
    protected void preAnimationSetup(T body, double animTime, float partialTicks) {
        // Runs first so the gait facts are current before the weights, the mask claim and the bone
        // posing read them.
        applyQueries(body, animTime, partialTicks);

        // Without a state context, the frame weights are skipped for this frame.
        if (body.getStateContext() != null) {
            body.getStateContext().getBindingResolver()
                    .frameWeights(body, PoseInterpolator.blended(body) ? 1f : partialTicks);
        }

        // A no-op until the skeleton exists. It must precede the player update so the layers have
        // masks to apply.
        claimMasks(body);

        // bone-posing phase: the clip layers are applied by the player below.
        DriveStage.apply(body, this, skeleton(), memory(), partialTicks);

        // With no memory, no clip layers are applied and no cue sounds play this frame.
        if (memory() != null) {
            player().update(memory(), animTime, voice -> voice(body, voice));
        }
    }

    /**
     * A clip cue's sound, played locally for this body through
     * {@code FaunaSoundHelper.playLocal}. Null or empty cues are ignored.
     */
    @Override
    protected void voice(T body, String voice) {
        if (voice == null || voice.isEmpty()) return;
        FaunaSoundHelper.playLocal(body, voice);
    }

    /**
     * Registers each layer declared in {@link AnimationBindingTable#v2} on this body's player,
     * with its transition and easing.
     */
    public void registerLayers() {
        AnimationBindingTable table = AnimationBindingLoader.get(bindingKey);
        for (LayerSpec layer : table.v2.layers()) {
            player().add(layer.name(),
                    layer.transition(),
                    easingOf(layer));
        }
    }

    /**
     * The blend easing a layer declares, resolved to its curve — or {@code null} where it declares
     * none. An easing name with no curve behind it is logged and also yields {@code null}.
     */
    public static Easing easingOf(LayerSpec layer) {
        String key = LayerSpec.easingKey(layer.easing());
        // A null key means the layer declares no easing. Null is returned without a warning.
        if (key == null) return null;
        Easing easing = Easing.named(key);
        // An unknown name is only logged. The layer is still registered, with a null easing.
        if (easing == null) {
            Logs.get().warn("[FaunaAnimator] layer {} names an easing there is no curve for: {}",
                    layer.name(), layer.easing());
        }
        return easing;
    }

    /**
     * Claims the binding's layer masks on the player, once, the first time the skeleton is
     * available.
     */
    private void claimMasks(T body) {
        // The latch is set before the layer check, so the binding table is read at most once per
        // animator, even when it has no layers.
        if (masksClaimed || skeleton() == null) return;
        masksClaimed = true;
        AnimationBindingTable table = AnimationBindingLoader.get(bindingKey);
        if (table.v2.layers().isEmpty()) return;
        // Masks resolve against the bone names the skeleton has at this first call. Bones added
        // later are not seen.
        player().claim(table.v2.layers(), table::maskFor, skeleton().getBonesByName().keySet());
    }

    /**
     * Applies this species' non-clip procedural motion.
     *
     * @param body         the entity whose bones are being posed
     * @param partialTicks the frame's partial tick
     */
    @Override
    protected void setCustomAnimations(T body, float partialTicks) {
        FaunaProceduralAnimator.apply(body, partialTicks);
    }

    /**
     * The {@link Clip} a name resolves to for {@code body}, or {@code null} when the body has no
     * compiled clips or the clip file doesn't carry that name.
     */
    public Clip clipFor(FaunaBase body, String name) {
        ClipReader.ClipFile file = clipsOf(body);
        return file == null ? null : file.clip(name);
    }

    /**
     * Resolve this body's compiled clip file via the {@link CompiledBodies} registry, or {@code
     * null} when the body has none compiled.
     */
    @Override
    protected ClipReader.ClipFile clips(T body) {
        return clipsOf(body);
    }

    private static ClipReader.ClipFile clipsOf(FaunaBase body) {
        // Looked up by entity id and species id. Null when nothing is compiled for the body.
        var compiled = CompiledBodies.of(body.getId(), body.speciesId());
        return compiled == null ? null : compiled.compiled().clips();
    }
}

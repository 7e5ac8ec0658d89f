/*
 * Runs the procedural rig passes over a fauna body's baked model, keeping one RigRunner per entity
 * for the full or body-relative pass group and another for the world-anchored group. Callers put
 * the current model and render transform in thread locals before the apply calls and clear them
 * afterwards, and modelToWorld combines that transform for the runners. A per-entity key of tick
 * count and partial tick tells the runner whether a call is the first for that frame. After the
 * passes run, the bone palette is refreshed unless the body's rig lists the hitbox pass, and
 * forget and forgetAll drop per-entity state across the maps and passes.
 */
package net.lannefen.liberanimalium.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import mod.azure.azurelib.common.model.AzBakedModel;
import mod.azure.azurelib.common.model.AzBone;
import mod.azure.azurelib.common.model.AzBoneSnapshot;

import net.lannefen.liberanimalium.anim.rig.BoneAxis;
import net.lannefen.liberanimalium.anim.rig.RigFrame;
import net.lannefen.liberanimalium.anim.rig.RigPass;
import net.lannefen.liberanimalium.anim.rig.RigRunner;
import net.lannefen.liberanimalium.anim.rig.RiggedBody;
import net.lannefen.liberanimalium.anim.v2.LayerSpec;
import net.lannefen.liberanimalium.body.anim.binding.AnimationBindingLoader;
import net.lannefen.liberanimalium.body.anim.binding.AnimationBindingResolver;
import net.lannefen.liberanimalium.body.anim.binding.AnimationBindingTable;
import net.lannefen.liberanimalium.body.state.FlightAnimationState;
import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.util.PerfClock;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;

import org.joml.Matrix4f;
import org.slf4j.Logger;

public class FaunaProceduralAnimator {

    /**
     * Read only by the three-argument apply; being per thread, a model set on one thread is never
     * seen by a render on another.
     */
    private static final ThreadLocal<AzBakedModel> CURRENT_MODEL = new ThreadLocal<>();

    public static void setCurrentModel(AzBakedModel model) {
        CURRENT_MODEL.set(model);
    }

    public static void clearCurrentModel() {
        CURRENT_MODEL.remove();
    }

    // ═══════════════════════════════════════════════════════════════════════
    // Transform thread local
    // ═══════════════════════════════════════════════════════════════════════

    private static final ThreadLocal<PoseStack> RENDER_STACK = new ThreadLocal<>();

    private static final ThreadLocal<Matrix4f> ENTITY_TRANSLATIONS = new ThreadLocal<>();

    /**
     * The matrix is copied but the stack is not, so modelToWorld reads whatever pose sits on top
     * of the stack at the moment it is called.
     */
    public static void setRenderTransform(PoseStack stack, Matrix4f entityRenderTranslations) {
        RENDER_STACK.set(stack);
        ENTITY_TRANSLATIONS.set(new Matrix4f(entityRenderTranslations));
    }

    public static void clearRenderTransform() {
        RENDER_STACK.remove();
        ENTITY_TRANSLATIONS.remove();
    }

    /** The model to world transform of the render in progress, or identity when no render transform is set. */
    static Matrix4f modelToWorld() {
        PoseStack stack = RENDER_STACK.get();
        Matrix4f entity = ENTITY_TRANSLATIONS.get();
        if (stack == null || entity == null) {
            return new Matrix4f();
        }
        // Computes inverse(entity translations) times the stack's top pose, which strips the
        // entity render translations back out of the current pose; each call returns a new matrix
        // that callers may mutate freely.
        return new Matrix4f(entity).invert().mul(stack.last().pose());
    }

    // ═══════════════════════════════════════════════════════════════════════
    // once per render-frame guard
    // ═══════════════════════════════════════════════════════════════════════

    /** Per entity: the last (tick, partial tick) key the rig ran for, and the frame id it ran in. */
    private static final Map<Integer, long[]> LAST_RENDER_FRAME = new ConcurrentHashMap<>();

    /** Diagnosis, deduped: a replay that lands in a LATER frame than its first run. */
    private static boolean REPLAY_LOGGED;

    /**
     * Returns false for a replay of a (tick, partial tick) pair already run for this entity, and
     * true otherwise, recording the new pair.
     */
    private static boolean isFirstRenderThisFrame(Entity body, float partialTick) {
        // Tick count goes in the high 32 bits and the raw float bits of partialTick in the low 32,
        // masked so negative bit patterns do not sign-extend over the tick; tick 5 with partial
        // 0.5f (bits 0x3F000000) gives 0x000000053F000000.
        long key = (((long) body.tickCount) << 32) | (Float.floatToRawIntBits(partialTick) & 0xFFFFFFFFL);
        // A new slot is seeded with ~key, which can never equal key, so the first call for an
        // entity always counts as a first run.
        long[] slot = LAST_RENDER_FRAME.computeIfAbsent(
                body.getId(),
                k -> new long[] {~key, Integer.MIN_VALUE});
        if (slot[0] == key) {
            int frame = PerfClock.frameId();
            // The flag is static and never reset, so this debug line is written at most once per
            // process, and only when the replay's PerfClock frame differs from the recorded one.
            if (!REPLAY_LOGGED && slot[1] != frame) {
                REPLAY_LOGGED = true;
                LogUtils.getLogger()
                        .debug(
                                "[PerfClock] rig replayed in a LATER frame: {} tick={} partial={} lastFrame={} thisFrame={}",
                                body.getName().getString(),
                                body.tickCount,
                                partialTick,
                                slot[1],
                                frame);
            }
            return false;
        }
        slot[0] = key;
        slot[1] = PerfClock.frameId();
        return true;
    }

    /**
     * Clears every map and pass that holds state under this entity id, so a reused id starts
     * fresh.
     */
    public static void forget(int entityId) {
        LAST_RENDER_FRAME.remove(entityId);
        RUNNERS.remove(entityId);
        WORLD_RUNNERS.remove(entityId);
        ChainPass.forget(entityId);
        SwimPass.forget(entityId);
        EyesPass.forget(entityId);
        BodyWatch.forget(entityId);
    }

    public static void forgetAll() {
        // Collects the union of ids first because forget removes entries from these same maps
        // while the ids are walked.
        Set<Integer> ids = new java.util.HashSet<>(LAST_RENDER_FRAME.keySet());
        ids.addAll(RUNNERS.keySet());
        ids.addAll(WORLD_RUNNERS.keySet());
        // Some passes keep their state by id only, so each id held here is forgotten in full.
        ids.forEach(FaunaProceduralAnimator::forget);
        LAST_RENDER_FRAME.clear();
        RUNNERS.clear();
        WORLD_RUNNERS.clear();
        // ChainPass gets a full reset on top of the per-id forgets above.
        ChainPass.forgetAll();
    }

    /** Runs the rig against the model set by {@link #setCurrentModel}; does nothing when none is set. */
    public static void apply(FaunaBase body, float partialTick, FlightAnimationState animState) {
        AzBakedModel model = CURRENT_MODEL.get();
        if (model != null) {
            apply(body, model, partialTick, animState);
        }
    }

    /**
     * Runs the body-relative passes on the TICK path, every pass otherwise, and refreshes the bone palette when all
     * passes ran.
     */
    public static void apply(FaunaBase body, AzBakedModel model, float partialTick, FlightAnimationState animState) {
        // Bodies without a level are skipped before any state is touched or recorded.
        if (body.level() == null) {
            return;
        }
        boolean paused = Minecraft.getInstance().isPaused();
        // While paused the short-circuit skips isFirstRenderThisFrame entirely, so no key is
        // recorded and the runner is told this is not a first frame.
        boolean firstFrame = !paused && isFirstRenderThisFrame(body, partialTick);
        // Passes read this through currentAnimState; the finally block removes it even when a pass
        // throws.
        CURRENT_ANIM_STATE.set(animState);
        try {
            RigRunner runner = RUNNERS.computeIfAbsent(body.getId(), id -> new RigRunner());
            // The request is cleared before tracing, so one call to who traces exactly one frame
            // of one entity.
            if (firstFrame && WHO_ENTITY_ID == body.getId()) {
                WHO_ENTITY_ID = Integer.MIN_VALUE;
                armWho(body, model, partialTick, runner);
            }
            // On the TICK path only the body-relative group runs here; the world-anchored group
            // runs separately through applyWorldAnchored.
            Map<String, RigPass> group = PoseInterpolator.path() == PoseInterpolator.Path.TICK ? BODY_RELATIVE : PASSES;
            runner.run(body, model, partialTick, firstFrame, group, modelToWorld(), body.getPosition(partialTick));
            // The palette is refreshed here only after the full pass set ran; on the TICK path
            // applyWorldAnchored does that refresh instead.
            if (group == PASSES) {
                // When paused the palette is always refreshed, even for bodies that run the hitbox
                // pass.
                if (paused) {
                    BonePalettes.update(body.getId(), model, modelToWorld());
                } else {
                    posePaletteWithoutHitbox(body, model);
                }
            }
        } finally {
            CURRENT_ANIM_STATE.remove();
        }
    }

    // ─── the world anchored rig ───────────────────────────────────────────────────

    /** The passes that run in the world-anchored group. */
    private static final Set<String> WORLD_ANCHORED_PASSES =
            Set.of("body", "chain", "wings", "limbs", "hitbox");

    public static void applyWorldAnchored(FaunaBase body, AzBakedModel model, float partialTick) {
        if (body.level() == null) {
            return;
        }
        boolean paused = Minecraft.getInstance().isPaused();
        // Unlike apply, the flight state is computed from the body here instead of being passed in
        // by the caller.
        CURRENT_ANIM_STATE.set(FlightAnimationState.compute(body));
        try {
            RigRunner runner = FaunaProceduralAnimator.WORLD_RUNNERS.computeIfAbsent(
                    body.getId(), id -> new RigRunner());
            // First-frame is just "not paused" here, with no per-frame dedupe, and this uses the
            // separate WORLD_RUNNERS runner.
            runner.run(
                    body,
                    model,
                    partialTick,
                    !paused,
                    FaunaProceduralAnimator.WORLD_PASSES,
                    FaunaProceduralAnimator.modelToWorld(),
                    body.getPosition(partialTick));
            if (paused) {
                BonePalettes.update(body.getId(), model, FaunaProceduralAnimator.modelToWorld());
            } else {
                posePaletteWithoutHitbox(body, model);
            }
        } finally {
            CURRENT_ANIM_STATE.remove();
        }
    }

    /** Resets every bone to its rest pose, then runs all passes against the given transform. */
    public static void poseRigOnly(
            RiggedBody body, AzBakedModel model, float partialTick, Matrix4f modelToWorld) {
        var body_entity = body.animEntity();
        if (body_entity == null || body_entity.level() == null) {
            return;
        }
        // Each bone is put back to its initial snapshot, rest offsets into positions, so the
        // passes start from rest rather than from a clip pose or the previous frame's result.
        for (var bone : model.getBonesByName().values()) {
            var rest = bone.getInitialAzSnapshot();
            bone.setRotX(rest.getRotX());
            bone.setRotY(rest.getRotY());
            bone.setRotZ(rest.getRotZ());
            bone.setPosX(rest.getOffsetX());
            bone.setPosY(rest.getOffsetY());
            bone.setPosZ(rest.getOffsetZ());
        }

        // Shares LAST_RENDER_FRAME and RUNNERS with apply, so when both run for the same entity
        // and key only the first call is treated as the first frame; no palette refresh happens on
        // this path.
        boolean first = !Minecraft.getInstance().isPaused()
                && FaunaProceduralAnimator.isFirstRenderThisFrame(body_entity, partialTick);
        RigRunner runner = FaunaProceduralAnimator.RUNNERS.computeIfAbsent(
                body_entity.getId(), id -> new RigRunner());
        runner.run(
                body,
                model,
                partialTick,
                first,
                FaunaProceduralAnimator.PASSES,
                modelToWorld,
                body_entity.getPosition(partialTick));
    }

    /** Refreshes the palette unless the body runs the {@code hitbox} pass. */
    private static void posePaletteWithoutHitbox(FaunaBase body, AzBakedModel model) {
        // Bodies whose rig lists the hitbox pass skip the refresh here.
        if (!body.animRig().passes().contains("hitbox")) {
            BonePalettes.update(body.getId(), model, FaunaProceduralAnimator.modelToWorld());
        }
    }

    // ═══════════════════════════════════════════════════════════════════════
    // rig trace
    // ═══════════════════════════════════════════════════════════════════════

    private static final Logger LOGGER = LogUtils.getLogger();

    /** The entity to trace on its next first frame; {@code Integer.MIN_VALUE} when none. */
    private static volatile int WHO_ENTITY_ID = Integer.MIN_VALUE;

    /**
     * The trace arms on this entity's next non-paused, first-frame apply call.
     */
    public static void who(int entityId) {
        WHO_ENTITY_ID = entityId;
    }

    /**
     * Logs the playing clips, the bones the clips moved off their rest pose, and the rig's writes of the next frame
     * for both runners.
     */
    private static void armWho(FaunaBase body, AzBakedModel model, float partialTick, RigRunner runner) {
        // Lines are gathered now but logged from the runner's trace callback, so the pre-rig clip
        // pose and the rig's writes land together in the log.
        List<String> lines = new ArrayList<>();
        AnimationBindingResolver resolver = body.getStateContext().getBindingResolver();
        StringBuilder playing = new StringBuilder();
        AnimationBindingTable table = AnimationBindingLoader.get(body.animBindingKey());
        for (LayerSpec layer : table.v2.layers()) {
            // "?" marks a layer whose clip cannot be read because the body has no binding
            // resolver.
            String clip = resolver == null ? "?" : resolver.getActiveClip(layer.name());
            playing.append(' ').append(layer.name()).append('=').append(clip);
        }
        lines.add(String.format(Locale.ROOT,
                "[RigWho] %s t=%d pt=%.2f transport=%s onGround=%s y=%.3f feet-over-block=%.3f drawn-y=%.3f speed=%.3f |%s",
                body.getName().getString(), body.tickCount, partialTick,
                body.getTransportMode(), body.onGround(), body.getY(),
                body.getY() - Math.floor(body.getY()), body.getPosition(partialTick).y,
                body.getDeltaMovement().horizontalDistance(), playing));
        lines.add("[RigWho] the clips' pose (bones off their rest, model units / degrees), before the rig:");
        for (AzBone bone : model.getBonesByName().values()) {
            AzBoneSnapshot rest = bone.getInitialAzSnapshot();
            float dx = bone.getPosX() - rest.getOffsetX();
            float dy = bone.getPosY() - rest.getOffsetY();
            float dz = bone.getPosZ() - rest.getOffsetZ();
            float rx = (float) Math.toDegrees(bone.getRotX() - rest.getRotX());
            float ry = (float) Math.toDegrees(bone.getRotY() - rest.getRotY());
            float rz = (float) Math.toDegrees(bone.getRotZ() - rest.getRotZ());
            // A bone is listed only when its summed absolute position change exceeds 0.001 model
            // units or its summed rotation change exceeds 0.05 degrees; bones under both
            // thresholds are skipped.
            boolean moved = Math.abs(dx) + Math.abs(dy) + Math.abs(dz) > 0.001;
            boolean turned = Math.abs(rx) + Math.abs(ry) + Math.abs(rz) > 0.05;
            if (!moved && !turned) {
                continue;
            }
            lines.add(String.format(Locale.ROOT, "[RigWho]   %-28s %s%s", bone.getName(),
                    moved
                            ? String.format(Locale.ROOT, "pos %+.3f %+.3f %+.3f  ", dx, dy, dz)
                            : "",
                    turned
                            ? String.format(Locale.ROOT, "rot %+.1f %+.1f %+.1f", rx, ry, rz)
                            : ""));
        }
        runner.traceNextFrame(trace -> {
            lines.add("[RigWho] the rig's writes, in pass order (pass  bone.axis  found -> left; radians / model units):");
            if (trace.isEmpty()) {
                lines.add("[RigWho]   (none)");
            }
            for (String line : trace) {
                lines.add("[RigWho]   " + line);
            }
            for (String line : lines) {
                LOGGER.debug(line);
            }
        });
        // The world runner is created here when missing, so its trace is armed even before
        // applyWorldAnchored first runs for this entity.
        WORLD_RUNNERS.computeIfAbsent(body.getId(), id -> new RigRunner()).traceNextFrame(trace -> {
            LOGGER.debug("[RigWho] the world-anchored passes' writes:");
            for (String line : trace) {
                LOGGER.debug("[RigWho]   " + line);
            }
        });
    }

    // ═══════════════════════════════════════════════════════════════════════
    // pass registry
    // ═══════════════════════════════════════════════════════════════════════

    private static final Map<String, RigPass> PASSES = new ConcurrentHashMap<>(Map.ofEntries(
            Map.entry("size", new SizePass()),
            Map.entry("attitude", new AttitudePass()),
            Map.entry("extract", new ExtractPass()),
            Map.entry("body_bank", new BodyBankPass()),
            Map.entry("swim", new SwimPass()),
            Map.entry("cascade", new CascadePass()),
            Map.entry("head_track", new HeadTrackPass()),
            Map.entry("eyes", new EyesPass()),
            Map.entry("body", new BodyPass()),
            Map.entry("wings", new WingsPass()),
            Map.entry("limbs", new LimbsPass()),
            Map.entry("chain", new ChainPass()),
            Map.entry("hitbox", new HitboxPass())));
    /**
     * Filled in the static block below; both group maps share pass instances with PASSES instead
     * of holding copies.
     */
    private static final Map<String, RigPass> BODY_RELATIVE = new ConcurrentHashMap<>();
    private static final Map<String, RigPass> WORLD_PASSES = new ConcurrentHashMap<>();
    private static final Map<Integer, RigRunner> RUNNERS;
    private static final Map<Integer, RigRunner> WORLD_RUNNERS;
    private static final ThreadLocal<FlightAnimationState> CURRENT_ANIM_STATE;

    static {
        PASSES.forEach((name, pass) ->
                (WORLD_ANCHORED_PASSES.contains(name) ? WORLD_PASSES : BODY_RELATIVE).put(name, pass));
        // Registered through registerPass, so grip lands in PASSES and in the world-anchored group
        // after the split above.
        registerPass("grip", new GripPass(), true);
        RUNNERS = new ConcurrentHashMap<>();
        WORLD_RUNNERS = new ConcurrentHashMap<>();
        CURRENT_ANIM_STATE = new ThreadLocal<>();
    }

    /** Adds a pass to the full list and to its group; throws when the name is taken. */
    public static void registerPass(String name, RigPass pass, boolean worldAnchored) {
        // putIfAbsent makes the check and the insert a single step; on a duplicate name the group
        // maps are left untouched.
        if (PASSES.putIfAbsent(name, pass) != null) {
            throw new IllegalArgumentException("rig pass '" + name + "' is already registered");
        }
        (worldAnchored ? WORLD_PASSES : BODY_RELATIVE).put(name, pass);
    }

    /**
     * This is the live key view of PASSES, so passes registered later show up in it.
     */
    public static Set<String> passNames() {
        return PASSES.keySet();
    }

    /** The flight state of the rig run in progress, or null outside one. */
    static FlightAnimationState currentAnimState() {
        return CURRENT_ANIM_STATE.get();
    }

    /** The first bone of {@code chain}, or null when the chain is empty. */
    static String first(RigFrame frame, String chain) {
        // The chain is looked up in the frame's spec; an unknown chain yields whatever list the
        // spec returns for it.
        List<String> bones = frame.spec.chain(chain);
        return bones.isEmpty() ? null : bones.get(0);
    }

    /** Writes the bone's current rotation back as an explicit write. */
    static void capture(RigFrame frame, String bone) {
        // Bones absent from the write set are left alone, so no write is created for them.
        if (!frame.write.has(bone)) {
            return;
        }
        // Each axis is read and written back in turn, X then Y then Z, and only rotation axes are
        // touched, never positions.
        frame.write.set(bone, BoneAxis.ROT_X, frame.write.read(bone, BoneAxis.ROT_X));
        frame.write.set(bone, BoneAxis.ROT_Y, frame.write.read(bone, BoneAxis.ROT_Y));
        frame.write.set(bone, BoneAxis.ROT_Z, frame.write.read(bone, BoneAxis.ROT_Z));
    }
}

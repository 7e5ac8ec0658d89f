package net.lannefen.liberanimalium.render;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.lannefen.liberanimalium.anim.core.rig.Bone;
import net.lannefen.liberanimalium.anim.core.rig.BoneAxis;
import net.lannefen.liberanimalium.anim.core.rig.Skeleton;
import net.lannefen.liberanimalium.anim.rig.RigFrame;
import net.lannefen.liberanimalium.anim.rig.RigPass;
import net.lannefen.liberanimalium.anim.rig.RigRunner;
import net.lannefen.liberanimalium.anim.rig.RiggedBody;
import net.lannefen.liberanimalium.anim.v2.LayerSpec;
import net.lannefen.liberanimalium.body.anim.DriveStage;
import net.lannefen.liberanimalium.body.anim.binding.AnimationBindingLoader;
import net.lannefen.liberanimalium.body.anim.binding.AnimationBindingResolver;
import net.lannefen.liberanimalium.body.anim.binding.AnimationBindingTable;
import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.platform.Logs;
import net.lannefen.liberanimalium.util.PerfClock;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;

import org.joml.Matrix4f;
import org.slf4j.Logger;

/**
 * Composes the procedural rig passes over the skeleton of the current draw. Per-draw state is
 * thread-local; per-entity state is keyed by entity id and dropped through forget or forgetAll.
 */
public class FaunaProceduralAnimator {

    // ── the skeleton being transformed this draw call ────────────────────────
    /**
     * The skeleton riding along with the current draw; the procedural passes pose
     * this skeleton when {@link #apply(FaunaBase, float)} is called.
     */
    private static final ThreadLocal<Skeleton> CURRENT_MODEL = new ThreadLocal<>();

    /**
     * Stays set on this thread until clearCurrentModel; apply(FaunaBase, float) reads it.
     */
    public static void setCurrentModel(Skeleton model) { CURRENT_MODEL.set(model); }

    public static void clearCurrentModel() { CURRENT_MODEL.remove(); }

    // ── geometry pipeline state (per draw) ───
    // The pose stack of the current draw and the entity's render translation.
    // The transforms are computed on demand, not persisted.

    private static final ThreadLocal<PoseStack>   RENDER_STACK        = new ThreadLocal<>();
    private static final ThreadLocal<Matrix4f>    ENTITY_TRANSLATIONS = new ThreadLocal<>();

    public static void setRenderTransform(PoseStack stack, Matrix4f entityRenderTranslations) {
        RENDER_STACK.set(stack);
        // Stored as a copy, so later changes to the caller's matrix do not move the stored
        // translation.
        ENTITY_TRANSLATIONS.set(new Matrix4f(entityRenderTranslations));
    }

    public static void clearRenderTransform() {
        RENDER_STACK.remove();
        ENTITY_TRANSLATIONS.remove();
    }

    /**
     * The inverse entity translation times the current pose of the render stack, computed
     * fresh on each call; identity when no render transform is set.
     */
    static Matrix4f modelToWorld() {
        PoseStack stack = RENDER_STACK.get();
        Matrix4f entity = ENTITY_TRANSLATIONS.get();
        if (stack == null || entity == null) return new Matrix4f();  // identity
        // The stored translation is copied before invert so the thread-local value is not inverted
        // in place. JOML's mul multiplies on the right, so the result is T⁻¹·P: the inverse entity
        // translation T, then the current pose P.
        return new Matrix4f(entity).invert().mul(stack.last().pose());
    }

    // ── singleton guard — one rig run per entity per tick and partial tick ──
    private static final java.util.Map<Integer, long[]> LAST_RENDER_FRAME =
            new java.util.concurrent.ConcurrentHashMap<>();
    /** One-shot {@code [PerfClock]} debug log: set once a replay is seen in a later frame. */
    private static boolean replayLogged;

    /**
     * Whether this is the first call for {@code body} with this tick count and partial tick,
     * and records the stamp — so the rig runs once per such stamp.
     *
     * @param partialTick the render-frame partial tick, part of the stamp
     */
    private static boolean isFirstRenderThisFrame(Entity body, float partialTick) {
        // The tick count is the high half, the partial's float bits the low half.
        long key = ((long) body.tickCount << 32)
                | (Float.floatToRawIntBits(partialTick) & 0xFFFFFFFFL);
        // [~key, MIN_VALUE] = "nothing recorded yet": neither the current key nor a real frame id.
        long[] slot = LAST_RENDER_FRAME.computeIfAbsent(
                body.getId(), k -> new long[] { ~key, Integer.MIN_VALUE });
        // The key packs the tick count into the high half and the partial's raw float bits into
        // the low half. The 0xFFFFFFFFL mask stops a negative bit pattern from sign-filling the
        // tick half. For example, tick 5 and partial 0.5f give 0x000000053F000000.
        if (slot[0] == key) {
            // Same stamp again; log once if it shows up in a different frame.
            int frame = PerfClock.frameId();
            // replayLogged is only ever set here, never reset, so at most one replay is logged per
            // run.
            if (!replayLogged && slot[1] != frame) {
                replayLogged = true;
                Logs.get().debug("[PerfClock] rig replayed in a LATER frame: {} tick={} partial={} lastFrame={} thisFrame={}",
                        body.getName().getString(), body.tickCount, partialTick, slot[1], frame);
            }
            return false;
        }
        // The stamp and the frame it was first seen in are recorded together; the replay check
        // compares against that frame.
        slot[0] = key;
        slot[1] = PerfClock.frameId();
        return true;
    }

    /**
     * Drop every piece of per-entity rig state held for ONE entity id — the runners, the guard,
     * and the stateful passes' per-entity state.
     */
    public static void forget(int entityId) {
        LAST_RENDER_FRAME.remove(entityId);
        RUNNERS.remove(entityId);
        WORLD_RUNNERS.remove(entityId);
        // Besides the maps here, the stateful passes keep their own per-entity state, which is
        // dropped by id as well.
        AxialPass.forget(entityId);
        SwimPass.forget(entityId);
        WingsPass.forget(entityId);
        DriveStage.forget(entityId);
        EyesPass.forget(entityId);
        BodyWatch.forget(entityId);
    }

    /** Drop the rig state held for all entities — see {@link #forget}. */
    public static void forgetAll() {
        Set<Integer> ids = new java.util.HashSet<>(LAST_RENDER_FRAME.keySet());
        ids.addAll(RUNNERS.keySet());
        ids.addAll(WORLD_RUNNERS.keySet());
        // Some passes keep their state by id only, so each id held here is forgotten in full.
        ids.forEach(FaunaProceduralAnimator::forget);
        LAST_RENDER_FRAME.clear();
        RUNNERS.clear();
        WORLD_RUNNERS.clear();
        AxialPass.forgetAll();
        DriveStage.forgetAll();
        WingsPass.forgetAll();
    }

    // ── the passes, composed ─────────────────────────────────────────

    /** Poses the current draw's skeleton; does nothing when none is set. */
    public static void apply(FaunaBase body, float partialTick) {
        Skeleton model = CURRENT_MODEL.get();
        if (model != null) apply(body, model, partialTick);
    }

    /** Runs the rig passes on {@code model} and refreshes the bone palette. */
    public static void apply(FaunaBase body, Skeleton model, float partialTick) {
        // Without a world nothing runs, not even the palette refresh.
        if (body.level() == null) return; // not in a world
        // A paused frame never counts as the first render.
        boolean paused = net.minecraft.client.Minecraft.getInstance().isPaused();
        // Short-circuit: while paused the guard is never consulted, so no stamp is recorded and
        // the first unpaused call still counts as first.
        boolean first = !paused && isFirstRenderThisFrame(body, partialTick);
        RigRunner runner = RUNNERS.computeIfAbsent(body.getId(), id -> new RigRunner());
        // A trace is armed only on a first render, so it follows a freshly solved frame rather
        // than a replay.
        if (first && whoEntity == body.getId()) {
            // One-shot: the request is consumed by this apparition.
            whoEntity = Integer.MIN_VALUE;
            armWho(body, model, partialTick, runner);
        }
        // The tick path runs only the body-relative passes, otherwise all of them.
        java.util.Map<String, net.lannefen.liberanimalium.anim.rig.RigPass> group =
                PoseInterpolator.path() == PoseInterpolator.Path.TICK ? BODY_RELATIVE : PASSES;
        // The transform is recomputed per call from the thread's render stack, so it must be set
        // before apply.
        runner.run(body, model, partialTick, first, group, modelToWorld(),
                body.getPosition(partialTick));
        // Paused: always refresh the palette; otherwise only when the rig has no hitbox pass.
        if (group == PASSES) {
            // The palette is refreshed only after the full pass group; the tick path leaves it
            // alone.
            if (paused) {
                BonePalettes.update(body.getId(), model, modelToWorld());
            } else {
                posePaletteWithoutHitbox(body, model);
            }
        }
    }

    /** The passes that run in the world-anchored stack; all others are body-relative. */
    private static final java.util.Set<String> WORLD_ANCHORED = java.util.Set.of(
            "body", "axial", "wings", "limbs", "hitbox", "pin_out");

    /**
     * Uses its own runners and the world-anchored passes. It does not use the per-frame guard:
     * every unpaused call counts as first.
     */
    public static void applyWorldAnchored(FaunaBase body, Skeleton model, float partialTick) {
        if (body.level() == null) return;
        boolean paused = net.minecraft.client.Minecraft.getInstance().isPaused();
        RigRunner runner = WORLD_RUNNERS.computeIfAbsent(body.getId(), id -> new RigRunner());
        runner.run(body, model, partialTick, !paused, WORLD_PASSES, modelToWorld(),
                body.getPosition(partialTick));
        // Same palette rule as apply.
        if (paused) BonePalettes.update(body.getId(), model, modelToWorld());
        else posePaletteWithoutHitbox(body, model);
    }

    /**
     * Pose ONLY the rig into {@code model}: resets the bones to rest, then runs every pass
     * with the given transform, in the entity's own runner. The bone palette is not touched.
     *
     * @param modelToWorld the transform of the caller's draw, used instead of {@link #modelToWorld()}
     */
    public static void poseRigOnly(net.lannefen.liberanimalium.anim.rig.RiggedBody body,
                                   Skeleton model, float partialTick,
                                   org.joml.Matrix4f modelToWorld) {
        // Bodies without an entity or a world are left unposed, and their bones are not even
        // reset.
        net.minecraft.world.entity.Entity e = body.animEntity();
        if (e == null || e.level() == null) return;
        // Back to rest: rest rotations, zero position offsets.
        for (Bone b : model.getBonesByName().values()) {
            b.setRotX(b.restX()); b.setRotY(b.restY()); b.setRotZ(b.restZ());
            b.setPosX(0f); b.setPosY(0f); b.setPosZ(0f);
        }
        // This shares the stamp guard and RUNNERS with apply, so a body posed through both in one
        // frame is first only once.
        boolean first = !net.minecraft.client.Minecraft.getInstance().isPaused()
                && isFirstRenderThisFrame(e, partialTick);
        RigRunner runner = RUNNERS.computeIfAbsent(e.getId(), id -> new RigRunner());
        runner.run(body, model, partialTick, first, PASSES, modelToWorld,
                e.getPosition(partialTick));
    }

    /** Refreshes the bone palette unless the rig has a hitbox pass, which does it itself. */
    private static void posePaletteWithoutHitbox(FaunaBase body, Skeleton model) {
        // HitboxPass refreshes the palette itself, so skipping here avoids a second update.
        if (!body.animRig().passes().contains("hitbox")) BonePalettes.update(body.getId(), model, modelToWorld());
    }

    // ── who: one apparition's complete story ───────────────────
    private static final org.slf4j.Logger LOGGER = Logs.get();
    /**
     * The entity to trace ({@code Integer.MIN_VALUE} = inactive). A request arms exactly one
     * apparition and is then cleared ({@link #apply}, first apparition only).
     */
    private static volatile int whoEntity = Integer.MIN_VALUE;

    /** Request one apparition's full story of the body {@code entityId} — see {@link #whoEntity}. */
    public static void who(int entityId) { whoEntity = entityId; }

    /**
     * Snapshots the clips' pose now, then hooks both runners to log their writes on their next
     * run.
     */
    private static void armWho(FaunaBase body, Skeleton model, float partialTick, RigRunner runner) {
        // Collected and logged together once the rig has run.
        java.util.List<String> out = new java.util.ArrayList<>();
        // The active clip per layer of the body's binding table.
        net.lannefen.liberanimalium.body.anim.binding.AnimationBindingResolver res = body.getStateContext().getBindingResolver();
        StringBuilder layers = new StringBuilder();
        AnimationBindingTable table = AnimationBindingLoader.get(body.animBindingKey());
        for (net.lannefen.liberanimalium.anim.v2.LayerSpec l : table.v2.layers())
            layers.append(' ')
                  .append(l.name()).append('=')
                  .append(res == null ? "?" : res.getActiveClip(l.name()));
        // feet-over-block is the fractional part of y; for example, y=64.25 gives 0.25.
        out.add(String.format(Locale.ROOT, "[RigWho] %s t=%d pt=%.2f transport=%s onGround=%s y=%.3f feet-over-block=%.3f drawn-y=%.3f speed=%.3f |%s",
                body.getName().getString(), body.tickCount, partialTick, body.getTransportMode(), body.onGround(),
                body.getY(), body.getY() - Math.floor(body.getY()), body.getPosition(partialTick).y,
                body.getDeltaMovement().horizontalDistance(), layers));
        // Every bone off its rest before the rig runs, in model units / degrees.
        out.add("[RigWho] the clips' pose (bones off their rest, model units / degrees), before the rig:");
        for (Bone b : model.getBonesByName().values()) {
            float px = b.getPosX(), py = b.getPosY(), pz = b.getPosZ();
            float rx = (float) Math.toDegrees(b.getRotX() - b.restX());
            float ry = (float) Math.toDegrees(b.getRotY() - b.restY());
            float rz = (float) Math.toDegrees(b.getRotZ() - b.restZ());
            // The noise floors are summed over the three axes: 0.001 model units for position,
            // 0.05 degrees for rotation.
            boolean moved = Math.abs(px) + Math.abs(py) + Math.abs(pz) > 0.001;
            boolean turned = Math.abs(rx) + Math.abs(ry) + Math.abs(rz) > 0.05;
            if (!moved && !turned) continue;
            out.add(String.format(Locale.ROOT, "[RigWho]   %-28s %s%s", b.getName(),
                    moved ? String.format(Locale.ROOT, "pos %+.3f %+.3f %+.3f  ", px, py, pz) : "",
                    turned ? String.format(Locale.ROOT, "rot %+.1f %+.1f %+.1f", rx, ry, rz) : ""));
        }
        // The rig's writes of the next frame, in pass order.
        runner.traceNextFrame(trace -> {
            // This runs only when the runner traces a frame, after the pre-rig lines above were
            // collected, so all of it prints as one block.
            out.add("[RigWho] the rig's writes, in pass order (pass  bone.axis  found -> left; radians / model units):");
            if (trace.isEmpty()) out.add("[RigWho]   (none)");
            for (String l : trace) out.add("[RigWho]   " + l);
            for (String l : out) LOGGER.debug(l);
        });
        // The world-anchored stack's writes, from its own runner.
        WORLD_RUNNERS.computeIfAbsent(body.getId(), id -> new RigRunner()).traceNextFrame(trace -> {
            // The world-anchored runner logs separately and may print before or after the block
            // above.
            LOGGER.debug("[RigWho] the world-anchored passes' writes:");
            for (String l : trace) LOGGER.debug("[RigWho]   " + l);
        });
    }

    // ── passes and per-entity runners ───────────────────────────────────────────
    /** Every registered rig pass, by name. */
    private static final Map<String, RigPass> PASSES = new ConcurrentHashMap<>(Map.ofEntries(
            Map.entry("size", new SizePass()), Map.entry("attitude", new AttitudePass()),
            Map.entry("extract", new ExtractPass()), Map.entry("body_bank", new BodyBankPass()),
            Map.entry("swim", new SwimPass()), Map.entry("leg_turn", new LegTurnPass()),
            Map.entry("look", new AxialLook()), Map.entry("eyes", new EyesPass()),
            Map.entry("body", new BodyPass()), Map.entry("wings", new WingsPass()),
            Map.entry("limbs", new LimbsPass()), Map.entry("axial", new AxialPass()),
            Map.entry("pin_in", PinRecorder.IN), Map.entry("pin_out", PinRecorder.OUT),
            Map.entry("hitbox", new HitboxPass())));
    /** The body-relative passes. */
    private static final Map<String, RigPass> BODY_RELATIVE = new ConcurrentHashMap<>();
    /** One runner per entity: runners carry per-body state. */
    private static final Map<Integer, RigRunner> RUNNERS = new ConcurrentHashMap<>();
    /** Runners for the WORLD-ANCHORED stack, separate from {@link #RUNNERS}. */
    private static final Map<Integer, RigRunner> WORLD_RUNNERS = new ConcurrentHashMap<>();

    /** The world-anchored passes. */
    private static final Map<String, RigPass> WORLD_PASSES = new ConcurrentHashMap<>();
    static {
        // Route each pass to its stack by WORLD_ANCHORED; grip is registered world-anchored.
        PASSES.forEach((name, pass) -> (WORLD_ANCHORED.contains(name) ? WORLD_PASSES : BODY_RELATIVE).put(name, pass));
        // Static initializers run in textual order, so both stacks and PASSES exist before this.
        // grip is not in WORLD_ANCHORED, so its stack comes only from registerPass.
        registerPass("grip", new GripPass(), true);
    }

    /**
     * Add one rig pass under {@code name}; {@code worldAnchored} selects which stack it rides.
     *
     * @throws IllegalArgumentException if a pass of that name is already registered
     */
    public static void registerPass(String name, net.lannefen.liberanimalium.anim.rig.RigPass pass, boolean worldAnchored) {
        // putIfAbsent makes the check and insert one step. A duplicate throws before either stack
        // is touched.
        if (PASSES.putIfAbsent(name, pass) != null) {
            throw new IllegalArgumentException("rig pass '" + name + "' is already registered");
        }
        (worldAnchored ? WORLD_PASSES : BODY_RELATIVE).put(name, pass);
    }

    /** The names of all registered passes. */
    public static java.util.Set<String> passNames() { return PASSES.keySet(); }

    /** The first bone of rig chain {@code chain}, or {@code null} if the chain is empty. */
    static String first(RigFrame frame, String chain) {
        java.util.List<String> names = frame.spec.chain(chain);
        return names.isEmpty() ? null : names.get(0);
    }

    /**
     * Finish a bone — read the accumulated rot + write it back. Does nothing for a bone the
     * write does not have.
     */
    static void capture(RigFrame frame, String name) {
        // A no-op for a bone the write lacks, so callers can pass any returned name.
        if (!frame.write.has(name)) return;
        frame.write.set(name, BoneAxis.ROT_X, frame.write.read(name, BoneAxis.ROT_X));
        frame.write.set(name, BoneAxis.ROT_Y, frame.write.read(name, BoneAxis.ROT_Y));
        frame.write.set(name, BoneAxis.ROT_Z, frame.write.read(name, BoneAxis.ROT_Z));
    }
}

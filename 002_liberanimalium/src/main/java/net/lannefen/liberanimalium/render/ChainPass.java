package net.lannefen.liberanimalium.render;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.UnaryOperator;

import mod.azure.azurelib.common.model.AzBakedModel;
import mod.azure.azurelib.common.model.AzBone;

import net.lannefen.liberanimalium.anim.rig.Attitude;
import net.lannefen.liberanimalium.anim.rig.BlockChanges;
import net.lannefen.liberanimalium.anim.rig.BlockSampler;
import net.lannefen.liberanimalium.anim.rig.BoneAxis;
import net.lannefen.liberanimalium.anim.rig.BoneFk;
import net.lannefen.liberanimalium.anim.rig.Footing;
import net.lannefen.liberanimalium.anim.rig.GatherCache;
import net.lannefen.liberanimalium.anim.rig.LevelGroundOracle;
import net.lannefen.liberanimalium.anim.rig.Penetration;
import net.lannefen.liberanimalium.anim.rig.PointChain;
import net.lannefen.liberanimalium.anim.rig.RigFrame;
import net.lannefen.liberanimalium.anim.rig.RigPass;
import net.lannefen.liberanimalium.anim.rig.RigSpec;
import net.lannefen.liberanimalium.anim.rig.TargetLift;
import net.lannefen.liberanimalium.anim.rig.VoxelView;
import net.lannefen.liberanimalium.body.BodyPlan;
import net.lannefen.liberanimalium.body.PartSpec;
import net.lannefen.liberanimalium.body.locomotion.WaterEngine;
import net.lannefen.liberanimalium.body.state.TransportMode;
import net.lannefen.liberanimalium.body.stats.FaunaStatSheet;
import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.debug.client.FaunaLayers;
import net.lannefen.liberanimalium.debug.client.LegReachDebugRenderer;
import net.lannefen.liberanimalium.util.PerfClock;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.slf4j.Logger;

/**
 * The physics chains: tails, head-led necks and fins. Each is a
 * {@link net.lannefen.liberanimalium.anim.rig.PointChain} stepped on the
 * animation tick against the surrounding blocks and the body's own box, then
 * eased between steps and applied to the bones as aims.
 */
final class ChainPass implements RigPass {

    /** The cached resolution and the live point sets, per entity id. */
    private static final Map<Integer, Chains> CHAINS = new ConcurrentHashMap<>();
    private static final double STIFF_MUSCLE = 1E06;

    /** The point sets for one entity, and what they were resolved against. */
    private static final class Chains {
        AzBakedModel model;
        RigSpec spec;
        BodyPlan plan;
        ChainState[] chains = new ChainState[0];
        /** The inverse of the model-to-world matrix, for bringing world offsets into the model frame. */
        final Matrix4f toModel = new Matrix4f();
    }

    /**
     * A physics chain: its bone names, its points, the render offsets eased
     * into, and the scratch every solve writes into.
     */
    private static final class ChainState {
        final PointChain chain;
        /** The tick the chain was last stepped on. */
        int steppedTick = Integer.MIN_VALUE;
        /** Ground rides gathered since the last step, applied on the next one. */
        UnaryOperator<Vec3> ride;
        /** The tick {@link #ride} was last extended on, so a tick folds in once. */
        int rodeTick = Integer.MIN_VALUE;
        /** The absolute tick and partial-tick of the last step. */
        double stepTime = Double.NaN;
        double prevStepTime = Double.NaN;
        /** The muscle eased toward; slack chains want their asleep factor, others 1. */
        double muscle = 1;
        /** How asleep the carrier is, eased; it slows the drawn offsets. */
        double asleep;
        /** The offsets last drawn per point, eased from while asleep. */
        Vector3f[] drawn;
        /** The absolute time {@link #drawn} was last written. */
        double drawnTime = Double.NaN;
        /** The animated model-space points and world points at the last step. */
        Vec3[] animatedAtStep;
        Vec3[] worldAtStep;
        /** A lone bone's far end at rest, and its animated position at the last step. */
        Vector3f tipRest;
        Vec3 tipAtStep;
        /** Names, resolved bones, the ancestor walk and each bone's place in it. */
        List<String> names;
        AzBone[] bones;
        List<AzBone> ancestors;
        int[] anc;
        /** The authored parameters, and the render-scaled copy handed to the solve. */
        PointChain.Params authored;
        PointChain.Params scaled;
        double scaledFor = Double.NaN;
        /** The entity state the contextual gathers were made for. */
        double contextY = Double.NaN;
        boolean contextDescending;
        /**
         * The readout: the chain's base deviation, the bend cap at its base,
         * the worst bend, and how many particles sit inside the body's box.
         */
        double baseDeviation;
        double baseCap;
        double worstBend;
        int inside;

        /** Reused geometry: clip targets, corrected targets, current and parent poses. */
        final Vec3[] animated;
        final Vec3[] corrected;
        final Vec3[] current;
        final Matrix4f[] parents;

        /** Per-particle block gathers, one more than the bones for the tip. */
        final GatherCache gathers;

        ChainState(String prefix, String name, List<String> names, AzBone[] bones, List<AzBone> ancestors, int[] anc,
                   PointChain.Params authored) {
            int n = bones.length;
            this.chain = new PointChain(n);
            // The gather cache and the corrected array have one more slot than there are bones,
            // for the tip particle.
            this.gathers = new GatherCache(n + 1);
            this.key = prefix + name;
            this.prefix = prefix;
            this.name = name;
            this.names = names;
            this.bones = bones;
            this.ancestors = ancestors;
            this.anc = anc;
            this.authored = authored;
            this.animated = new Vec3[n];
            this.corrected = new Vec3[n + 1];
            this.current = new Vec3[n];
            this.parents = new Matrix4f[n];
        }

        /** Binds a re-resolved model of the same length, keeping the simulated points. */
        void rebind(List<String> names, AzBone[] bones, List<AzBone> ancestors, int[] anc,
                    PointChain.Params authored) {
            this.names = names;
            this.bones = bones;
            this.ancestors = ancestors;
            this.anc = anc;
            this.authored = authored;
            this.scaledFor = Double.NaN;
            // Poses are dropped so fk allocates fresh matrices for the new bones.
            Arrays.fill(this.parents, null);
        }

        /** The block sampler, shared with every particle's gather cache. */
        final BlockSampler sampler = new BlockSampler();

        final GatherCache.Source source = new GatherCache.Source() {
            @Override
            public List<AABB> gather(AABB region) {
                return ChainPass.gather(sampler, region);
            }

            @Override
            public long mark() {
                return BlockChanges.mark();
            }

            @Override
            public boolean changedSince(AABB region, long mark) {
                double eps = 1.0E-7;
                // The region is widened by an epsilon and then one block on each side, so a box
                // edge lying exactly on a block boundary still covers the neighbouring block.
                // Example: minX 3.0 checks from block 1, and maxX 5.0 checks up to block 6.
                return BlockChanges.changedSince(mark,
                        Mth.floor(region.minX - eps) - 1,
                        Mth.floor(region.minY - eps) - 1,
                        Mth.floor(region.minZ - eps) - 1,
                        Mth.floor(region.maxX + eps) + 1,
                        Mth.floor(region.maxY + eps) + 1,
                        Mth.floor(region.maxZ + eps) + 1);
            }

            @Override
            public boolean lastGatherVolatile() {
                return sampler.lastGatherVolatile();
            }

            @Override
            public boolean lastGatherContextual() {
                return sampler.lastGatherContextual();
            }
        };

        /** Blocks the head-led lift search looks at, in one coarse cache. */
        final GatherCache liftGathers = new GatherCache(1);
        final List<AABB> liftBoxes = new ArrayList<>();

        /** The head-led arc lift, this step and the previous one. */
        double lift;
        double liftPrev;

        /** A stable key for the readout: prefix, then chain name. */
        final String key;
        final String prefix;
        final String name;

        /** The eased cost of this chain's step, in microseconds. */
        double stepMicros;
        /** The eased cost of the whole pass for this chain, in microseconds. */
        double frameMicros;
    }

    /** Forget an entity's resolved chains. */
    static void forget(int entityId) {
        CHAINS.remove(entityId);
        ChainWatch.forget(entityId);
    }

    /** Forget them all. */
    static void forgetAll() {
        CHAINS.clear();
    }

    /**
     * Read-only view of an entity's chains, keyed by {@code <prefix><chain name>};
     * empty when the entity has no resolved chains.
     */
    static Map<String, ChainStatus> snapshot(int entityId) {
        Chains chains = CHAINS.get(entityId);
        Map<String, ChainStatus> out = new HashMap<>();
        // Entities without resolved chains give an empty map.
        if (chains == null) return out;
        for (ChainState st : chains.chains) {
            PointChain c = st.chain;
            int contacts = 0;
            int stuck = 0;
            double worst = 0.0;
            for (int i = 0; i < c.total(); i++) {
                if (c.contact(i)) contacts++;
                if (c.stuck(i)) stuck++;
                // The worst offset is read at full blend, meaning at the last step.
                worst = Math.max(worst, c.offset(i, 1.0F).length());
            }
            out.put(st.key, new ChainStatus(st.muscle, c.flowStiffness(), c.flowShare(), contacts, stuck, worst,
                    c.anchored(), st.baseDeviation, st.baseCap, st.worstBend, st.inside, st.stepMicros,
                    st.frameMicros));
        }
        return out;
    }

    private static volatile int logTicks = 0;

    /** Which entity to log, or -1 for none. */
    private static volatile int logEntity = -1;

    static void log(int entityId, int ticks) {
        logEntity = entityId;
        logTicks = ticks;
    }

    /** The tick the log last counted down on, so it counts once per tick. */
    private static int logTick = Integer.MIN_VALUE;
    private static final Logger LOGGER = LogUtils.getLogger();

    @Override
    public String name() {
        return "chain";
    }

    @Override
    public void solve(RigFrame frame) {
        ChainForce force = ChainForceSwitch.get();
        if (force == ChainForce.OFF) {
            return;
        }
        Entity self = frame.body.animEntity();
        if (self == null) {
            return;
        }
        FaunaBase body = self instanceof FaunaBase b ? b : null;
        RigLod.Rung rung = RigLod.of(self);
        // A rung without chains drops the state, so the chains start over when the rung is active
        // again.
        if (!rung.chainActive()) {
            forget(self.getId());
            return;
        }
        BodyPlan plan = body == null ? null : body.bodyPlan();
        if (frame.spec.physics().isEmpty()) {
            return;
        }
        // This map is keyed by entity id. forget() must be called when an entity goes away, or its
        // state is kept.
        Chains chains = CHAINS.computeIfAbsent(self.getId(), i -> new Chains());
        // States are re-resolved whenever the model, spec or plan instance changes, compared by
        // identity.
        if (chains.model != frame.model || chains.spec != frame.spec || chains.plan != plan) {
            resolve(chains, frame.model, frame.spec, plan);
        }
        Matrix4f toWorld = frame.modelToWorld;
        chains.toModel.set(toWorld).invert();
        double scale = renderScale(toWorld);

        for (ChainState state : chains.chains) {
            solveChain(frame, self, body, plan, state, force, rung.chainCadence(), scale, chains.toModel);
        }
    }

    /** A swimmer's top speed, clamped off zero for the step's normalization. */
    private static double waterTopSpeed(FaunaBase body) {
        FaunaStatSheet stats = body.getStatSheet();
        // The 0.001 floor keeps the flowShare division finite when the top speed is zero.
        return stats == null ? 1.0 : Math.max(0.001, WaterEngine.topSpeed(body, stats));
    }

    /**
     * How much of a sphere of radius {@code r} at a point is under water, in
     * [0, 1], measured against the water surface in or just below its block.
     */
    static double submerged(Level level, Vec3 p, double r) {
        BlockPos pos = BlockPos.containing(p);
        FluidState st = level.getFluidState(pos);
        double surfaceY;
        if (st.is(FluidTags.WATER)) {
            // Water above as well: treat the surface as at least a block higher.
            surfaceY = level.getFluidState(pos.above()).is(FluidTags.WATER)
                    ? pos.getY() + 2.0
                    : pos.getY() + st.getHeight(level, pos);
        } else {
            BlockPos under = pos.below();
            FluidState u = level.getFluidState(under);
            if (!u.is(FluidTags.WATER)) return 0.0;
            surfaceY = under.getY() + u.getHeight(level, under);
        }
        double ext = Math.max(1e-3, r);
        // This is the fraction of the sphere's vertical extent that lies below the surface.
        // Example: r 0.5, p.y 10.2, surface 10.5 gives (10.5 - 9.7) / 1.0 = 0.8. Clamping the
        // radius to 1e-3 keeps a zero radius from dividing by zero.
        return Math.max(0.0, Math.min(1.0, (surfaceY - (p.y - ext)) / (2.0 * ext)));
    }

    // ---------------- resolution (cached per model/spec/plan) ----------------

    /**
     * For every physics chain and every prefix, bind the bones the model has;
     * a prefix missing any bone of the chain is skipped. Existing states with
     * the same key and length are kept.
     */
    private static void resolve(Chains chains, AzBakedModel model, RigSpec spec, BodyPlan plan) {
        List<ChainState> out = new ArrayList<>();
        for (Map.Entry<String, PointChain.Params> entry : spec.physics().entrySet()) {
            String top = entry.getKey();
            // Plan chains take precedence over spec chains. A head-led chain appends the head
            // chain to its own bones.
            List<String> names = new ArrayList<>(plan == null ? spec.chain(top) : plan.chain(top));
            if (entry.getValue().headLed()) {
                names.addAll(plan == null ? spec.chain("head") : plan.chain("head"));
            }
            // A head-led chain needs at least two bones.
            if (names.isEmpty() || (names.size() < 2 && entry.getValue().headLed())) {
                continue;
            }
            for (String prefix : plan == null ? spec.prefixes() : plan.prefixes()) {
                AzBone[] bones = new AzBone[names.size()];
                boolean whole = true;
                for (int i = 0; i < bones.length; i++) {
                    bones[i] = model.getBoneOrNull(prefix + names.get(i));
                    if (bones[i] == null) {
                        whole = false;
                        break;
                    }
                }
                if (!whole) continue;
                // A single bone needs its mesh's far end to act as the tip.
                Vector3f reach = bones.length == 1 ? CubeMesh.farEnd(bones[0]) : null;
                if (bones.length == 1 && reach == null) continue;
                List<AzBone> ancestors = BoneFk.ancestorsTopDown(bones[bones.length - 1], model);
                int[] anc = ancestorIndex(ancestors, bones);
                ChainState state = null;
                for (ChainState old : chains.chains) {
                    // A state is reused only when both the key and the length match, which carries
                    // the simulated points across a model reload.
                    if (old.key.equals(prefix + top) && old.bones.length == bones.length) {
                        state = old;
                        break;
                    }
                }
                if (state != null) {
                    state.rebind(List.copyOf(names), bones, ancestors, anc, entry.getValue());
                } else {
                    state = new ChainState(prefix, top, List.copyOf(names), bones, ancestors, anc, entry.getValue());
                }
                state.tipRest = reach;
                out.add(state);
            }
        }
        chains.chains = out.toArray(new ChainState[0]);
        chains.model = model;
        chains.spec = spec;
        chains.plan = plan;
    }

    /** Where a lone bone's tip is, in model space, under the given parent pose. */
    private static Vec3 loneTip(ChainState state, Matrix4f parent, AzBone bone) {
        Vector3f tip = BoneFk.mulLocal(parent, bone, LONE)
                .transformPosition(state.tipRest, new Vector3f());
        return new Vec3(tip.x(), tip.y(), tip.z());
    }

    private static final Matrix4f LONE = new Matrix4f();

    // ---------------- one chain, one tick ----------------

    /**
     * One chain for one frame: steps the simulation when due, then eases the
     * offsets and aims the bones at the corrected points.
     */
    private void solveChain(RigFrame frame, Entity self, FaunaBase body, BodyPlan plan,
                            ChainState state, ChainForce force, int cadence, double scale, Matrix4f toModel) {
        boolean asleep = body != null && body.asleep();
        AzBakedModel model = frame.model;
        AzBone[] bones = state.bones;
        List<String> names = state.names;
        String prefix = state.prefix;
        String name = state.name;
        List<AzBone> ancestors = state.ancestors;
        int[] anc = state.anc;
        Vec3[] animated = state.animated;
        Matrix4f[] parents = state.parents;
        long fkClock = CLOCK_FK.start();
        fk(model, bones, animated, parents);
        CLOCK_FK.end(fkClock);
        Vec3 loneTip = state.tipRest == null ? null : loneTip(state, parents[0], bones[0]);
        Matrix4f toWorld = frame.modelToWorld;
        PointChain chain = state.chain;

        // NaN never compares equal, so the first frame, and every frame after a rebind, rescales
        // the parameters.
        if (state.scaledFor != scale) {
            state.scaled = state.authored.scaled(scale);
            state.scaledFor = scale;
        }
        PointChain.Params params = state.scaled;
        long passStart = System.nanoTime();

        // Collect the body's ground ride each tick while the last step is recent enough.
        int stale = 2 * RigLod.Rung.QUARTER.chainCadence();
        // A ride is folded in at most once per tick. It is only collected after a first step, and
        // only while that step is within the stale window. A longer gap re-seats the chain through
        // spans() instead.
        if (body != null && state.rodeTick != self.tickCount && state.steppedTick != Integer.MIN_VALUE
                && self.tickCount - state.steppedTick <= stale) {
            state.rodeTick = self.tickCount;
            UnaryOperator<Vec3> ground = body.groundRide();
            if (ground != null) {
                UnaryOperator<Vec3> before = state.ride;
                // Composition keeps tick order: the older ride runs first, then this tick's ride.
                state.ride = before == null ? ground : p -> ground.apply(before.apply(p));
            }
        }

        boolean due = RigLod.due(self.tickCount, cadence, self.getId());
        // A chain steps at most once per tick, only on its cadence tick, and never while frozen.
        if (state.steppedTick != self.tickCount && due && force != ChainForce.FREEZE) {
            // The pending ride moves both the simulated points and the previous step's world
            // targets, so the carried targets stay in the same frame as the points. It is cleared
            // once spent.
            if (state.ride != null) {
                chain.ride(state.ride);
                if (state.worldAtStep != null) {
                    for (int i = 0; i < state.worldAtStep.length; i++) {
                        state.worldAtStep[i] = state.ride.apply(state.worldAtStep[i]);
                    }
                }
                state.ride = null;
            }
            long stepStart = System.nanoTime();
            Vec3[] world = new Vec3[bones.length];
            for (int i = 0; i < bones.length; i++) {
                world[i] = toWorld(toWorld, frame.drawnPosition, animated[i]);
            }
            // The first step counts as a one-tick span. Gaps longer than the stale window are
            // clamped and flagged, so one step never integrates a long pause.
            int sinceStep = state.steppedTick == Integer.MIN_VALUE ? 1 : self.tickCount - state.steppedTick;
            state.chain.spans(Math.min(sinceStep, stale), sinceStep > stale);
            state.steppedTick = self.tickCount;
            // These two times bound the interval the render blend interpolates over.
            state.prevStepTime = state.stepTime;
            state.stepTime = self.tickCount + frame.partialTick;
            boolean slack = asleep || force == ChainForce.SLACK;
            double wantMuscle = slack ? params.asleepFactor() : 1.0;
            // Muscle and asleep ease 10% of the gap per step. Example: from 1 toward 0.2, the
            // first step reaches 0.92.
            state.muscle += (wantMuscle - state.muscle) * 0.10;
            state.asleep += ((asleep ? 1.0 : 0.0) - state.asleep) * 0.10;
            // ROPE and STIFF override the eased muscle outright.
            double muscle =
                    force == ChainForce.ROPE ? 0.0 : force == ChainForce.STIFF ? STIFF_MUSCLE : state.muscle;

            // Particles past the bones are tip particles. A plan part with the bone's name
            // overrides the authored radius with half its width, render-scaled, and the first
            // match wins.
            double[] radii = new double[chain.total()];
            for (int i = 0; i < chain.total(); i++) {
                radii[i] = i >= bones.length ? params.radiusTip() : params.radiusAt(i, bones.length);
                if (i < bones.length && plan != null) {
                    for (PartSpec part : plan.parts()) {
                        if (part.bone().equals(names.get(i))) {
                            radii[i] = part.width() * 0.5 * scale;
                            break;
                        }
                    }
                }
            }

            // One sampler region per step, covering the posed chain and the simulated points.
            double window = 0.0;
            for (int i = 1; i < bones.length; i++) {
                window = Math.max(window, world[i].distanceTo(world[i - 1]));
            }
            double widest = 0.0;
            for (double r : radii) widest = Math.max(widest, r);
            AABB span = new AABB(world[0], world[0]);
            for (Vec3 p : world) span = span.minmax(new AABB(p, p));
            if (chain.primed()) {
                for (int i = 0; i < chain.total(); i++) {
                    Vec3 p = chain.worldPoint(i);
                    span = span.minmax(new AABB(p, p));
                }
            }
            // The region covers every posed and simulated point, plus the longest segment, twice
            // the widest radius, and a fixed 1.75 margin.
            state.sampler.begin(self, span.inflate(window + 2.0 * widest + 0.75 + 1.0));
            // Contextual gathers depend on the entity's height and descending state.
            if (self.getY() != state.contextY || self.isDescending() != state.contextDescending) {
                state.gathers.invalidateContextual();
                state.liftGathers.invalidateContextual();
                state.contextY = self.getY();
                state.contextDescending = self.isDescending();
            }
            // The old lift is saved before easing, so the drawn arc below can interpolate between
            // the two steps.
            state.liftPrev = state.lift;
            // A moving head-led chain arcs up over obstacles ahead of it.
            if (params.headLed() && bones.length >= 2 && body != null) {
                double targetLift = 0.0;
                double sx = self.getX() - self.xo;
                double sz = self.getZ() - self.zo;
                double speed = Math.hypot(sx, sz);
                // Motion saturates at 0.1 blocks per tick of horizontal movement. Example: 0.05
                // per tick gives 0.5. Flying bodies get no arc.
                double moving = body.isFlying() ? 0.0 : Math.min(1.0, speed / 0.1);
                Vec3 axis = TargetLift.axis(world);
                if (moving > 0.0 && axis != null) {
                    double reach = 0.0;
                    for (int i = 1; i < bones.length; i++) {
                        reach += world[i].distanceTo(world[i - 1]);
                    }
                    // The lead reaches eight ticks ahead at the current horizontal speed. It is
                    // tilted by the terrain pitch: y = -horizontal length * tan(pitch).
                    Vec3 flatLead = new Vec3(sx, 0.0, sz).scale(8.0);
                    Vec3 lead = flatLead.add(0.0,
                            -flatLead.horizontalDistance() * Math.tan(AttitudePass.terrainPitchRadians(body)), 0.0);
                    AABB region = new AABB(world[0], world[0]).inflate(reach + radii[0] + 0.1).expandTowards(lead);
                    List<AABB> boxes = state.liftBoxes;
                    boxes.clear();
                    for (AABB box : state.liftGathers.boxes(0, region, state.source)) {
                        if (box.intersects(region)) {
                            boxes.add(box);
                        }
                    }
                    targetLift = moving * 0.75 * TargetLift.lift(world, radii, boxes, lead, Math.toRadians(90.0), 0.1);
                }
                // The lift rises fast, at 75% of the gap per step, and settles more slowly, at
                // 30%, so obstacles are cleared promptly without the arc dropping abruptly.
                state.lift += (targetLift - state.lift) * (targetLift > state.lift ? 0.75 : 0.30);
                if (state.lift > 1e-6 && axis != null) {
                    world = TargetLift.arced(world, axis, state.lift);
                }
            }

            // Ground support under every particle; NaN where there is none.
            double[] support = new double[chain.total()];
            long probeClock = CLOCK_PROBE.start();
            for (int i = 0; i < chain.total(); i++) {
                // Before priming, tip particles take the last bone's position.
                Vec3 p = chain.primed() ? chain.worldPoint(i) : world[Math.min(i, bones.length - 1)];
                support[i] = LevelGroundOracle.INSTANCE.chainSupport(self, p.x, p.z, p.y, 1.0);
                if (FaunaLayers.drawing(FaunaLayers.PARTS) && !Double.isNaN(support[i])) {
                    LegReachDebugRenderer.cross(self.getId(), p.x, support[i], p.z, 0.1f, 0.3f, 0.85f, 1.0f);
                }
            }
            CLOCK_PROBE.end(probeClock);
            // The previous step's targets: world points for head-led chains,
            // otherwise the previous animated pose placed in this frame's world.
            Vec3[] carried = null;
            // Carried targets are used only when their length matches the current bone count.
            // Otherwise the step runs with no previous targets.
            if (params.headLed()) {
                if (state.worldAtStep != null && state.worldAtStep.length == bones.length) {
                    carried = state.worldAtStep;
                }
            } else if (state.animatedAtStep != null && state.animatedAtStep.length == bones.length) {
                carried = new Vec3[bones.length];
                for (int i = 0; i < bones.length; i++) {
                    carried[i] = toWorld(toWorld, frame.drawnPosition, state.animatedAtStep[i]);
                }
            }
            // The snapshots are taken after the carried targets are built, so the next step sees
            // this step's pose. The world snapshot includes this step's lift arc.
            state.animatedAtStep = animated.clone();
            state.worldAtStep = world.clone();

            // The body's speed relative to the chain's full flow speed; grounded bodies read zero.
            boolean grounded = body == null ? self.onGround()
                    : body.getTransportMode() == TransportMode.GROUNDED || body.isClimbing();
            // Grounded or climbing bodies report zero speed, which makes flowShare 0.
            double bodySpeed = grounded ? 0.0 : Math.sqrt(
                    (self.getX() - self.xo) * (self.getX() - self.xo)
                            + (self.getY() - self.yo) * (self.getY() - self.yo)
                            + (self.getZ() - self.zo) * (self.getZ() - self.zo));
            // A positive authored flow speed wins. Without a FaunaBase the speed is infinite, so
            // flowShare is 0. Otherwise the flying speed is used, floored at 0.15.
            double flowSpeed =
                    params.flowSpeed() > 0.0 ? params.flowSpeed() : body == null ? Double.POSITIVE_INFINITY :
                            Math.max(0.15f, body.getAttributeValue(Attributes.FLYING_SPEED));

            // The body's own box collides with chains that are not head-led,
            // except for particles whose posed position already overlaps it.
            AABB bodyBox = params.headLed() || body == null ? null : self.getBoundingBox().deflate(0.1);
            boolean[] bodyOwn = new boolean[chain.total()];
            if (bodyBox != null) {
                for (int i = 0; i < chain.total(); i++) {
                    Vec3 p = world[Math.min(i, bones.length - 1)];
                    bodyOwn[i] = Penetration.sideways(p, radii[i], bodyBox).lengthSqr() > 0.0;
                }
            }
            GatherCache gathers = state.gathers;
            GatherCache.Source blocks = state.source;
            PointChain.PushOut pushOut = new PointChain.PushOut() {
                @Override
                public Vec3 apply(Vec3 p, double r) {
                    // Index -1 gathers directly instead of going through a per-particle cache.
                    return ChainPass.pushOut(blocks, p, r, bodyBox, gathers, -1);
                }

                @Override
                public double depth(Vec3 p, double r, int i) {
                    AABB q = Penetration.sphereQuery(p, 2.0 * r);
                    VoxelView grid = gathers.voxels(i, q, blocks);
                    double d = grid != null
                            ? Penetration.signedDepth(p, r, r, grid)
                            : Penetration.signedDepth(p, r, r, boxes(blocks, gathers, i, q));
                    // The reported depth is the deeper of the block penetration and the sideways
                    // body penetration.
                    return bodyBox == null || bodyOwn[i]
                            ? d
                            : Math.max(d, Penetration.sideways(p, r, bodyBox).length());
                }

                @Override
                public void reach(Vec3 p, double r, int i) {
                    // This warms particle i's cache over the reach sphere, padded by its radius,
                    // 0.25 and then 0.5.
                    gathers.reach(i, Penetration.sphereQuery(p, r + radii[i] + 0.25).inflate(0.5), blocks);
                }

                @Override
                public boolean crosses(Vec3 a, Vec3 b, int i) {
                    AABB seg = new AABB(a, b);
                    VoxelView grid = gathers.voxels(i, seg, blocks);
                    return grid != null
                            ? Penetration.segmentCrosses(a, b, grid)
                            : Penetration.segmentCrosses(a, b, boxes(blocks, gathers, i, seg));
                }

                @Override
                public boolean clear(Vec3 p, double r, int i) {
                    AABB q = Penetration.sphereQuery(p, 2.0 * r);
                    VoxelView grid = gathers.voxels(i, q, blocks);
                    boolean blockClear = grid != null
                            ? Penetration.clear(p, r, grid)
                            : Penetration.clear(p, r, boxes(blocks, gathers, i, q));
                    if (!blockClear) {
                        return false;
                    }
                    return bodyBox == null
                            || bodyOwn[i]
                            || Penetration.sideways(p, r, bodyBox).length() <= 0.0;
                }
            };

            int reprimes = chain.reprimes();
            // Swimmers measure flow against their top water speed and get the chain's water model.
            boolean aquatic = body != null && body.isAquatic();
            double flowShare = bodySpeed / (aquatic ? waterTopSpeed(body) : flowSpeed);
            PointChain.Water water = aquatic
                    ? frame.spec.chainWater().getOrDefault(name, PointChain.Water.DEFAULT) : null;
            // A lone bone steps as two points: its joint and its far end.
            Vec3[] steppedTargets = world;
            // A lone bone has previous targets only when both the carried root and the last tip
            // exist. The stored tip is model space, so it is placed with this frame's matrix.
            Vec3[] carriedTargets = carried;
            if (loneTip != null) {
                steppedTargets = new Vec3[]{world[0], toWorld(toWorld, frame.drawnPosition, loneTip)};
                carriedTargets = carried != null && state.tipAtStep != null
                        ? new Vec3[] {carried[0], toWorld(toWorld, frame.drawnPosition, state.tipAtStep)} : null;
                // This is kept in model space for the next step.
                state.tipAtStep = loneTip;
            }
            chain.step(steppedTargets, carriedTargets, support, pushOut, params, muscle, flowShare, radii, water,
                    aquatic ? (c, r) -> submerged(self.level(), c, r) : null);
            // A change in the re-prime count with a non-negative distance means the chain was
            // re-seated on its targets this step.
            if (chain.reprimes() != reprimes && chain.lastReprime() >= 0.0) {
                LOGGER.debug(
                        "[ChainPass] {} {} re-seated on its clip at tick {}: the root jumped {} blocks in one step (vehicle {})",
                        self.getName().getString(),
                        state.key,
                        self.tickCount,
                        String.format(Locale.ROOT, "%.2f", chain.lastReprime()),
                        self.isVehicle());
            }
            // The timings are eased with weight 1/30, roughly a 30-sample average.
            state.stepMicros += ((System.nanoTime() - stepStart) / 1000.0 - state.stepMicros) * TIMING_RATE;
            CLOCK_STEP.end(stepStart);

            if (ChainWatch.watching(self.getId())) {
                double[] inside = new double[chain.total()];
                for (int i = 0; i < chain.total(); i++) {
                    Vec3 p = chain.worldPoint(i);
                    double r = chain.radius(i);
                    inside[i] = Penetration.sphereDepth(
                            p, r, boxes(blocks, gathers, i, Penetration.sphereQuery(p, r)));
                }
                // How far the clip moved the targets since the last step.
                double clipMax = 0.0;
                if (carried != null) {
                    for (int i = 0; i < bones.length; i++) {
                        clipMax = Math.max(clipMax, carried[i].distanceTo(world[i]));
                    }
                }
                ChainWatch.sample(self.tickCount, state.key, chain, params,
                        bones.length, inside, clipMax, state.stepMicros, RigLod.of(self).name());
            }
            state.baseDeviation = chain.baseDeviation();
            state.baseCap = params.bendAt(Math.min(1, bones.length - 1), bones.length);
            state.worstBend = chain.worstBend();
            AABB chainBox = self.getBoundingBox();
            int inside = 0;
            // Counting starts at 1, leaving out the root particle.
            for (int i = 1; i < chain.total(); i++) {
                if (chainBox.contains(chain.worldPoint(i))) inside++;
            }
            state.inside = inside;

            if (logEntity == self.getId() && logTicks > 0) {
                StringBuilder tag = new StringBuilder();
                for (int i = 0; i < chain.total(); i++) {
                    tag
                            .append(i)
                            .append(chain.stuck(i) ? "S" : chain.contact(i) ? "c" : ".")
                            .append(chainBox.contains(chain.worldPoint(i)) ? "!" : "")
                            .append(' ');
                }
                double speed = Math.sqrt(
                        (self.getX() - self.xo) * (self.getX() - self.xo)
                                + (self.getY() - self.yo) * (self.getY() - self.yo)
                                + (self.getZ() - self.zo) * (self.getZ() - self.zo));
                double clipDelta = 0.0;
                if (carried != null) {
                    for (int i = 0; i < bones.length; i++) {
                        clipDelta = Math.max(clipDelta, carried[i].distanceTo(world[i]));
                    }
                }
                StringBuilder liftNow = new StringBuilder();
                for (int i = 0; i < chain.total(); i++) {
                    liftNow.append(String.format(Locale.ROOT, "%+.2f ", chain.offset(i, 1f).y));
                }
                LOGGER.debug(
                        "[ChainLog] {} {} t={} transport={} yBodyRot={} body {} b/t clip moved {} b | {} | particles {}| lift y {}",
                        self.getName().getString(),
                        prefix + name,
                        self.tickCount,
                        body == null ? "-" : body.getTransportMode(),
                        String.format(Locale.ROOT, "%.1f", body == null ? self.getYRot() : body.yBodyRot),
                        String.format(Locale.ROOT, "%.3f", speed),
                        String.format(Locale.ROOT, "%.3f", clipDelta),
                        new ChainStatus(
                                        state.muscle,
                                        chain.flowStiffness(),
                                        chain.flowShare(),
                                        0,
                                        0,
                                        0,
                                        chain.anchored(),
                                        state.baseDeviation,
                                        state.baseCap,
                                        state.worstBend,
                                        inside,
                                        state.stepMicros,
                                        state.frameMicros)
                                .line(),
                        tag,
                        liftNow);
                // Several chains may log in one tick, but the countdown drops once per tick.
                if (logTick != self.tickCount) {
                    logTick = self.tickCount;
                    logTicks--;
                }
            }
        }

        // Blend is how far the current time has moved past the last step, measured in lengths of
        // the last step interval, clamped to [0, 1]. It stays 1 until two steps exist. Example:
        // prevStepTime 10.0, stepTime 12.0, now 13.0 gives (13 - 12) / 2 = 0.5.
        float blend = 1f;
        if (!Double.isNaN(state.prevStepTime) && state.stepTime > state.prevStepTime) {
            double now = self.tickCount + frame.partialTick;
            blend = (float)
                    Math.max(0, Math.min(1, (now - state.stepTime) / (state.stepTime - state.prevStepTime)));
        }
        // The arc is applied while either lift is above the threshold, so it interpolates all the
        // way down to zero.
        if (params.headLed() && (state.lift > 1e-6 || state.liftPrev > 1e-6)) {
            // Apply the interpolated arc lift to the animated pose as well.
            arcPose(animated, Mth.lerp(blend, state.liftPrev, state.lift),
                    toWorld, toModel, frame.drawnPosition);
        }
        Vec3[] corrected = state.corrected;
        Vector3f off = JOINT;
        double drawnNow = self.tickCount + frame.partialTick;
        // While asleep the drawn offsets ease toward the simulated ones instead of snapping.
        double easeTicks = 8.0 * (state.asleep < 0.001 ? 0.0 : state.asleep);
        float ease = easeTicks <= 0.0 || Double.isNaN(state.drawnTime) || state.drawn == null
                ? 1f : (float) (1.0 - Math.exp(-Math.max(0.0, drawnNow - state.drawnTime) / easeTicks));
        if (state.drawn == null) {
            // There is one drawn offset per bone, plus one for the tip.
            state.drawn = new Vector3f[bones.length + 1];
            for (int i = 0; i < state.drawn.length; i++) state.drawn[i] = new Vector3f();
        }
        state.drawnTime = drawnNow;
        for (int i = 0; i < bones.length; i++) {
            chain.offset(i, blend, off);
            if (ease >= 1f) state.drawn[i].set(off);
            else off.set(state.drawn[i].lerp(off, ease));
            // Offsets are world-space directions, so only the rotation and scale of the inverse
            // apply, with no translation.
            toModel.transformDirection(off);
            Vec3 an = animated[i];
            corrected[i] = new Vec3(an.x + off.x, an.y + off.y, an.z + off.z);
        }
        Vec3 last = animated[bones.length - 1];
        Vec3 tipAnim;
        double tipDistance;
        if (loneTip != null) {
            tipAnim = loneTip;
            tipDistance = loneTip.distanceTo(last);
        } else {
            // This branch always has at least two bones: single bones without a far end are never
            // resolved, and head-led chains need two.
            Vec3 seg = last.subtract(animated[bones.length - 2]);
            double segLen = seg.length();
            // params.tip() is in world blocks; tipDistance is in model units.
            tipDistance = (params.tip() > 0.0 ? params.tip() : segLen * scale) / Math.max(scale, 1e-6);
            tipAnim = segLen < 1e-9 ? last : last.add(seg.scale(tipDistance / segLen));
        }
        chain.offset(bones.length, blend, off);
        if (ease >= 1f) state.drawn[bones.length].set(off);
        else off.set(state.drawn[bones.length].lerp(off, ease));
        toModel.transformDirection(off);
        corrected[bones.length] = new Vec3(tipAnim.x + off.x, tipAnim.y + off.y, tipAnim.z + off.z);

        if (FaunaLayers.drawing(FaunaLayers.PARTS)) {
            drawParticles(self.getId(), state, params, bones.length);
        }

        ChainWatch.drawTrails(self.getId());

        Vec3[] current = state.current;
        // An anchored head-led chain keeps its head's animated orientation
        // instead of aiming the head bone.
        boolean headLocked = params.headLed() && chain.anchored();
        int lastAimed = headLocked ? bones.length - 2 : bones.length - 1;
        AzBone headBone = bones[bones.length - 1];
        Quaternionf headAnimWorld = headLocked
                ? new Quaternionf(BoneFk.orthonormalRotation(parents[bones.length - 1])).mul(BoneFk.localQuat(headBone))
                : null;
        if (headLocked && body != null) {
            double roll = AttitudePass.rollRadians(body);
            if (Math.abs(roll) > 1.0e-4) {
                // Remove the body's roll from the held head orientation.
                Footing foot = frame.footing();
                // Rotating by the conjugate of a roll-only model rotation takes the body's roll
                // back out of the held orientation.
                Quaternionf fx = Attitude.modelRotation(
                        frame.modelToStand(), Mth.rotLerp(frame.partialTick, foot.yawO(), foot.yaw()), 0.0, roll);
                fx.conjugate();
                headAnimWorld = fx.mul(headAnimWorld);
            }
        }
        long aimClock = CLOCK_AIM.start();
        for (int i = 0; i <= lastAimed; i++) {
            // Each bone's pose is recomputed from the previous bone, because aiming bone i-1 moved
            // bone i. This writes current[i] and current[i+1].
            fkFrom(ancestors, anc, bones, Math.max(0, i - 1), Math.min(i + 1, bones.length - 1), current, parents);
            Vec3 currentChild;
            if (i + 1 < bones.length) {
                currentChild = current[i + 1];
            } else if (loneTip != null) {
                currentChild = loneTip(state, parents[0], bones[0]);
            } else {
                // The tip is extended along the last segment by tipDistance. A zero-length segment
                // falls back to the +z direction.
                Vec3 d = current[i].subtract(current[i - 1]);
                double len = d.length();
                currentChild = len < 1e-9 ? current[i].add(0.0, 0.0, tipDistance) : current[i].add(d.scale(tipDistance / len));
            }
            aim(bones[i], parents[i], current[i], currentChild, corrected[i + 1]);
            // All three rotation axes of an aimed bone are recorded as corrections.
            capture(frame, bones[i].getName());
        }
        if (headLocked) {
            // The head's parent pose is refreshed after the last aim, so the locked orientation is
            // solved against the final neck.
            fkFrom(ancestors, anc, bones, Math.max(0, bones.length - 2), bones.length - 1, current, parents);
            BoneFk.lockWorldOrientation(headBone, parents[bones.length - 1], headAnimWorld);
            capture(frame, headBone.getName());
        }
        CLOCK_AIM.end(aimClock);
        state.frameMicros += ((System.nanoTime() - passStart) / 1000.0 - state.frameMicros) * TIMING_RATE;
    }

    private static final double TIMING_RATE = 1.0 / 30.0;
    private static final PerfClock.Section CLOCK_STEP = PerfClock.client("rig.chain.step");
    private static final PerfClock.Section CLOCK_PROBE = PerfClock.client("rig.chain.probe");
    private static final PerfClock.Section CLOCK_GATHER = PerfClock.client("rig.chain.gather");
    private static final PerfClock.Section CLOCK_FK = PerfClock.client("rig.chain.fk");
    private static final PerfClock.Section CLOCK_AIM = PerfClock.client("rig.chain.aim");

    // ---------------- aiming one bone at world targets ----------------

    /**
     * Cosine below which the current and target child directions count as
     * nearly reversed and the aim is skipped.
     */
    private static final float AIM_REFUSE_COS = -0.94f;

    /**
     * This is shared scratch for aim(), so calls must not overlap.
     */
    private static final Vector3f AIM_A = new Vector3f();
    private static final Vector3f AIM_B = new Vector3f();

    /**
     * Rotate a bone so its child direction swings from where the child is
     * now to the target. Skipped for degenerate or nearly reversed directions.
     */
    private static void aim(AzBone rotating, Matrix4f parentChain, Vec3 joint,
                            Vec3 currentChild, Vec3 target) {
        float jx = (float) joint.x, jy = (float) joint.y, jz = (float) joint.z;
        float cx = (float) currentChild.x, cy = (float) currentChild.y, cz = (float) currentChild.z;
        float tx = (float) target.x, ty = (float) target.y, tz = (float) target.z;
        Vector3f a = AIM_A.set(cx - jx, cy - jy, cz - jz);
        Vector3f b = AIM_B.set(tx - jx, ty - jy, tz - jz);
        if (a.lengthSquared() < 1e-9f || b.lengthSquared() < 1e-9f) return;
        // A cosine of -0.94 is about 160 degrees. Beyond that the swing axis is poorly defined, so
        // the bone keeps its current rotation.
        if (a.normalize().dot(b.normalize()) < AIM_REFUSE_COS) return;
        BoneFk.aimBone(rotating, parentChain, jx, jy, jz, cx, cy, cz, tx, ty, tz);
    }

    // ---------------- geometry helpers ----------------

    /**
     * A sphere's push out of the blocks, then sideways out of the body's box
     * when there is one.
     */
    private static Vec3 pushOut(GatherCache.Source world, Vec3 point, double radius, AABB bodyBox,
                                GatherCache gathers, int index) {
        Penetration.Push push = Penetration.sphere(null, point, radius, 0,
                query -> boxes(world, gathers, index, query));
        Vec3 out = push.push();
        if (bodyBox != null) {
            out = out.add(Penetration.sideways(point.add(out), radius, bodyBox));
        }
        return out;
    }

    /**
     * Block boxes for a query: gathered directly for a negative index,
     * otherwise through that particle's cache.
     */
    private static List<AABB> boxes(GatherCache.Source world, GatherCache gathers, int index, AABB query) {
        return index < 0 ? world.gather(GatherCache.view(query)) : gathers.boxes(index, query, world);
    }

    private static void drawParticles(int entityId, ChainState state, PointChain.Params params, int bones) {
        PointChain chain = state.chain;
        // Simulated chain in green.
        for (int i = 1; i < chain.total(); i++) {
            Vec3 a = chain.worldPoint(i - 1), b = chain.worldPoint(i);
            LegReachDebugRenderer.line(entityId, a.x, a.y, a.z, b.x, b.y, b.z, 0.2f, 1f, 0.2f);
        }
        // Targets of the last step in grey, with the root direction in magenta.
        if (state.worldAtStep != null) {
            Vec3[] w = state.worldAtStep;
            for (int i = 1; i < w.length; i++) {
                LegReachDebugRenderer.line(entityId, w[i - 1].x, w[i - 1].y, w[i - 1].z,
                        w[i].x, w[i].y, w[i].z, 0.5f, 0.5f, 0.5f);
            }
            if (w.length >= 2) {
                Vec3 dir = w[1].subtract(w[0]);
                if (dir.lengthSqr() > 1.0e-9) {
                    Vec3 tipRest = w[0].add(dir.normalize().scale(2.0));
                    LegReachDebugRenderer.line(entityId, w[0].x, w[0].y, w[0].z,
                        tipRest.x, tipRest.y, tipRest.z, 1f, 0.2f, 1f);
                }
            }
        }
        for (int i = 0; i < chain.total(); i++) {
            Vec3 p = chain.worldPoint(i);
            double r = chain.radius(i);
            boolean tip = i >= bones;
            boolean anchor = params.headLed() && i == bones - 1 && chain.anchored();
            float cr = chain.contact(i) ? 1f : 0.2f;
            float cg = chain.contact(i) ? 0.6f : 1f;
            float cb = 0.2f;
            if (anchor) { cr = 1f; cg = 1f; cb = 0.3f; }
            LegReachDebugRenderer.sphere(entityId, p.x, p.y, p.z, tip ? r * 0.5 : r, cr, cg, cb);
            if (anchor) {
                LegReachDebugRenderer.sphere(entityId, p.x, p.y, p.z, r * 1.3, cr, cg, cb);
            }
        }
    }

    /** Gathers block boxes from the sampler, timed. */
    private static List<AABB> gather(BlockSampler sampler, AABB region) {
        long gatherClock = CLOCK_GATHER.start();
        List<AABB> out = sampler.gather(region);
        CLOCK_GATHER.end(gatherClock);
        return out;
    }

    // ---------------- coordinate scale ----------------

    /** Block units per model unit, read off the matrix's first column; 1 when degenerate. */
    private static double renderScale(Matrix4f m) {
        // This is the length of the first column, so it assumes uniform scale. Example: a 1/16
        // model scale gives 0.0625.
        double s = Math.sqrt((double) m.m00() * m.m00() + (double) m.m01() * m.m01() + (double) m.m02() * m.m02());
        return s < 1e-6 ? 1.0 : s;
    }

    /** Model position → world position (offset included). */
    private static Vec3 toWorld(Matrix4f toWorld, Vec3 offset, Vec3 p) {
        Vector3f v = toWorld.transformPosition(toF(p));
        return new Vec3(v.x() + offset.x, v.y() + offset.y, v.z() + offset.z);
    }

    /** World position → model position, the inverse of {@link #toWorld}. */
    private static Vec3 toModel(Matrix4f toModel, Vec3 offset, Vec3 p) {
        Vector3f v = toModel.transformPosition(
                new Vector3f((float) (p.x - offset.x), (float) (p.y - offset.y), (float) (p.z - offset.z)));
        return new Vec3(v.x(), v.y(), v.z());
    }

    /** Arcs the animated points by {@code lift} in world space, in place. */
    private static void arcPose(Vec3[] animated, double lift, Matrix4f toWorld, Matrix4f toModel,
                                Vec3 offset) {
        Vec3[] world = new Vec3[animated.length];
        for (int i = 0; i < animated.length; i++) world[i] = toWorld(toWorld, offset, animated[i]);
        Vec3 axis = TargetLift.axis(world);
        if (axis == null) return;
        Vec3[] lifted = TargetLift.arced(world, axis, lift);
        // This overwrites the caller's array.
        for (int i = 0; i < animated.length; i++) animated[i] = toModel(toModel, offset, lifted[i]);
    }

    /** Each chain bone's index in the top-down ancestor list, or -1 when it is not found. */
    static int[] ancestorIndex(List<AzBone> ancestors, AzBone[] bones) {
        int[] anc = new int[bones.length];
        Arrays.fill(anc, -1);
        int k = 0;
        // Bones are matched in order, so they must appear top-down in the ancestor list. Once one
        // bone is not found, it and every later bone stay -1.
        for (int i = 0; i < ancestors.size() && k < bones.length; i++) {
            if (ancestors.get(i).getName().equals(bones[k].getName())) anc[k++] = i;
        }
        return anc;
    }

    /**
     * FK for chain points {@code from..to}, seeded from the stored parent
     * pose of {@code from}.
     */
    static void fkFrom(List<AzBone> ancestors, int[] anc, AzBone[] bones, int from, int to,
                       Vec3[] targets, Matrix4f[] parents) {
        // Without the seed bone's index or its stored pose there is nothing to chain from, and the
        // targets are left unchanged.
        if (anc[from] < 0 || parents[from] == null) return;
        Matrix4f accum = ACCUM.set(parents[from]);
        int k = from;
        Vector3f joint = JOINT;
        for (int a = anc[from]; a < ancestors.size() && k <= to; a++) {
            AzBone b = ancestors.get(a);
            if (a == anc[k]) {
                // The joint and the parent pose are taken before this bone's own local transform
                // is applied, so parents[k] excludes bone k.
                accum.transformPosition(BoneFk.offsetPoint(b, joint));
                targets[k] = new Vec3(joint.x(), joint.y(), joint.z());
                if (parents[k] == null) {
                    parents[k] = new Matrix4f(accum);
                } else {
                    parents[k].set(accum);
                }
                k++;
            }
            BoneFk.mulLocal(accum, b);
        }
    }

    private static final Matrix4f ACCUM = new Matrix4f();
    private static final Vector3f JOINT = new Vector3f();

    /**
     * Forward kinematics from the model root down the chain, writing each
     * chain bone's joint position and parent pose.
     */
    static void fk(AzBakedModel model, AzBone[] bones, Vec3[] targets, Matrix4f[] parents) {
        List<AzBone> chain = BoneFk.ancestorsTopDown(bones[bones.length - 1], model);
        Matrix4f accum = ACCUM.identity();
        Vector3f joint = JOINT;
        int k = 0;
        for (AzBone b : chain) {
            if (k < bones.length && b.getName().equals(bones[k].getName())) {
                accum.transformPosition(BoneFk.offsetPoint(b, joint));
                targets[k] = new Vec3(joint.x(), joint.y(), joint.z());
                if (parents[k] == null) {
                    parents[k] = new Matrix4f(accum);
                } else {
                    parents[k].set(accum);
                }
                k++;
            }
            BoneFk.mulLocal(accum, b);
        }
        // Bones the walk did not reach get neutral values rather than null.
        for (int i = k; i < bones.length; i++) {
            if (targets[i] == null) targets[i] = Vec3.ZERO;
            if (parents[i] == null) parents[i] = new Matrix4f();
        }
    }

    private static Vector3f toF(Vec3 v) {
        return new Vector3f((float) v.x, (float) v.y, (float) v.z);
    }

    private static void capture(RigFrame frame, String bone) {
        if (frame.write.has(bone)) {
            frame.write.correct(bone, BoneAxis.ROT_X);
            frame.write.correct(bone, BoneAxis.ROT_Y);
            frame.write.correct(bone, BoneAxis.ROT_Z);
        }
    }
}

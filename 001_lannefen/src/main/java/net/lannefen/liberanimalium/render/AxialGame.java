/*
 * Adapts a live Minecraft entity, its creature body, body plan and rig frame into the AxialHost
 * queries that Axial chain stages read, turning platform vectors and boxes into the chain's own
 * math types. bind stores all four references and must run before any query, because every method
 * reads those fields; one instance is retargeted per pass, so answers reflect whatever was last
 * bound. blocks() wraps a fresh block sampler for world collision reads and change tracking.
 * Queries such as asleep, flying, aquatic, turns and omega read body directly, so they are only
 * valid when creature() is true.
 */
package net.lannefen.liberanimalium.render;

import java.util.List;
import java.util.function.UnaryOperator;

import net.lannefen.liberanimalium.anim.core.axial.AxialChain;
import net.lannefen.liberanimalium.anim.core.axial.stage.AxialHost;
import net.lannefen.liberanimalium.anim.core.math.Box;
import net.lannefen.liberanimalium.anim.core.math.GameMath;
import net.lannefen.liberanimalium.anim.core.math.Vec3;
import net.lannefen.liberanimalium.anim.rig.BlockChanges;
import net.lannefen.liberanimalium.anim.rig.BlockSampler;
import net.lannefen.liberanimalium.anim.rig.Footing;
import net.lannefen.liberanimalium.anim.rig.LevelGroundOracle;
import net.lannefen.liberanimalium.anim.rig.RigFrame;
import net.lannefen.liberanimalium.body.BodyPlan;
import net.lannefen.liberanimalium.body.PartSpec;
import net.lannefen.liberanimalium.body.locomotion.WaterEngine;
import net.lannefen.liberanimalium.body.physics.PhysicsSheet;
import net.lannefen.liberanimalium.body.state.TransportMode;
import net.lannefen.liberanimalium.body.stats.FaunaStatSheet;
import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.chassis.component.FaunaFlightRotationComponent;
import net.lannefen.liberanimalium.config.WindSettings;
import net.lannefen.liberanimalium.interop.Winds;
import net.lannefen.liberanimalium.util.PerfClock;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;

import org.joml.Matrix4f;

/**
 * The {@link AxialHost} for the game-coupled Axial chains. Render-only: it binds the
 * live frame, the body, and the level; {@link #bind} retargets it per pass.
 */
final class AxialGame implements AxialHost {

    private RigFrame frame;
    private Entity self;
    /**
     * Null when the bound entity is not a creature; creature, grounded, flowSpeed and crab branch
     * on this.
     */
    private FaunaBase body;
    private BodyPlan plan;

    /**
     * Returns this so a caller can bind and query in one expression; every earlier binding is
     * replaced.
     */
    AxialGame bind(RigFrame frame, Entity self, FaunaBase body, BodyPlan plan) {
        this.frame = frame;
        this.self = self;
        this.body = body;
        this.plan = plan;
        return this;
    }

    /**
     * Component-wise conversion from the platform vector to the chain's Vec3 type.
     */
    static Vec3 fromGame(net.minecraft.world.phys.Vec3 v) {
        return new Vec3(v.x, v.y, v.z);
    }

    /** The world read, adapted over a fresh {@link BlockSampler}. */
    AxialHost.Blocks blocks() {
        // A new sampler per call, so the bounds set by begin belong only to this returned view.
        final BlockSampler sampler = new BlockSampler();
        return new AxialHost.Blocks() {
            @Override
            public void begin(Box bounds) {
                // begin must precede gather; the sampler reads around the entity bound at call
                // time.
                sampler.begin(self, bounds);
            }

            @Override
            public List<Box> gather(Box want) {
                // Only the sampler's gather is timed, under the gather section.
                long t = CLOCK_GATHER.start();
                List<Box> out = sampler.gather(want);
                CLOCK_GATHER.end(t);
                return out;
            }

            @Override
            public long mark() {
                // The returned mark is the token later passed to changedSince.
                return BlockChanges.mark();
            }

            // Worked bound: minX 3.0 floors from 2.9999999 to 2, minus 1 gives 1; maxX 5.0 floors
            // from 5.0000001 to 5, plus 1 gives 6, so blocks 1 through 6 are checked.
            @Override
            public boolean changedSince(Box bounds, long mark) {
                // Inflate by the gather's epsilon so a change AT the bound reads as a change
                // (never a silent under-read).
                return BlockChanges.changedSince(mark, GameMath.floor(bounds.minX - 1.0E-7) - 1,
                        GameMath.floor(bounds.minY - 1.0E-7) - 1, GameMath.floor(bounds.minZ - 1.0E-7) - 1,
                        GameMath.floor(bounds.maxX + 1.0E-7) + 1, GameMath.floor(bounds.maxY + 1.0E-7) + 1,
                        GameMath.floor(bounds.maxZ + 1.0E-7) + 1);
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
    }

    @Override
    public int tick() {
        return self.tickCount;
    }

    @Override
    public double x() {
        return self.getX();
    }

    @Override
    public double y() {
        return self.getY();
    }

    @Override
    public double z() {
        return self.getZ();
    }

    /**
     * The previous-tick position, paired with x, y and z for partial-tick interpolation.
     */
    @Override
    public double xo() {
        return self.xo;
    }

    @Override
    public double yo() {
        return self.yo;
    }

    @Override
    public double zo() {
        return self.zo;
    }

    @Override
    public boolean descending() {
        return self.isDescending();
    }

    @Override
    public Box box() {
        // Copies the entity's bounding box corner by corner.
        AABB b = self.getBoundingBox();
        return new Box(b.minX, b.minY, b.minZ, b.maxX, b.maxY, b.maxZ);
    }

    @Override
    public boolean creature() {
        return body != null;
    }

    @Override
    public boolean asleep() {
        return body.asleep();
    }

    @Override
    public boolean flying() {
        return body.isFlying();
    }

    @Override
    public boolean grounded() {
        // Without a body the entity's own ground flag decides; with one, climbing also counts as
        // grounded.
        return body == null ? self.onGround() : body.getTransportMode() == TransportMode.GROUNDED || body.isClimbing();
    }

    @Override
    public boolean aquatic() {
        return body.isAquatic();
    }

    @Override
    public double flowSpeed() {
        // Infinity when there is no body; otherwise the flying speed attribute, floored at 0.15,
        // so an attribute of 0.1 yields 0.15.
        return body == null ? Double.POSITIVE_INFINITY
                : Math.max(0.15F, body.getAttributeValue(Attributes.FLYING_SPEED));
    }

    @Override
    public double waterTopSpeed() {
        // A missing stat sheet gives 1.0; the 0.001 floor keeps the speed positive for callers
        // that divide by it.
        FaunaStatSheet stats = body.getStatSheet();
        return stats == null ? 1.0 : Math.max(0.001, WaterEngine.topSpeed(body, stats));
    }

    @Override
    public AxialChain.Breeze breeze() {
        // Returns null when unbound, when sway is not positive (the negated test also rejects NaN)
        // or when the sampled air is near still.
        if (self == null) return null;
        double sway = WindSettings.now().sway();
        if (!(sway > 0.0)) return null;
        // Air is sampled at the entity's mid-height.
        net.minecraft.world.phys.Vec3 air = Winds.air(self.level(), self.getX(), self.getY() + self.getBbHeight() * 0.5, self.getZ());
        if (air.lengthSqr() < 1.0E-12) return null;
        PhysicsSheet.Chains c = wind().chains();
        // Grip scales with the configured sway; the other chain coefficients pass through from the
        // wind sheet.
        return new AxialChain.Breeze(fromGame(air),
                c.grip() * sway, c.swell(), c.side(), c.up(), c.rate(), c.lag());
    }

    @Override
    public double crab(float partial) {
        // Uses the second element of the flight component's wind lean; 0 when there is no body or
        // no such component.
        if (body == null) return 0.0;
        FaunaFlightRotationComponent rot = body.componentRegistry.get(FaunaFlightRotationComponent.class);
        return rot == null ? 0.0 : rot.windLean(partial)[1];
    }

    private PhysicsSheet.Wind wind() {
        // Falls back to the default wind sheet until physics sheets have loaded.
        return PhysicsSheet.loaded() ? PhysicsSheet.of(self).wind() : PhysicsSheet.Wind.DEFAULT;
    }

    @Override
    public double crabBow() {
        return wind().crabLine().bow();
    }

    @Override
    public double crabTail() {
        return wind().crabLine().tail();
    }

    @Override
    public UnaryOperator<Vec3> groundRide() {
        UnaryOperator<net.minecraft.world.phys.Vec3> ride = body.groundRide();
        // A null ride passes through as null.
        if (ride == null) return null;
        // Adapt the platform reseat at the boundary; stages above stay Minecraft-free.
        return p -> fromGame(ride.apply(new net.minecraft.world.phys.Vec3(p.x, p.y, p.z)));
    }

    @Override
    public Double partWidth(String bone) {
        // Width of the first part whose bone name matches; null when there is no plan or no match.
        if (plan == null) return null;
        for (PartSpec part : plan.parts())
            if (part.bone().equals(bone)) return (double) part.width();
        return null;
    }

    @Override
    public double terrainPitchRadians() {
        return AttitudePass.terrainPitchRadians(body);
    }

    @Override
    public double rollRadians() {
        return AttitudePass.rollRadians(body);
    }

    @Override
    public boolean footed() {
        // Guard for footYaw, which reads the footing without a null check.
        return frame.footing() != null;
    }

    @Override
    public float footYaw(float partial) {
        Footing foot = frame.footing();
        // Interpolates between the previous and current footing yaw at the partial tick.
        return GameMath.rotLerp(partial, foot.yawO(), foot.yaw());
    }

    @Override
    public Matrix4f modelToStand() {
        return frame.modelToStand();
    }

    @Override
    public boolean turns() {
        // Guard for omega, which assumes the flight rotation component is present.
        return body.componentRegistry.get(FaunaFlightRotationComponent.class) != null;
    }

    @Override
    public Vec3 omega(int back) {
        // back selects how far back in history the angular velocity is read, with zero extra lag.
        return fromGame(body.componentRegistry.get(FaunaFlightRotationComponent.class).getLocalOmegaAtLag(back, 0.0f));
    }

    @Override
    public double chainSupport(double x, double z, double yHint, double probe) {
        return LevelGroundOracle.INSTANCE.chainSupport(self, x, z, yHint, probe);
    }

    @Override
    public double submerged(Vec3 centre, double rad) {
        // Fraction of the sphere below the water surface. In water, the surface is the
        // top of the centre's cell, or treated as fully under when water continues above.
        // Just above water, the surface of the cell below is read; over dry land it is 0.
        Level level = self.level();
        // Worked case: centre y 64.3 in cell 64, no water above, fluid height 0.9, radius 1.0:
        // surface 64.9, bottom 63.3, fraction (64.9 - 63.3) / 2.0 = 0.8.
        BlockPos at = BlockPos.containing(centre.x, centre.y, centre.z);
        FluidState here = level.getFluidState(at);
        double surface;
        if (here.is(FluidTags.WATER)) {
            if (level.getFluidState(at.above()).is(FluidTags.WATER))
                surface = at.getY() + 2.0; // a water column: fully under
            else
                surface = at.getY() + here.getHeight(level, at);
        } else {
            // The centre sits just above the water: read the surface of the cell below.
            BlockPos below = at.below();
            FluidState under = level.getFluidState(below);
            if (!under.is(FluidTags.WATER))
                return 0.0; // no water below: out
            surface = below.getY() + under.getHeight(level, below);
        }
        // The floor keeps a zero or negative radius from dividing by zero; the result is clamped
        // to 0 through 1.
        double r = Math.max(0.001, rad);
        return Math.max(0.0, Math.min(1.0, (surface - (centre.y - r)) / (2 * r)));
    }

    @Override
    public boolean watching() {
        // Whether this entity's id is currently being watched by the chain inspector.
        return ChainWatch.watching(self.getId());
    }

    @Override
    public void sample(String label, AxialChain chain, AxialChain.Params params, double[] coordinate, double scale) {
        // Samples are tagged with the entity's tick and its current rig level-of-detail name.
        ChainWatch.sample(self.tickCount, label, chain, params, coordinate, scale, 0, RigLod.of(self).name());
    }

    // -- perf clocks --

    private static final PerfClock.Section CLOCK_DRIVE = PerfClock.client("rig.axial.drive");
    /**
     * DRIVE, STEP and AIM map to these sections in clockEnd; gather is timed directly inside
     * blocks().
     */
    private static final PerfClock.Section CLOCK_STEP = PerfClock.client("rig.axial.step");
    private static final PerfClock.Section CLOCK_AIM = PerfClock.client("rig.axial.aim");
    private static final PerfClock.Section CLOCK_GATHER = PerfClock.client("rig.axial.gather");

    @Override
    public long clockStart() {
        return System.nanoTime();
    }

    @Override
    public void clockEnd(AxialHost.Clock section, long t) {
        switch (section) {
            case DRIVE -> CLOCK_DRIVE.end(t);
            case STEP -> CLOCK_STEP.end(t);
            case AIM -> CLOCK_AIM.end(t);
            // Any other section is ignored and records nothing.
            default -> {
            }
        }
    }
}

package net.lannefen.liberanimalium.attack.sim;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntPredicate;

import net.lannefen.liberanimalium.attack.data.AttackDefinition;
import net.lannefen.liberanimalium.attack.data.EmitterConfig;
import net.lannefen.liberanimalium.attack.data.ProjectileEmitter;
import net.lannefen.liberanimalium.attack.data.VisualEmitter;
import net.lannefen.liberanimalium.attack.movement.MovementModifier;
import net.lannefen.liberanimalium.attack.runtime.AttackInvoker;
import net.lannefen.liberanimalium.attack.runtime.AttackPhaseClock;
import net.lannefen.liberanimalium.chassis.component.ranged.OmniAttackHandler;
import net.minecraft.world.phys.Vec3;

/**
 * The breath as a pure function of advance time. It spawns, steps, and expires
 * particles and ballistic bodies with no reference to the wearer; every spawn is
 * seeded from the run seed, emitter, tick and ordinal. Call {@link #advance} once
 * per tick.
 *
 * <p>A projectile emitter's {@code emission} places the body it launches; the
 * body then flies along {@code direction} at the emitter's speed.
 */
public final class BreathSim {

    private final List<BreathParticle> particles = new ArrayList<>();
    private final List<Body> bodies = new ArrayList<>();
    private int tick;
    /**
     * Every new sim starts from the same run seed, so its breaths repeat until reroll is called.
     */
    private long runSeed = 1L;
    private int bodySerial;

    /** A projectile the sim launches along its trajectory. It deals no damage and
     *  vanishes on impact or expiry; projectile-anchored particles trail it. */
    public static final class Body {
        public final int id, emitterIndex;
        public final float chargeScale;
        public double x, y, z, px, py, pz, vx, vy, vz;
        public int age;
        /** Launch point, used to measure the distance to impact. */
        public final Vec3 origin;
        Body(int id, int emitterIndex, float chargeScale, Vec3 at, Vec3 velocity) {
            this.id = id; this.emitterIndex = emitterIndex; this.chargeScale = chargeScale;
            this.x = this.px = at.x; this.y = this.py = at.y; this.z = this.pz = at.z;
            this.vx = velocity.x; this.vy = velocity.y; this.vz = velocity.z;
            this.origin = at;
        }
        public Vec3 pos() { return new Vec3(x, y, z); }
        public Vec3 velocity() { return new Vec3(vx, vy, vz); }
    }

    public List<BreathParticle> particles() { return particles; }

    public List<Body> bodies() { return bodies; }

    public int tick() { return tick; }

    /**
     * The run seed is kept, so after clear the same breath replays from tick 0.
     */
    public void clear() { particles.clear(); bodies.clear(); tick = 0; bodySerial = 0; }

    /** A fresh seed: the next breath is a different roll, the old one discarded. */
    public void reroll() { runSeed = runSeed * 6364136223846793005L + 1442695040888963407L; clear(); }

    /**
     * Advance one tick. Emitters are spawned from the current {@code phase} and
     * {@code progress}, then the whole field is stepped one tick.
     *
     * @param def      the definition being run
     * @param origin   where the aspect is anchored this tick
     * @param direction the firing direction
     * @param phase    the beat the phase clock is on
     * @param progress the phase clock's progress, 0–1
     * @param active   whether emitter {@code i} is audible this tick — a muted
     *                 emitter spawns nothing, though particles it spawned earlier
     *                 keep moving; {@code null} means all are audible
     * @param impactRange distance from launch at which a body lands; 0 or less never lands
     */
    public void advance(AttackDefinition def, Vec3 origin, Vec3 direction,
            AttackPhaseClock.Phase phase, float progress, IntPredicate active, double impactRange) {
        // With no definition nothing happens, and the tick does not advance.
        if (def == null) return;
        final IntPredicate audible = active == null ? i -> true : active;
        // Spawning comes before stepping, so particles and bodies born this tick are stepped once
        // in the same call. The tick is incremented last, so the first call spawns and seeds with
        // tick 0.
        spawnSourceSwarm(def, origin, direction, phase, progress, audible);
        spawnBodies(def, origin, direction, phase, progress, audible);
        stepParticles();
        stepBodies(def, audible, impactRange);
        tick++;
    }

    private void spawnSourceSwarm(AttackDefinition def, Vec3 origin, Vec3 direction,
            AttackPhaseClock.Phase phase, float progress, IntPredicate audible) {
        if (phase == AttackPhaseClock.Phase.IDLE) return;
        List<EmitterConfig> emitters = def.emitters();
        for (int i = 0; i < emitters.size(); i++) {
            if (!(emitters.get(i) instanceof VisualEmitter v)) continue;
            if (!v.isSourceAnchored() || !audible.test(i)) continue;
            if (!OmniAttackHandler.replaysThisTick(v, phase, tick)) continue;
            emit(v, i, origin, direction, progress);
        }
    }

    private void spawnBodies(AttackDefinition def, Vec3 origin, Vec3 direction,
            AttackPhaseClock.Phase phase, float progress, IntPredicate audible) {
        // Bodies launch only in phases other than IDLE and CHARGE.
        if (phase == AttackPhaseClock.Phase.IDLE || phase == AttackPhaseClock.Phase.CHARGE) return;
        List<EmitterConfig> emitters = def.emitters();
        for (int i = 0; i < emitters.size(); i++) {
            if (!(emitters.get(i) instanceof ProjectileEmitter p)) continue;
            if (!audible.test(i)) continue;
            // A rate below 1 counts as 1. With rate 4, launches happen on ticks 0, 4, 8 and so on.
            if (tick % Math.max(1, p.emission().rateTicks()) != 0) continue;
            // This check runs once per emitter, before its batch. A batch is then added whole, so
            // 64 live bodies plus a count-3 batch gives 67.
            if (bodies.size() > 64) continue;
            // Outside FIRE the body scale follows progress, with a floor of 0.05.
            float scale = phase == AttackPhaseClock.Phase.FIRE ? 1f : Math.max(0.05f, progress);
            // A count below 1 still launches one body.
            for (int n = 0; n < Math.max(1, p.emission().count()); n++) {
                long s = BreathRandom.seedFor(runSeed, i, tick, n);
                BreathRandom rng = new BreathRandom(s);
                Vec3 off = p.emission().sampleOffset(direction, rng);
                // A near-zero direction falls back to +z at the emitter's speed. The offset above
                // was still sampled from the raw direction.
                Vec3 vel = direction.lengthSqr() < 1.0e-8
                        ? new Vec3(0, 0, p.sim().speed())
                        : direction.normalize().scale(p.sim().speed());
                // Ids start at 1 and restart after clear.
                bodies.add(new Body(++bodySerial, i, scale, origin.add(off), vel));
            }
        }
    }

    private void emit(VisualEmitter v, int emitterIndex, Vec3 origin, Vec3 direction, float progress) {
        int count = AttackInvoker.scaledCount(v.emission().count(), v, progress);
        float scale = AttackInvoker.scaledSize(v, progress);
        for (int n = 0; n < count; n++) {
            // This returns from the current batch only. Later emit calls also stop at once while
            // the list stays at the cap.
            if (particles.size() >= 20000) return;   // runaway guard
            long seed = BreathRandom.seedFor(runSeed, emitterIndex, tick, n);
            particles.add(BreathStepper.spawn(v, origin, direction, scale, emitterIndex, seed));
        }
    }

    private void stepParticles() {
        // Walking backwards lets remove(i) run without skipping the next element.
        for (int i = particles.size() - 1; i >= 0; i--) {
            BreathParticle p = particles.get(i);
            // An expired particle is dropped before it moves or cools.
            if (!BreathStepper.tick(p)) { particles.remove(i); continue; }
            BreathStepper.advance(p);
            BreathStepper.settle(p);
        }
    }

    private void stepBodies(AttackDefinition def, IntPredicate audible, double impactRange) {
        List<EmitterConfig> emitters = def.emitters();
        for (int i = bodies.size() - 1; i >= 0; i--) {
            Body b = bodies.get(i);
            // A body whose emitter index is out of range, or no longer names a projectile emitter,
            // is dropped.
            ProjectileEmitter p = emitters.size() > b.emitterIndex
                    && emitters.get(b.emitterIndex) instanceof ProjectileEmitter pe ? pe : null;
            if (p == null) { bodies.remove(i); continue; }
            // Age is raised before the modifiers run, so on its first step a body is seen at age
            // 1.
            b.age++;
            // The emitter's movement modifiers steer the body's velocity.
            Vec3 vel = new Vec3(b.vx, b.vy, b.vz);
            // Modifiers apply in list order, each taking the previous one's output.
            for (MovementModifier m : p.sim().movement()) vel = m.apply(vel, null, b.age);
            b.vx = vel.x; b.vy = vel.y; b.vz = vel.z;
            b.px = b.x; b.py = b.y; b.pz = b.z;
            b.x += b.vx; b.y += b.vy; b.z += b.vz;
            // Projectile-anchored visual emitters trail the body along its flight.
            for (int e = 0; e < emitters.size(); e++) {
                if (!(emitters.get(e) instanceof VisualEmitter v)) continue;
                if (!v.isProjectileAnchored() || !audible.test(e)) continue;
                // The trail uses the body's age and velocity, not the sim tick and the firing
                // direction. It always spawns at progress 1.
                if (b.age % Math.max(1, v.emission().rateTicks()) == 0)
                    emit(v, e, b.pos(), b.velocity(), 1f);
            }
            // This is the straight-line distance from the launch point after this tick's move, not
            // the path length.
            boolean landed = impactRange > 0 && b.pos().distanceTo(b.origin) >= impactRange;
            // With a lifetime of 20, a body that never lands is removed on its 21st step. Expiry
            // fires no impact emitters; only landing does.
            if (landed || b.age > p.sim().lifetimeTicks()) {
                // Impact-anchored emitters fire where the body lands, then the
                // body is spent.
                if (landed) {
                    for (int e = 0; e < emitters.size(); e++) {
                        if (!(emitters.get(e) instanceof VisualEmitter v)) continue;
                        if (v.isImpactAnchored() && audible.test(e))
                            emit(v, e, b.pos(), Vec3.ZERO, 1f);
                    }
                }
                bodies.remove(i);
            }
        }
    }

    /** Count of live particles per emitter index. */
    public int[] census(int emitterCount) {
        // A negative count gives an empty array. Particles whose index falls outside it are not
        // counted.
        int[] out = new int[Math.max(0, emitterCount)];
        for (BreathParticle p : particles) {
            if (p.emitterIndex >= 0 && p.emitterIndex < out.length) out[p.emitterIndex]++;
        }
        return out;
    }
}

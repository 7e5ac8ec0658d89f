package net.lannefen.liberanimalium.attack.sim;

import net.lannefen.liberanimalium.attack.data.EmitterSim;
import net.lannefen.liberanimalium.attack.data.render.RenderConfig;

/**
 * One visual particle of the breath. A simple mutable record.
 */
public final class BreathParticle {
    /**
     * Position, velocity and spin are advanced by BreathStepper; px..pz hold the position at the
     * start of the current tick.
     */
    public double x, y, z;
    /** previous-rendered position */
    public double px, py, pz;
    public double vx, vy, vz;
    public int age;
    public int life;
    public float temperature;
    public float rot, oRot, rotSpeed;
    public float scale = 1f;
    public int emitterIndex;
    /**
     * This is not the spawn seed. It holds the state of the salted spin stream, and each tick it
     * is replaced by the state left after stepping, so the draws continue one sequence.
     */
    public long seed;
    public boolean removed;

    /** Ticks still to wait before it starts moving.
     *  Stepped down each tick; the particle is frozen for as long as it stands >= 1. */
    public float delay;
    /** The freeze left on the tick it arrives (its birth delay until then) — rendering eases it in from this. */
    public float initialDelay;
    /** How much of the tick it actually moves: 0 while frozen, up to 1. */
    public float activeFraction = 1f;

    public EmitterSim sim;
    public RenderConfig render;

    public void setPos(double nx, double ny, double nz) { this.x = this.px = nx; this.y = this.py = ny; this.z = this.pz = nz; }
    public void setVel(double nx, double ny, double nz) { this.vx = nx; this.vy = ny; this.vz = nz; }
    public BreathRandom random() { return new BreathRandom(seed); }

    /**
     * A life of zero or less counts as fully spent, which also avoids dividing by zero. An age
     * past life clamps to 1.
     */
    public float lifeFraction() { return life <= 0 ? 1f : Math.min(1f, (float) age / life); }
}

package net.lannefen.liberanimalium.body.grip;

import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Quaternionfc;

/// Records a fauna's hips and torso each tick and eases them into a standing
/// pose. It also runs a damped spring that follows a beat.
public final class DrawnHips {
    /// The latest recorded instant; NaN until recorded.
    private double time = Double.NaN;
    /// The instant recorded before [#time]; NaN until two instants exist.
    private double timeO = Double.NaN;
    /// The hips at [#time] and at [#timeO].
    private Vec3 hips = Vec3.ZERO;
    private Vec3 hipsO = Vec3.ZERO;
    /// Where the torso was drawn at [#time].
    private Vec3 at = Vec3.ZERO;
    /// The body turn of the latest record.
    private final Quaternionf turn = new Quaternionf();
    /// The torso orientation of the latest record.
    private final Quaternionf torso = new Quaternionf();
    /// The tick of the last recording, for gap detection.
    private int notedTick = Integer.MIN_VALUE;
    /// The eased hips and torso behind the standing-ease below, with the
    /// previous tick's values for interpolation.
    private Vec3 eased = Vec3.ZERO;
    private Vec3 stood = Vec3.ZERO;
    private Vec3 stoodO = Vec3.ZERO;
    private final Quaternionf easedTorso = new Quaternionf();
    private final Quaternionf stoodTorso = new Quaternionf();
    private final Quaternionf stoodTorsoO = new Quaternionf();
    /// Whether the standing-ease has been seeded since the last gap.
    private boolean seen;
    /// The spring's clock; NaN until it first answers.
    private double springTime = Double.NaN;
    private Vec3 spring = Vec3.ZERO;
    private Vec3 springVelocity = Vec3.ZERO;
    /// The beat the spring last absorbed, so the steps toward a new beat
    /// blend from this one.
    private Vec3 springBeat = Vec3.ZERO;

    /// Blend of the per-tick standing-ease.
    private static final double EASE_T = 0.1;
    /// The largest step the spring integrates at.
    private static final double ACCUMULATOR_STEP = 0.05;
    /// Past this gap the spring restarts at the beat rather than integrating
    /// across it.
    private static final double ACCUMULATOR_MAX = 2.0;

    public void note(double time, int tick, Vec3 hips, Vec3 at, Quaternionfc turn, Quaternionfc torso) {
        // A second record at the same instant only overwrites the latest one. The previous pair is
        // left alone, so the extrapolation span never collapses to zero. On the first record NaN
        // != NaN holds, which moves NaN into timeO, so it stays NaN until a second instant exists.
        if (time != this.time) {
            timeO = this.time;
            hipsO = this.hips;
        }
        this.time = time;
        this.hips = hips;
        this.at = at;
        this.turn.set(turn);
        this.torso.set(torso);
        notedTick = tick;
    }

    /// Steps the standing-ease once per tick. More than two ticks without a
    /// record reset it and the spring. The first tick after a reset seeds it
    /// from the latest record.
    public void settle(int tick) {
        // The previous values are taken before any branch, so reset and seed ticks still give
        // interpolation a sound starting value.
        stoodO = stood;
        stoodTorsoO.set(stoodTorso);
        if (tick - notedTick > GripTuning.HIPS_STALE) {
            seen = false;
            // Current and previous are zeroed together, so stood(partialTick) does not blend from
            // a stale pose after a gap.
            stoodO = stood = eased = Vec3.ZERO;
            springTime = Double.NaN;
            return;
        }
        if (!seen) {
            seen = true;
            // The previous value is seeded too, so the first interpolated frame does not sweep in
            // from zero.
            eased = stood = stoodO = hips;
            easedTorso.set(torso);
            // set returns stoodTorsoO itself, so both the current and the previous torso take the
            // recorded torso.
            stoodTorso.set(stoodTorsoO.set(torso));
            return;
        }
        // This is a two-stage ease: eased chases the hips and stood chases eased. After a jump of
        // 1 in the hips, eased moves 0.1 and stood 0.01 on the first tick, which softens the
        // start.
        eased = eased.lerp(hips, EASE_T);
        stood = stood.lerp(eased, EASE_T);
        easedTorso.slerp(torso, (float) EASE_T);
        stoodTorso.slerp(easedTorso, (float) EASE_T);
    }

    /// Whether the standing-ease is seeded.
    public boolean seen() {
        return seen;
    }

    /// The eased hips, interpolated between the last two ticks.
    public Vec3 stood(float partialTick) {
        return stoodO.lerp(stood, partialTick);
    }

    /// The eased torso, interpolated between the last two ticks.
    public Quaternionf stoodTorso(float partialTick) {
        return new Quaternionf(stoodTorsoO).slerp(stoodTorso, partialTick);
    }

    /// The hips at the given instant. Extrapolation from the latest pair is
    /// used when the instant lies up to one unit past the latest record and
    /// the pair spans more than 1.0E-6 and at most 1.0. Otherwise the latest
    /// hips are returned.
    public Vec3 hips(double time) {
        if (time == this.time || Double.isNaN(timeO)) {
            return hips;
        }
        double span = this.time - timeO;
        double ahead = time - this.time;
        // The negated test also rejects a NaN span. A backwards or far instant falls back to the
        // latest hips.
        if (!(span > 1.0E-6) || span > 1.0 || ahead < 0.0 || ahead > 1.0) {
            return hips;
        }
        // Linear extrapolation. Example: hipsO (0,0,0) at time 0, hips (1,0,0) at time 1, asked at
        // 1.5: ahead 0.5 over span 1 gives (1.5,0,0).
        return hips.add(hips.subtract(hipsO).scale(ahead / span));
    }

    /// Where the torso was drawn: the recorded position at the recorded
    /// instant, otherwise the supplied one.
    public Vec3 at(double time, Vec3 otherwise) {
        return time == this.time ? at : otherwise;
    }

    /// A copy of the body turn of the latest record.
    public Quaternionf turn() {
        return new Quaternionf(turn);
    }

    /// Advances a damped spring to the given instant. It covers the span since
    /// its last answer in steps of at most [#ACCUMULATOR_STEP], and its target
    /// blends from the previous beat to this one. On a first call, a backwards
    /// instant or a gap beyond [#ACCUMULATOR_MAX], it restarts at the beat.
    public Vec3 answer(double time, Vec3 beat, double rate, double damping) {
        if (Double.isNaN(springTime) || time < springTime || time - springTime > ACCUMULATOR_MAX) {
            springTime = time;
            springBeat = beat;
            spring = beat;
            springVelocity = Vec3.ZERO;
            return spring;
        }
        // This returns before steps could be 0, which would divide by zero below.
        if (time == springTime) {
            return spring;
        }
        double span = time - springTime;
        // Example: a span of 0.12 gives ceil(2.4) = 3 steps of 0.04 each.
        int steps = (int) Math.ceil(span / ACCUMULATOR_STEP);
        double t = span / steps;
        double stiffness = rate * rate;
        // With stiffness rate², a damping of 1 is the critical damping of this spring.
        double drag = 2.0 * damping * rate;
        for (int i = 1; i <= steps; i++) {
            Vec3 driven = springBeat.lerp(beat, (double) i / steps);
            Vec3 pull = driven.subtract(spring).scale(stiffness).subtract(springVelocity.scale(drag));
            // The velocity is updated first and the position moves with the new velocity
            // (semi-implicit Euler), which keeps the small steps stable.
            springVelocity = springVelocity.add(pull.scale(t));
            spring = spring.add(springVelocity.scale(t));
        }
        springTime = time;
        springBeat = beat;
        return spring;
    }

    /// The spring's last answer, or zero before it first answers.
    public Vec3 answered() {
        return Double.isNaN(springTime) ? Vec3.ZERO : spring;
    }
}

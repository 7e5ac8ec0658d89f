package net.lannefen.liberanimalium.anim.core.flow;

import java.util.ArrayList;
import java.util.List;

import net.lannefen.liberanimalium.anim.core.clip.Clip;
import net.lannefen.liberanimalium.anim.rig.Ease;
import net.lannefen.liberanimalium.anim.core.molang.Expression;
import net.lannefen.liberanimalium.anim.core.rig.Bone;
import net.lannefen.liberanimalium.anim.core.rig.Skeleton;

/**
 * Runs a {@link DriveSpec}: evaluates the gates every tick and rides a {@link ClipBlend} with the targets.
 */
public final class Drive {

    /** Above this weight an entry holds its limbs off; at this step weight steps are allowed. */
    private static final double HELD = 0.5;
    /** At or below this a weight counts as off. */
    private static final double EPS = 0.0001;
    /** Horizontal speed, fed to speed-clocked clips. */
    private static final Expression SPEED = Expression.parse("q.horiz_speed");

    private final DriveSpec spec;
    private final Clip[] clips;
    private final ClipBlend blend;
    private final java.util.function.Consumer<String> events;
    private final java.util.function.Consumer<String> wakes;

    // Eased weight per medium, and the gate target per list and per entry.
    private final double[] medium;
    /**
     * Indexed [list][entry]. Lists run medium by medium, then group by group, in spec order, so
     * the constructor, apply(), legs() and the blend all count k the same way.
     */
    private final double[][] targets;
    // Whether each entry was on last tick, so a wake fires only when it turns on.
    private final boolean[][] awake;
    // Resolved each tick by legs().
    private boolean steps;
    private boolean stepsMoving;
    // Whether a playing entry takes its steps from its clips.
    private boolean clipSteps;
    private java.util.Set<String> limbsOff = java.util.Set.of();

    public Drive(DriveSpec spec, String prefix, java.util.function.Function<String, Clip> clips,
                 java.util.function.IntUnaryOperator random, java.util.function.Consumer<String> events) {
        this(spec, prefix, clips, random, events, name -> {});
    }

    public Drive(DriveSpec spec, String prefix, java.util.function.Function<String, Clip> clips,
                 java.util.function.IntUnaryOperator random, java.util.function.Consumer<String> events,
                 java.util.function.Consumer<String> wakes) {
        this.spec = spec;
        this.events = events;
        this.wakes = wakes;
        // resolve() and the loop below walk the spec in the same order and take clips(key).size()
        // slots per entry. Changing one walk without the other shifts every later clip onto the
        // wrong entry.
        this.clips = resolve(spec, prefix, clips);

        List<List<ClipBlend.Source>> lists = new ArrayList<>();
        List<double[]> targets = new ArrayList<>();
        List<boolean[]> awake = new ArrayList<>();
        int at = 0;
        for (DriveSpec.Medium medium : spec.mediums()) {
            for (DriveSpec.Group group : medium.groups()) {
                List<ClipBlend.Source> list = new ArrayList<>();
                for (var e : group.entries().entrySet()) {
                    var entry = e.getValue();
                    List<Clip> pool = new ArrayList<>();
                    for (int n = entry.clips(e.getKey()).size(); n > 0; n--) {
                        var clip = this.clips[at++];
                        // A name the lookup returned null for leaves a null slot. It is skipped
                        // here, so a pool may end up empty.
                        if (clip != null) pool.add(clip);
                    }
                    java.lang.Double beat = medium.beat().get(e.getKey());
                    // A beat listed under the entry's name outranks a positive speed. With
                    // neither, the wall clock runs.
                    ClipBlend.Clock clock = beat != null ? ClipBlend.Clock.BEAT
                            : entry.speed() > 0.0 ? ClipBlend.Clock.SPEED : ClipBlend.Clock.WALL;
                    list.add(new ClipBlend.Source(e.getKey(), pool, clock,
                            beat == null ? 0.0 : beat, entry.speed(), entry.max(), entry.reverse(),
                            entry.hold() ? ClipBlend.Behavior.HOLD : ClipBlend.Behavior.LOOP,
                            entry.rise(), entry.fall(), entry.smooth()));
                }
                lists.add(list);
                targets.add(new double[list.size()]);
                awake.add(new boolean[list.size()]);
            }
        }
        this.blend = new ClipBlend(lists, random);
        this.medium = new double[spec.mediums().size()];
        this.targets = targets.toArray(new double[0][]);
        // Both start all off and at zero, so the first tick an entry or medium rises above EPS
        // fires its wake.
        this.awake = awake.toArray(new boolean[0][]);
    }

    /** The clips by name, in the same order the blend reads them, and a missing one kept where it was so every index holds. */
    private static Clip[] resolve(DriveSpec spec, String prefix, java.util.function.Function<String, Clip> clips) {
        List<Clip> out = new ArrayList<>();
        for (DriveSpec.Medium medium : spec.mediums()) {
            for (DriveSpec.Group group : medium.groups()) {
                for (var e : group.entries().entrySet()) {
                    for (String name : e.getValue().clips(e.getKey())) out.add(clips.apply(prefix + name));
                }
            }
        }
        return out.toArray(new Clip[0]);
    }

    public DriveSpec spec() { return spec; }

    public ClipBlend blend() { return blend; }

    /** How strongly {@code medium} applies this tick, as its gates and its ease settled it. */
    public double mediumWeight(int medium) { return this.medium[medium]; }

    /** The gate target of an entry, before the blend eases toward it. */
    public double target(int list, int entry) { return targets[list][entry]; }

    /** The weight a named entry carries right now. */
    public double weight(String name) { return blend.weight(name); }

    /**
     * Whether step entries carry enough weight, with nothing audible playing in their group, to allow steps.
     */
    public boolean stepsAllowed() { return steps; }

    /**
     * Whether a moving step entry is targeted this tick.
     */
    public boolean stepsMoving() { return stepsMoving; }

    /**
     * Whether a playing entry takes its steps from its clips.
     */
    public boolean clipSteps() { return clipSteps; }

    /** The limbs held off by entries above half weight. */
    public java.util.Set<String> limbsOff() { return limbsOff; }

    /**
     * One tick: the gates resolve, the blend advances, and if any medium is awake the pose is written to the skeleton.
     *
     * @param skeleton optional; without it, or without {@code memory}, nothing is posed
     */
    public void apply(double dt, double wallSeconds, Skeleton skeleton, Base memory) {
        double tempo = 1.0;
        int k = 0;
        for (int m = 0; m < spec.mediums().size(); m++) {
            DriveSpec.Medium med = spec.mediums().get(m);
            double want = clamp(med.when().eval(0.0));
            double was = medium[m];
            // The 1.0E-4 floor keeps a zero rise or fall from dividing by zero and a negative one
            // from giving a negative rate.
            medium[m] = Ease.step(medium[m], want, 1.0, dt / Math.max(1.0E-4, med.rise()), dt / Math.max(1.0E-4, med.fall()));
            // A medium waking is reported by its name.
            if (was <= EPS && medium[m] > EPS) wakes.accept(med.name());
            // Each awake medium overwrites tempo, so the last awake one in spec order wins. With
            // none awake the clocks run at 1.0.
            if (medium[m] > EPS) tempo = med.tempo().eval(1.0);

            for (DriveSpec.Group group : med.groups()) {
                // A sleeping medium zeroes its groups without evaluating their gates.
                double gate = medium[m] <= EPS ? 0.0 : clamp(group.when().eval(0.0));
                int i = 0;
                for (DriveSpec.Entry entry : group.entries().values()) {
                    // Silent entries follow the medium alone, ignoring the group gate.
                    double g = entry.silent() ? medium[m] : medium[m] * gate;
                    // Example: medium 0.8, group gate 0.5 and entry gate 1 give a target of 0.4.
                    targets[k][i++] = g <= EPS ? 0.0 : g * clamp(entry.when().eval(0.0));
                }
                k++;
            }
        }
        blend.step(dt, targets, tempo, Math.max(0.0, SPEED.eval(0.0)));
        // legs() reads the weights just stepped, so it must follow blend.step().
        legs();

        boolean any = false;
        for (double w : medium) any |= w > EPS;
        // When every medium is off, the skeleton is left as it was, not returned to rest.
        if (!any || skeleton == null || memory == null) return;

        blend.pose(wallSeconds, (name, c, value, cover) -> {
            Bone bone = skeleton.getBoneOrNull(name);
            if (bone != null) write(bone, memory, c, value, cover);
        });
    }

    private static String entryName(DriveSpec.Group group, int index) {
        int i = 0;
        for (String name : group.entries().keySet()) if (i++ == index) return name;
        // Only reached for an index past the last entry.
        return "?";
    }

    private static double clamp(double v) { return Math.max(0.0, Math.min(1.0, v)); }

    /** Channel 0-2 rotation, 3-5 position, 6-8 scale; the bone's new values are then recorded in the memory. */
    private static void write(Bone bone, Base memory, int c, double value, double cover) {
        int i = bone.index();
        // Cover is capped at 1 but not floored. Rotation adds to the rest pose, position replaces
        // the value, and scale eases from 1: value 2 at cover 0.5 writes 1.5.
        float w = (float) Math.min(1.0, cover);
        switch (c) {
            case 0 -> bone.setRotX(bone.restX() + (float) value * w);
            case 1 -> bone.setRotY(bone.restY() + (float) value * w);
            case 2 -> bone.setRotZ(bone.restZ() + (float) value * w);
            case 3 -> bone.setPosX((float) value * w);
            case 4 -> bone.setPosY((float) value * w);
            case 5 -> bone.setPosZ((float) value * w);
            case 6 -> bone.setScaleX(1.0F + ((float) value - 1.0F) * w);
            case 7 -> bone.setScaleY(1.0F + ((float) value - 1.0F) * w);
            // Channel 8 and any other index land here.
            default -> bone.setScaleZ(1.0F + ((float) value - 1.0F) * w);
        }
        // All three components of the touched channel are recorded, including ones written earlier
        // this tick.
        if (c < 3) memory.rotation(i, bone.getRotX(), bone.getRotY(), bone.getRotZ());
        else if (c < 6) memory.position(i, bone.getPosX(), bone.getPosY(), bone.getPosZ());
        else memory.scale(i, bone.getScaleX(), bone.getScaleY(), bone.getScaleZ());
    }

    /** Fires wakes and on-enter events, tallies the step weights, and gathers the held-off limbs. */
    private void legs() {
        double standing = 0.0;
        double striding = 0.0;
        boolean planting = false;
        boolean strafing = false;
        java.util.Set<String> off = null;
        int k = 0;
        for (DriveSpec.Medium medium : spec.mediums()) {
            for (DriveSpec.Group group : medium.groups()) {
                boolean playing = false;
                int i = 0;
                for (DriveSpec.Entry entry : group.entries().values()) {
                    // Any non-silent entry with weight marks the group as playing, a step entry
                    // included.
                    if (!entry.silent() && blend.weight(k, i) > EPS) playing = true;
                    i++;
                }
                i = 0;
                for (DriveSpec.Entry entry : group.entries().values()) {
                    double w = blend.weight(k, i);
                    boolean on = w > EPS;
                    // The event goes out before the wake. An entry that drops to EPS or below and
                    // comes back fires both again.
                    if (on && !awake[k][i]) {
                        if (entry.onEnter() != null) events.accept(entry.onEnter());
                        wakes.accept(medium.name() + "." + group.name() + "." + entryName(group, i));
                    }
                    awake[k][i] = on;
                    if (entry.steps() && !playing) {
                        if (entry.stepsMoving()) striding += w; else standing += w;
                        // Judged by the target, so this turns on as soon as the gate does, before
                        // the weight has risen.
                        if (entry.stepsMoving() && targets[k][i] > EPS) strafing = true;
                    }
                    if (on && entry.clipSteps()) planting = true;
                    // Strictly above HELD, so an entry at exactly 0.5 holds nothing off.
                    if (w > HELD && !entry.limbsOff().isEmpty()) {
                        if (off == null) off = new java.util.HashSet<>();
                        off.addAll(entry.limbsOff());
                    }
                    i++;
                }
                k++;
            }
        }
        // Example: standing 0.3 plus striding 0.25 sums to 0.55, which allows steps.
        steps = standing + striding >= HELD;
        stepsMoving = strafing;
        clipSteps = planting;
        // Published as an unmodifiable copy, so callers cannot alter it.
        limbsOff = off == null ? java.util.Set.of() : java.util.Set.copyOf(off);
    }

    /** Receives a bone's channels after they are written. */
    public interface Base {
        void rotation(int bone, float x, float y, float z);

        void position(int bone, float x, float y, float z);

        void scale(int bone, float x, float y, float z);
    }
}

package net.lannefen.liberanimalium.anim.core.flow;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntUnaryOperator;

import net.lannefen.liberanimalium.anim.core.clip.Channel;
import net.lannefen.liberanimalium.anim.core.clip.Clip;
import net.lannefen.liberanimalium.anim.core.clip.Track;
import net.lannefen.liberanimalium.anim.rig.Ease;
import net.lannefen.liberanimalium.anim.core.molang.Molang;

/**
 * Plays lists of clip sources with the world left out: the weights eased
 * toward their targets, the clips' ticks read out, the clocks advanced,
 * and the lists blended down to one answer per bone channel.
 *
 * <p>Where a bone's answer is written is the caller's business, handed
 * over per bone through {@link Sink}.
 *
 * <p>{@link #step} advances every state through the frame, {@link #pose}
 * reads where they stand now.
 */
public final class ClipBlend {
    /**
     * Set to each clip's own time while its channels are sampled, then reset at the end of pose.
     */
    private static final Molang.Variable LIFE_TIME = Molang.variable("query.life_time");
    private static final Molang.Variable ANIM_TIME = Molang.variable("query.anim_time");

    /**
     * Weights at or below this count as silent: not sampled, and rising past it restarts the
     * source.
     */
    private static final double EPS = 1.0e-4;

    /** What clocks a source's clip. */
    public enum Clock { BEAT, SPEED, WALL }
    /** What a clip does at its end. */
    public enum Behavior { LOOP, HOLD }

    /** One weighted input: its clip pool, how it is clocked and how its weight eases. */
    public record Source(String name, List<Clip> clips, Clock clock, double beat,
                         double speed, double max, boolean reverse, Behavior behavior,
                         double rise, double fall, double smooth) {
        /**
         * A BEAT source without a positive beat is read at wall seconds times 20 by tick.
         */
        public boolean beats() {
            return clock == Clock.BEAT && beat > 0.0;
        }
    }

    /** Where one bone channel's blended value goes, with the weight it carries. */
    public interface Sink {
        void write(String bone, int channel, double value, double weight);
    }

    private final List<List<Source>> lists;
    private final double[][] weight;
    private final double[][] time;
    private final Clip[][] playing;
    private final boolean[][] keyed;
    private final IntUnaryOperator random;
    private double phase;

    /**
     * The lists are copied; {@code random(n)} returns an index below
     * {@code n}, used to pick among a source's clips.
     */
    public ClipBlend(List<List<Source>> lists, IntUnaryOperator random) {
        // Inner lists are copied too, so later edits to the caller's lists do not reach the blend.
        // The Source records and clips are shared.
        this.lists = new ArrayList<>();
        for (List<Source> list : lists) {
            this.lists.add(List.copyOf(list));
        }
        this.random = random;
        weight = new double[lists.size()][];
        time = new double[lists.size()][];
        playing = new Clip[lists.size()][];
        keyed = new boolean[lists.size()][];
        for (int k = 0; k < lists.size(); k++) {
            int n = lists.get(k).size();
            weight[k] = new double[n];
            time[k] = new double[n];
            playing[k] = new Clip[n];
            keyed[k] = new boolean[n];
            for (int i = 0; i < n; i++) {
                // Every source starts with a clip chosen and time 0, even at weight 0.
                pick(k, i);
            }
        }
    }

    private void pick(int k, int i) {
        List<Clip> pool = lists.get(k).get(i).clips();
        Clip clip = pool.isEmpty() ? null
                : pool.size() == 1 ? pool.get(0) : pool.get(random.applyAsInt(pool.size()));
        playing[k][i] = clip;
        keyed[k][i] = keyed(clip);
        time[k][i] = 0.0;
    }

    private static boolean keyed(Clip clip) {
        if (clip == null) {
            return false;
        }
        for (Track track : clip.tracks()) {
            for (int c = 0; c < 9; c++) {
                if (track.channel(c).totalLength() > 0.0) {
                    return true;
                }
            }
        }
        return false;
    }

    public List<List<Source>> lists() {
        return lists;
    }

    public double phase() {
        return phase;
    }

    public double weight(int list, int i) {
        return weight[list][i];
    }

    /** First source of this name, if any list has it. Weight 0 when not. */
    public double weight(String name) {
        for (int k = 0; k < lists.size(); k++) {
            List<Source> list = lists.get(k);
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).name().equals(name)) {
                    return weight[k][i];
                }
            }
        }
        return 0.0;
    }

    /**
     * Sequential allotment of a unit interval: walk down from 1, each
     * entry taking the target asked for (clamped to 0..1, NaN as 0) out
     * of what is still free.
     */
    public static double[] cascade(double[] targets) {
        double[] out = new double[targets.length];
        double left = 1.0;
        for (int i = 0; i < targets.length; i++) {
            // Example: targets {0.5, 0.5, 1} give {0.5, 0.25, 0.25}. Earlier entries take
            // priority, the results never sum past 1, and empty input gives an empty array.
            double t = Double.isNaN(targets[i]) ? 0.0 : Math.max(0.0, Math.min(1.0, targets[i]));
            out[i] = t * left;
            left -= out[i];
        }
        return out;
    }

    /**
     * One frame: weights eased toward their shares, a fresh clip picked
     * for a source waking from zero, the beat phase and clocks advanced.
     * Nothing here reads a pose.
     */
    public void step(double dt, double[][] targets, double tempo, double speed) {
        double rate = 0.0;
        double beating = 0.0;
        for (int k = 0; k < lists.size(); k++) {
            List<Source> list = lists.get(k);
            // targets[k] needs at least as many entries as list k. Extra entries only draw from
            // what is left and change nothing.
            double[] shares = cascade(targets[k]);
            for (int i = 0; i < list.size(); i++) {
                Source s = list.get(i);
                double was = weight[k][i];
                double ease = s.smooth() > 0.0 ? Ease.lag(dt, s.smooth()) : 1.0;
                weight[k][i] = Ease.step(was, shares[i], ease,
                        dt / Math.max(EPS, s.rise()), dt / Math.max(EPS, s.fall()));
                // A source waking from silence gets a freshly picked clip with its time reset to
                // 0.
                if (was <= EPS && weight[k][i] > EPS) {
                    pick(k, i);
                }
                if (s.beats() && weight[k][i] > EPS) {
                    rate += weight[k][i] * s.beat();
                    beating += weight[k][i];
                }
                if (s.clock() == Clock.SPEED && s.speed() > 0.0) {
                    // With max set, time gains at most max per dt: speed 4, max 1.5 and a speed
                    // argument of 10 cap run at 6, so time gains 6 / 4 = 1.5 times dt.
                    double run = s.max() > 0.0 ? Math.min(speed, s.max() * s.speed()) : speed;
                    time[k][i] += (s.reverse() ? -run : run) / s.speed() * dt;
                } else if (s.clock() == Clock.WALL) {
                    time[k][i] += s.reverse() ? -dt : dt;
                }
            }
        }
        if (beating > EPS) {
            // A lone beating source advances tempo × dt ticks per frame whatever its beat, since
            // tick divides the phase by beat again. With none sounding the phase holds.
            phase += (rate / beating) * tempo * dt / 20.0;
        }
    }

    /**
     * Reused by every pose call, so pose is not re-entrant.
     */
    private final Map<String, double[]> listSums = new LinkedHashMap<>();
    private final Map<String, double[]> out = new LinkedHashMap<>();

    /**
     * The blend written out: each list's keyed channels averaged by
     * weight, then the lists layered so that over each bone, each slot,
     * the ones listed later show through by exactly their weight - so a
     * list of weight 1 over it turns every channel to what it says.
     */
    public void pose(double wallSeconds, Sink sink) {
        out.clear();
        for (int k = 0; k < lists.size(); k++) {
            List<Source> list = lists.get(k);
            listSums.clear();
            for (int i = 0; i < list.size(); i++) {
                double w = weight[k][i];
                Clip clip = playing[k][i];
                if (w <= EPS || clip == null) {
                    continue;
                }
                Source s = list.get(i);
                double tick = tick(s, clip, k, i, wallSeconds);
                LIFE_TIME.set(tick / 20.0);
                ANIM_TIME.set(tick / 20.0);
                for (Track track : clip.tracks()) {
                    // Slots 0..8 hold weighted sums and 9..17 the weights that went into them.
                    double[] sum = listSums.computeIfAbsent(track.bone(), b -> new double[18]);
                    for (int group = 0; group < 9; group += 3) {
                        // A group counts only when its first channel is keyed; its other two then
                        // join, an empty one as 0 at full weight.
                        if (track.channel(group).isEmpty()) {
                            continue;
                        }
                        for (int c = group; c < group + 3; c++) {
                            Channel channel = track.channel(c);
                            sum[c] += w * (channel.isEmpty() ? 0.0 : channel.value(tick, null));
                            sum[9 + c] += w;
                        }
                    }
                }
            }
            for (Map.Entry<String, double[]> e : listSums.entrySet()) {
                double[] sum = e.getValue();
                double[] acc = out.computeIfAbsent(e.getKey(), b -> new double[18]);
                for (int c = 0; c < 9; c++) {
                    if (sum[9 + c] <= EPS) {
                        continue;
                    }
                    // the value is averaged over only the sources keying this
                    // channel; their summed weight is the share it takes.
                    double share = Math.min(1.0, sum[9 + c]);
                    double v = sum[c] / sum[9 + c];
                    // Over compositing on premultiplied values. Shares of 0.5 at value 2, then 0.5
                    // at 4, leave 2.5 over coverage 0.75, written as 3.33 with weight 0.75.
                    acc[c] = acc[c] * (1.0 - share) + v * share;
                    acc[9 + c] = acc[9 + c] + share * (1.0 - acc[9 + c]);
                }
            }
        }
        LIFE_TIME.set(wallSeconds);
        ANIM_TIME.set(0.0);
        // Bones reach the sink in the order first seen.
        for (Map.Entry<String, double[]> e : out.entrySet()) {
            double[] acc = e.getValue();
            for (int c = 0; c < 9; c++) {
                if (acc[9 + c] > EPS) {
                    sink.write(e.getKey(), c, acc[c] / acc[9 + c], acc[9 + c]);
                }
            }
        }
    }

    private double tick(Source s, Clip clip, int k, int i, double wallSeconds) {
        double tick;
        if (s.beats()) {
            tick = phase / s.beat() * 20.0;
        } else if (s.clock() == Clock.SPEED || s.clock() == Clock.WALL) {
            tick = time[k][i];
        } else {
            tick = wallSeconds * 20.0;
        }
        double length = clip.length();
        // Unkeyed or zero-length clips take the raw tick.
        if (!keyed[k][i] || length <= 0.0) {
            return tick;
        }
        if (s.behavior() == Behavior.HOLD) {
            return Math.max(0.0, Math.min(tick, length));
        }
        // A wrap that never goes negative: with length 40, tick 85 becomes 5 and -5 becomes 35, so
        // reversed clocks loop too.
        tick %= length;
        return tick < 0.0 ? tick + length : tick;
    }
}

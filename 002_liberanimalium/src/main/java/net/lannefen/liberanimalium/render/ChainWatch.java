package net.lannefen.liberanimalium.render;

import com.mojang.logging.LogUtils;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import net.lannefen.liberanimalium.anim.rig.PointChain;
import net.lannefen.liberanimalium.debug.client.LegReachDebugRenderer;
import net.lannefen.liberanimalium.platform.event.ClientEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;

/**
 * Debug watch over one entity's point chains.  For every chain it keeps a ring of recent physics
 * steps, writes each particle of each step as a CSV row, logs a summary about once a second, and
 * draws a HUD panel and world trails from the ring.
 */
public final class ChainWatch {

    /**
     * Not instantiable; all state is static and describes at most one watched entity at a time.
     */
    private ChainWatch() {}

    /** Wires the HUD panel. */
    public static void clientInit() {
        ClientEvents.HUD_AFTER_HOTBAR.register(ChainWatch::onRenderGui);
    }

    /** Steps kept per chain; the panel's verdicts cover all of them. */
    static final int WINDOW = 200;

    /** Steps drawn in each cross-section strip, one pixel per step. */
    static final int TRACE = 120;

    /** Steps the world trails are drawn from. */
    static final int TRAIL = 40;

    /** Height change per step, in blocks, under which a move does not count toward a bounce. */
    static final double BOUNCE_DY = 0.02;

    /** Push length, in blocks, under which a push does not count toward a flip. */
    static final double FLIP_PUSH = 0.005;

    /** Degrees of deviation past the cap before a sample counts as over it. */
    static final double OVER_CAP_DEG = 1.0;

    /** Depth, in blocks, past which a particle counts as inside. */
    static final double INSIDE_DEPTH = 0.05;

    /**
     * Pixels per block in the cross-section strips.  Heights are drawn relative to the mean over the
     * strip's own window, so the strip shows the oscillation rather than the absolute height.
     */
    static final double TRACE_PX_PER_BLOCK = 16.0;

    /** The entity being recorded right now; {@link Integer#MIN_VALUE} is the empty watch. */
    private static int watched = Integer.MIN_VALUE;

    /** The name the watch was started with. */
    private static String watchedName = "";

    /** LOD of the last sample, shown in the panel header. */
    private static String rung = "";

    /**
     * Insertion-ordered, so the console summary and the panel list chains in the order they first
     * stepped.
     */
    private static final Map<String, History> CHAINS = new LinkedHashMap<>();

    /**
     * Null whenever no file is open, including after a write failure, so writeCsv can skip on a
     * single check.
     */
    private static BufferedWriter csv;
    private static Path csvPath;
    /**
     * Counts particle rows, not steps, and is reset when a watch starts.
     */
    private static int csvRows;

    /** Last tick the console summary was written at; {@link Integer#MIN_VALUE} until the first. */
    private static int lastConsoleTick = Integer.MIN_VALUE;

    /** One particle at one physics step. */
    record Particle(Vec3 at, double motion, boolean contact, boolean asleep, double dev, double cap, Vec3 push, double inside, double support, double abs, double bend, double cone, int branch) {}

    /** One chain at one physics step. */
    record Step(int tick, Particle[] particles, /** Largest distance the whole-chain clip moved the column. */
            double clipMax, /** Microseconds the chain's step took. */
            double stepMicros) {}

    /** A chain's recent steps, oldest first, at most {@link #WINDOW} of them. */
    static final class History {
        final ArrayDeque<Step> steps = new ArrayDeque<>();

        void add(Step s) {
            steps.addLast(s);
            while (steps.size() > WINDOW)
                steps.removeFirst();
        }
    }

    /**
     * Starts recording one entity's chains, ending any earlier watch.
     *
     * @return the CSV's path, or {@code null} when it could not be opened
     */
    public static Path start(int entityId, String name) {
        // Stopping first closes the earlier file and clears the old rings before the new watch
        // takes over.
        stop();
        watched = entityId;
        watchedName = name;
        CHAINS.clear();
        lastConsoleTick = Integer.MIN_VALUE;
        WatchFiles.Opened opened = WatchFiles.open("chainwatch", name, entityId,
                "tick,chain,particle,x,y,z,motion,contact,asleep,dev_deg,cap_deg,push,push_nx,push_ny,push_nz,"
                        + "inside,support,clip_max,step_us,lod,abs_deg,bend_deg,cone_deg,branch",
                LOGGER, "[ChainWatch]");
        // When the file cannot be opened, csv and csvPath are both null but the rings and panel
        // still record.
        csv = opened == null ? null : opened.writer();
        csvPath = opened == null ? null : opened.path();
        csvRows = 0;
        return csvPath;
    }

    /** Stops recording and closes the CSV. */
    public static void stop() {
        // Integer.MIN_VALUE is the "no watch" sentinel, so an entity with that id can never be
        // watched.
        watched = Integer.MIN_VALUE;
        CHAINS.clear();
        WatchFiles.close(csv);
        csv = null;
    }

    /** True when this entity's chains are the ones being recorded. */
    public static boolean watching(int entityId) {
        return watched == entityId;
    }

    /** Whether any entity is being recorded. */
    public static boolean active() {
        return watched != Integer.MIN_VALUE;
    }

    /** The CSV being written, or {@code null}. */
    public static Path file() {
        return csvPath;
    }

    /** Rows written to the CSV so far. */
    public static int rows() {
        return csvRows;
    }

    /** Ends the watch when the watched entity goes away. */
    static void forget(int entityId) {
        if (watched == entityId) {
            LOGGER.debug("[ChainWatch] {} left; the watch stopped ({} rows in {})", watchedName, csvRows, csvPath);
            stop();
        }
    }

    /**
     * Records one chain's particles for the physics step that just ran on it.
     *
     * @param lod the LOD the entity was at when this sample was taken
     */
    static void sample(int tick, String key, PointChain chain, PointChain.Params params, int bones, double[] inside, double clipMax, double stepMicros, String lod) {
        // Shared by every chain, so the header shows the LOD of whichever chain sampled last.
        rung = lod;
        // Index 0 is the root; every summary and drawing loop starts at 1 and leaves it out.
        Particle[] ps = new Particle[chain.total()];
        for (int i = 0; i < ps.length; i++) {
            // Particles past the last bone read the last bone's cap and cone; the root has neither.
            int bone = Math.min(i, bones - 1);
            ps[i] = new Particle(chain.worldPoint(i), chain.motion(i), chain.contact(i), chain.asleep(i),
                    chain.deviationDegrees(i),
                    i == 0 ? 0 : params.bendAt(bone, bones),
                    chain.pushed(i),
                    inside[i],
                    chain.support(i),
                    chain.absoluteDeviationDegrees(i),
                    chain.coneDeviationDegrees(i),
                    i == 0 ? 0 : params.coneAt(bone, bones),
                    chain.branch(i));
        }
        // A chain's ring is created on its first sample, so the panel only lists chains that have
        // stepped.
        History h = CHAINS.computeIfAbsent(key, k -> new History());
        h.add(new Step(tick, ps, clipMax, stepMicros));
        writeCsv(tick, key, ps, clipMax, stepMicros, lod);
        // Whichever chain's sample crosses the 20-tick mark triggers the summary for every chain,
        // each over its newest 20 steps.
        if (lastConsoleTick == Integer.MIN_VALUE || tick - lastConsoleTick >= 20) {
            lastConsoleTick = tick;
            for (Map.Entry<String, History> e : CHAINS.entrySet()) {
                Stats s = Stats.of(e.getValue(), 20);
                LOGGER.debug("[ChainWatch] {} {} t={} last 1 s: {}", watchedName, e.getKey(), tick, s.line());
            }
        }
    }

    /** Appends one step as one row per particle, so a spreadsheet can plot any of them over time. */
    private static void writeCsv(int tick, String key, Particle[] ps, double clipMax, double stepMicros, String lod) {
        if (csv == null)
            return;
        try {
            for (int i = 0; i < ps.length; i++) {
                Particle p = ps[i];
                double len = p.push.length();
                // The push is written as a length plus a unit direction; pushes shorter than 1e-9
                // get a zero direction instead of dividing by almost nothing.
                Vec3 n = len > 1.0e-9 ? p.push.scale(1.0 / len) : Vec3.ZERO;
                // Locale.ROOT keeps '.' as the decimal mark, so commas only ever separate columns.
                csv.write(String.format(Locale.ROOT,
                        "%d,%s,%d,%.4f,%.4f,%.4f,%.4f,%d,%d,%.2f,%.2f,%.4f,%.3f,%.3f,%.3f,%.4f,%s,%.4f,%.1f,%s,%.2f,%.2f,%.2f,%d%n",
                        tick, key, i,
                        p.at.x, p.at.y, p.at.z,
                        p.motion,
                        p.contact ? 1 : 0,
                        p.asleep ? 1 : 0,
                        p.dev, p.cap,
                        len, n.x, n.y, n.z,
                        p.inside,
                        // A NaN support leaves the cell empty, keeping the column numeric.
                        Double.isNaN(p.support) ? "" : String.format(Locale.ROOT, "%.3f", p.support),
                        clipMax, stepMicros, lod,
                        p.abs, p.bend, p.cone, p.branch));
                csvRows++;
            }
            // Flush once every 20 ticks rather than on every step.
            if (tick % 20 == 0)
                csv.flush();
        } catch (IOException e) {
            LOGGER.warn("[ChainWatch] the watch file failed; the panel keeps running", e);
            // Nulling the writer makes every later writeCsv return at once; the ring and panel
            // keep recording.
            WatchFiles.close(csv);
            csv = null;
        }
    }

    /**
     * The recent history reduced to the handful of numbers that argue about a bounce.
     *
     * @param overShare fraction of particle-samples more than {@link #OVER_CAP_DEG} past their cap
     * @param overMax   the worst deviation minus cap, degrees, never below 0
     * @param insideMax deepest inside depth, blocks
     */
    record Stats(int steps, int bounces, int flips, double maxMove, double overShare, double overMax, double insideShare, double insideMax, double sleepShare, double clipMax, double stepMicros) {

        static Stats of(History h, int span) {
            // The span is capped at the ring size; an empty ring yields all-zero stats.
            int n = Math.min(span, h.steps.size());
            if (n == 0)
                return new Stats(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
            // With a full ring and span 20, s holds 22 steps and from = 2, so the oldest counted
            // step still has two predecessors for reversal.
            Step[] s = last(h, n + 2); // the extra two samples give the reversal test its earlier points
            int from = s.length - n;
            int bounces = 0, flips = 0, over = 0, in = 0, sleep = 0, cells = 0;
            double maxMove = 0, overMax = 0, inMax = 0, clip = 0, micros = 0;
            for (int k = from; k < s.length; k++) {
                Step st = s[k];
                clip = Math.max(clip, st.clipMax);
                micros += st.stepMicros;
                // The root is left out of every count and share.
                for (int i = 1; i < st.particles.length; i++) {
                    Particle p = st.particles[i];
                    cells++;
                    maxMove = Math.max(maxMove, p.motion);
                    double excess = p.dev - p.cap;
                    if (excess > OVER_CAP_DEG)
                        over++;
                    // The excess can be negative when every sample is under its cap; the result
                    // clamps it to 0.
                    overMax = Math.max(overMax, excess);
                    if (p.inside > INSIDE_DEPTH)
                        in++;
                    inMax = Math.max(inMax, p.inside);
                    if (p.asleep)
                        sleep++;
                    if (reversal(s, k, i))
                        bounces++;
                    if (flip(s, k, i))
                        flips++;
                }
            }
            // Shares divide by at least 1, so a chain with only a root gives 0 rather than NaN;
            // step time is the mean over the n steps.
            return new Stats(n, bounces, flips, maxMove,
                    (double) over / Math.max(1, cells),
                    Math.max(0, overMax),
                    (double) in / Math.max(1, cells),
                    inMax,
                    (double) sleep / Math.max(1, cells),
                    clip, micros / n);
        }

        /** One line for the console summary. */
        String line() {
            return String.format(Locale.ROOT,
                    "bounce %d  flips %d  move<=%.2f  overcap %.0f%% (+%.0f deg)  inside %.0f%% (%.2f)  sleep %.0f%%  clip<=%.2f  step %.0fus",
                    bounces, flips, maxMove, overShare * 100, overMax, insideShare * 100, insideMax, sleepShare * 100, clipMax, stepMicros);
        }
    }

    /**
     * True when {@code k} is the turning point of a bounce at particle {@code i}: the last two height
     * changes point opposite ways and both exceed {@link #BOUNCE_DY}.
     */
    static boolean reversal(Step[] s, int k, int i) {
        // False without two earlier steps, or when any of the three steps has too few particles.
        if (k < 2 || i >= s[k].particles.length || i >= s[k - 1].particles.length || i >= s[k - 2].particles.length)
            return false;
        double a = s[k - 1].particles[i].at.y - s[k - 2].particles[i].at.y;
        double b = s[k].particles[i].at.y - s[k - 1].particles[i].at.y;
        // A negative product means opposite signs: a = +0.03 then b = -0.025 counts, but b = -0.01
        // does not.
        return Math.abs(a) > BOUNCE_DY && Math.abs(b) > BOUNCE_DY && a * b < 0;
    }

    /**
     * True when the push at particle {@code i} points against the previous step's, both pushes longer
     * than {@link #FLIP_PUSH}.
     */
    static boolean flip(Step[] s, int k, int i) {
        if (k < 1 || i >= s[k].particles.length || i >= s[k - 1].particles.length)
            return false;
        Vec3 a = s[k - 1].particles[i].push;
        Vec3 b = s[k].particles[i].push;
        // A negative dot product means the two pushes are more than 90 degrees apart.
        return a.length() > FLIP_PUSH && b.length() > FLIP_PUSH && a.dot(b) < 0;
    }

    /** The newest {@code n} steps of a history as an array, oldest first. */
    private static Step[] last(History h, int n) {
        int size = h.steps.size();
        // Asking for more than the ring holds returns the whole ring; size 150 with n = 202 gives
        // skip 0 and 150 steps.
        int skip = Math.max(0, size - n);
        Step[] out = new Step[size - skip];
        Iterator<Step> it = h.steps.iterator();
        for (int i = 0; i < skip; i++)
            it.next();
        for (int i = 0; i < out.length; i++)
            out[i] = it.next();
        return out;
    }

    // ------------------------------------------------------------------
    // Rendering
    // ------------------------------------------------------------------

    /** Draws every particle's path over the last {@link #TRAIL} steps in the world, coloured by {@link #colour}. */
    static void drawTrails(int entityId) {
        if (watched != entityId)
            return;
        for (History h : CHAINS.values()) {
            Step[] s = last(h, TRAIL);
            // Each segment joins step k-1 to step k, and only particles present in both steps are
            // drawn.
            for (int k = 1; k < s.length; k++) {
                int n = Math.min(s[k].particles.length, s[k - 1].particles.length);
                for (int i = 1; i < n; i++) {
                    Vec3 a = s[k - 1].particles[i].at;
                    Vec3 b = s[k].particles[i].at;
                    // s holds only the trail, so the first two steps of it can never show red,
                    // since reversal needs k >= 2.
                    int c = colour(s, k, i);
                    LegReachDebugRenderer.line(entityId,
                            a.x, a.y, a.z, b.x, b.y, b.z,
                            ((c >> 16) & 0xFF) / 255f, ((c >> 8) & 0xFF) / 255f, (c & 0xFF) / 255f);
                }
            }
        }
    }

    /**
     * One sample's colour, first match wins: bounce red, flip yellow, inside magenta, asleep blue,
     * contact orange, otherwise grey.
     */
    static int colour(Step[] s, int k, int i) {
        Particle p = s[k].particles[i];
        if (reversal(s, k, i))
            return 0xFF3030; // red: bounce turning point
        if (flip(s, k, i))
            return 0xFFE030; // yellow: the push turned against the step before
        if (p.inside > INSIDE_DEPTH)
            return 0xFF40FF; // magenta: inside
        if (p.asleep)
            return 0x4080FF; // blue: asleep
        if (p.contact)
            return 0xFF9A30; // orange: contact
        return 0x9A9A9A;     // grey: none of the above
    }

    /**
     * Draws the panel: per chain a verdict over the last {@link #WINDOW} steps, then one strip per
     * particle with its height over the last {@link #TRACE} steps next to its numbers.
     */
    public static void onRenderGui(GuiGraphics g, float partialTick) {
        if (watched == Integer.MIN_VALUE)
            return;
        Minecraft mc = Minecraft.getInstance();
        Font font = mc.font;
        int lineH = 9;
        int traceW = TRACE;
        int labelW = font.width("00 ");
        int numsW = font.width(" 000 000 0.00 000/00 0.00");
        // At least 330 pixels wide, right-aligned 4 pixels from the screen edge.
        int panelW = Math.max(labelW + traceW + numsW + 8, 330);
        int x0 = g.guiWidth() - panelW - 4;
        int y = 4;
        int rows = 2;
        for (History h : CHAINS.values())
            rows += 4 + (h.steps.isEmpty() ? 0 : h.steps.peekLast().particles.length - 1);
        g.fill(x0 - 2, y - 2, x0 + panelW + 2, y + rows * lineH + 2, 0xC0101010);
        g.drawString(font, "CHAIN WATCH  " + watchedName + "  LOD " + rung, x0, y, 0xFFFFD060, false);
        y += lineH;
        g.drawString(font, "last 10 s  |  /rig chain watch off  |  " + csvRows + " rows to file", x0, y, 0xFF909090, false);
        y += lineH;
        if (CHAINS.isEmpty()) {
            g.drawString(font, "no chain has stepped yet (is it in view and inside the chain LOD?)", x0, y, 0xFFFF8080, false);
            // The background and header are already drawn, so the hint sits inside the panel.
            return;
        }
        for (Map.Entry<String, History> e : CHAINS.entrySet()) {
            History h = e.getValue();
            Stats st = Stats.of(h, WINDOW);
            y += 2;
            g.drawString(font, e.getKey(), x0, y, 0xFFFFFFFF, false);
            String head = String.format(Locale.ROOT, "bounce %d  flips %d  move<=%.2f  step %.0fus",
                    st.bounces, st.flips, st.maxMove, st.stepMicros);
            g.drawString(font, head, x0 + font.width(e.getKey()) + 6, y,
                    st.bounces + st.flips > 0 ? 0xFFFF6060 : 0xFF80FF80, false);
            y += lineH;
            String tail = String.format(Locale.ROOT, "overcap %.0f%% (+%.0f)  inside %.0f%% (%.2f)  sleep %.0f%%  clip<=%.2f",
                    st.overShare * 100, st.overMax, st.insideShare * 100, st.insideMax, st.sleepShare * 100, st.clipMax);
            g.drawString(font, tail, x0, y, st.overShare + st.insideShare > 0.01 ? 0xFFFFB060 : 0xFFB0B0B0, false);
            y += lineH;
            g.drawString(font, " #", x0, y, 0xFF707070, false);
            g.drawString(font, "height, last 6 s", x0 + labelW, y, 0xFF707070, false);
            g.drawString(font, " bnc flp move dev/cap  in", x0 + labelW + traceW + 2, y, 0xFF707070, false);
            y += lineH;
            // Two extra steps give reversal its predecessors at the oldest counted step; the max
            // covers both the strip and the counts.
            Step[] s = last(h, Math.max(TRACE, WINDOW) + 2);
            // The newest step's particle count decides the rows, matching the background height
            // above.
            int n = s.length == 0 ? 0 : s[s.length - 1].particles.length;
            for (int i = 1; i < n; i++) {
                drawRow(g, font, s, i, x0, y, labelW, traceW, lineH);
                y += lineH;
            }
        }
    }

    /** One particle's strip and numbers. */
    private static void drawRow(GuiGraphics g, Font font, Step[] s, int i, int x0, int y, int labelW, int traceW, int lineH) {
        g.drawString(font, String.format(Locale.ROOT, "%2d", i), x0, y, 0xFFB0B0B0, false);
        int tx = x0 + labelW;
        g.fill(tx, y, tx + traceW, y + lineH - 1, 0x40FFFFFF);
        // The strip centres on the mean height over its own window.
        int from = Math.max(0, s.length - traceW);
        double mean = 0;
        int count = 0;
        for (int k = from; k < s.length; k++)
            if (i < s[k].particles.length) {
                mean += s[k].particles[i].at.y;
                count++;
            }
        mean = count == 0 ? 0 : mean / count;
        int mid = y + (lineH - 1) / 2;
        int half = (lineH - 1) / 2;
        for (int k = from; k < s.length; k++) {
            if (i >= s[k].particles.length)
                continue;
            double dy = (s[k].particles[i].at.y - mean) * TRACE_PX_PER_BLOCK;
            // Screen y grows downward, hence the subtraction. With lineH 9, half is 4 pixels, so
            // at 16 pixels per block any height more than 0.25 block from the mean sits at the
            // strip's edge.
            int py = mid - (int) Math.round(Math.max(-half, Math.min(half, dy)));
            int px = tx + (k - from);
            g.fill(px, py, px + 1, py + 1, 0xFF000000 | colour(s, k, i));
        }
        // Counts cover the last WINDOW steps, like the chain's verdict line above.
        int bounces = 0, flips = 0, over = 0, in = 0;
        double move = 0, dev = 0, cap = 0;
        // With s holding WINDOW + 2 steps, start is at least 2 once the ring is full.
        int start = Math.max(0, s.length - WINDOW);
        for (int k = start; k < s.length; k++) {
            if (i >= s[k].particles.length)
                continue;
            Particle p = s[k].particles[i];
            if (reversal(s, k, i))
                bounces++;
            if (flip(s, k, i))
                flips++;
            if (p.dev - p.cap > OVER_CAP_DEG)
                over++;
            if (p.inside > INSIDE_DEPTH)
                in++;
            move = Math.max(move, p.motion);
        }
        Particle now = s[s.length - 1].particles.length > i ? s[s.length - 1].particles[i] : null;
        if (now != null) {
            dev = now.dev;
            cap = now.cap;
        }
        String nums = String.format(Locale.ROOT, " %3d %3d %4.2f %3.0f/%2.0f %4.2f",
                bounces, flips, move, dev, cap, now == null ? 0 : now.inside);
        // Red for any bounce or flip, amber for over-cap or inside samples, grey otherwise.
        int colour = bounces + flips > 0 ? 0xFFFF6060
                : over + in > 0 ? 0xFFFFB060
                : 0xFFB0B0B0;
        g.drawString(font, nums, tx + traceW + 2, y, colour, false);
    }

    private static final Logger LOGGER = LogUtils.getLogger();
}

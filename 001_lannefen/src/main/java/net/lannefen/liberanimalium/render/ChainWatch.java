package net.lannefen.liberanimalium.render;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Iterator;

import net.lannefen.liberanimalium.anim.core.axial.AxialChain;
import net.lannefen.liberanimalium.debug.client.LegReachDebugRenderer;
import net.lannefen.liberanimalium.platform.Logs;
import net.lannefen.liberanimalium.platform.event.ClientEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;

/**
 * The live measurement readout for the procedural chains of one watched
 * entity ({@code /rig chain watch}). Every step of every chain reports in
 * three places at once.
 *
 * <h2>In world</h2>
 *
 * Height trails per particle over the last <strong>40 steps</strong>,
 * coloured by the step's events ({@link #colour}).
 *
 * <h2>On the HUD</h2>
 *
 * A panel at the top right. One block per chain, one row of figures per
 * particle:
 * <ul>
 *   <li><strong>bnc</strong> - reversals of the height in the window
 *       (bouncing and thrashing read here)</li>
 *   <li><strong>flp</strong> - steps where the collision push flips side</li>
 *   <li><strong>move</strong> - peak per-step motion over the window</li>
 *   <li><strong>dev/cap</strong> - the current deviation against the cap
 *       in degrees</li>
 *   <li><strong>in</strong> - the current clip depth inside terrain</li>
 * </ul>
 *
 * <h2>In the file</h2>
 *
 * A CSV that receives every row (not the HUD's rolling window): one line
 * per particle per step, flushed on every 20th tick and on stop. Columns
 * as the header names them.
 */
public final class ChainWatch {

    /**
     * Static-only holder; all watch state lives in the static fields below.
     */
    private ChainWatch() {}

    /**
     * Bind the HUD readout onto its client event.
     */
    public static void clientInit() {
        // Registered once on the client. The handler itself returns at once while nothing is
        // watched.
        ClientEvents.HUD_AFTER_HOTBAR.register(ChainWatch::onRenderGui);
    }

    /** Steps of history kept per chain (10 s at 20 Hz). */
    static final int WINDOW = 200;

    /** Steps of height drawn in the HUD trace. */
    static final int TRACE = 120;

    /** Steps of in-world trail drawn (2 s). */
    static final int TRAIL = 40;

    /** Below this per-step rise or fall a height change is noise, not a bounce. */
    static final double BOUNCE_DY = 0.02;

    /** Minimum push on both steps to count a flip. */
    static final double FLIP_PUSH = 0.005;

    /** Slack in degrees on the cap rule before a deviation counts as over the cap. */
    static final double OVER_CAP_DEG = 1.0;

    /** Clip depth counted as "in terrain". */
    static final double INSIDE_DEPTH = 0.05;

    /**
     * Vertical scale of the HUD trace: pixels per block of height
     * variation (about the trace mean).
     */
    static final double TRACE_PX_PER_BLOCK = 16.0;

    // ------------------------------------------------------- particle state

    record Particle(
            Vec3 at, double motion, boolean contact, boolean asleep,
            double dev, double cap, Vec3 push, double inside, double support,
            double abs, double bend, double cone, int branch) {}

    /**
     * One solver step of one chain. Particle index 0 is the root, and every readout skips it.
     */
    record Step(int tick, Particle[] particles, double clipMax, double stepMicros) {}

    /**
     * Rolling history of one chain, oldest step first.
     */
    static final class History {

        final ArrayDeque<Step> steps = new ArrayDeque<>();

        void add(Step s) {
            steps.addLast(s);
            // Trims from the front, so the deque never holds more than WINDOW (200) steps and the
            // newest step is always last.
            while (steps.size() > WINDOW) {
                steps.removeFirst();
            }
        }
    }

    // -------------------------------------------------------------- watch

    /** Entity id being watched; {@link Integer#MIN_VALUE} when not watching. */
    private static int watched = Integer.MIN_VALUE;

    /**
     * Used only for the HUD header and log lines.
     */
    private static String watchedName = "";

    /** The LOD rung last seen by {@link #sample}, shown in the panel header. */
    private static String rung = "";

    /** Insertion-ordered chain-key to history. */
    private static final java.util.Map<String, History> CHAINS = new java.util.LinkedHashMap<>();

    /** The full-rate file. Opened on {@link #start}, closed on {@link #stop}. */
    private static BufferedWriter csv;

    /**
     * Neither is cleared by stop, so file() and rows() still report the last watch after it ends.
     */
    private static Path csvPath;
    private static int csvRows;

    /** Last tick that logged a console summary (one line per second per chain). */
    private static int lastConsoleTick = Integer.MIN_VALUE;

    /**
     * Begin watching an entity: fresh history, and a fresh CSV file.
     *
     * @return the CSV path, or null when the file could not be opened
     *     (the HUD readout still runs).
     */
    public static Path start(int entityId, String name) {
        // Closes any earlier watch and its file before the new file is opened.
        stop();
        watched = entityId;
        watchedName = name;
        CHAINS.clear();
        lastConsoleTick = Integer.MIN_VALUE;
        WatchFiles.Opened opened = WatchFiles.open("chainwatch", name, entityId,
                "tick,chain,particle,x,y,z,motion,contact,asleep,dev_deg,cap_deg,push,push_nx,push_ny,push_nz,"
                        + "inside,support,clip_max,step_us,lod,abs_deg,bend_deg,cone_deg,branch", LOGGER,
                "[ChainWatch]");
        // A failed open leaves csv null. writeCsv then skips every row, and the HUD still records.
        csv = opened == null ? null : opened.writer();
        csvPath = opened == null ? null : opened.path();
        csvRows = 0;
        return csvPath;
    }

    /** Stop watching and close the file. */
    public static void stop() {
        watched = Integer.MIN_VALUE;
        CHAINS.clear();
        WatchFiles.close(csv);
        csv = null;
    }

    /**
     * Also true for Integer.MIN_VALUE itself, the not-watching sentinel.
     */
    public static boolean watching(int entityId) {
        return watched == entityId;
    }

    public static boolean active() {
        return watched != Integer.MIN_VALUE;
    }

    public static Path file() {
        return csvPath;
    }

    public static int rows() {
        return csvRows;
    }

    /**
     * A watched entity left: stop the watch.
     */
    static void forget(int entityId) {
        // Ids that are not the watched entity are ignored.
        if (watched == entityId) {
            LOGGER.debug("[ChainWatch] {} left; the watch stopped ({} rows in {})",
                    watchedName,
                    csvRows,
                    csvPath);
            stop();
        }
    }

    // ------------------------------------------------------------ recording

    /**
     * One step of one chain: update {@code key}'s history, append the
     * file rows, and the once-per-second console summary.
     *
     * @param stepMicros wall time of the solver step, in microseconds.
     */
    static void sample(
            int tick, String key, AxialChain chain, AxialChain.Params params,
            double[] inside, double clipMax, double stepMicros, String lod) {
        // Takes the lod of whichever chain sampled last, so with several chains the header shows
        // the most recent rung.
        rung = lod;
        // Index 0 is the root. Its cap and cone stay 0.0 because params.bendAt and params.coneAt
        // are read only for i > 0.
        Particle[] ps = new Particle[chain.total()];
        for (int i = 0; i < ps.length; i++) {
            ps[i] = new Particle(
                    AxialGeometry.mc(chain.worldPoint(i)),
                    chain.motion(i),
                    chain.contact(i),
                    chain.asleep(i),
                    chain.deviationDegrees(i),
                    i == 0 ? 0.0 : params.bendAt(i),
                    AxialGeometry.mc(chain.pushed(i)),
                    inside[i],
                    chain.support(i),
                    chain.absoluteDeviationDegrees(i),
                    chain.coneDeviationDegrees(i),
                    i == 0 ? 0.0 : params.coneAt(i),
                    chain.branch(i));
        }
        // The LinkedHashMap keeps first-sample order, so HUD blocks and console lines list chains
        // in the order they first stepped.
        History h = CHAINS.computeIfAbsent(key, k -> new History());
        h.add(new Step(tick, ps, clipMax, stepMicros));
        writeCsv(tick, key, ps, clipMax, stepMicros, lod);
        // Logs every chain's summary, not just this key's, at most once per 20 ticks.
        if ((long) tick - lastConsoleTick >= 20) {
            lastConsoleTick = tick;
            for (java.util.Map.Entry<String, History> e : CHAINS.entrySet()) {
                // A span of 20 steps is the last second at 20 Hz.
                Stats s = Stats.of(e.getValue(), 20);
                LOGGER.debug("[ChainWatch] {} {} t={} last 1 s: {}",
                        watchedName,
                        e.getKey(),
                        tick,
                        s.line());
            }
        }
    }

    private static void writeCsv(
            int tick, String key, Particle[] ps, double clipMax, double stepMicros, String lod) {
        if (csv == null) {
            return;
        }
        try {
            for (int i = 0; i < ps.length; i++) {
                Particle p = ps[i];
                // Below 1e-9 the normal is written as zero, so a zero push does not divide by zero
                // into NaN columns.
                double len = p.push.length();
                Vec3 n = len > 1.0e-9 ? p.push.scale(1.0 / len) : Vec3.ZERO;
                // Locale.ROOT forces '.' as the decimal mark; a locale comma would split fields.
                // The 24 fields match the 24 header columns in order.
                csv.write(String.format(
                        java.util.Locale.ROOT,
                        "%d,%s,%d,%.4f,%.4f,%.4f,%.4f,%d,%d,%.2f,%.2f,%.4f,%.3f,%.3f,%.3f,%.4f,%s,%.4f,%.1f,%s,%.2f,%.2f,%.2f,%d%n",
                        tick,
                        key,
                        i,
                        p.at.x,
                        p.at.y,
                        p.at.z,
                        p.motion,
                        p.contact ? 1 : 0,
                        p.asleep ? 1 : 0,
                        p.dev,
                        p.cap,
                        len,
                        n.x,
                        n.y,
                        n.z,
                        p.inside,
                        Double.isNaN(p.support) ? "" : String.format(java.util.Locale.ROOT, "%.3f", p.support),
                        clipMax,
                        stepMicros,
                        lod,
                        p.abs,
                        p.bend,
                        p.cone,
                        p.branch));
                csvRows++;
            }
            // Tied to the tick number, not to a row count, so every chain sampled on a multiple of
            // 20 flushes.
            if (tick % 20 == 0) {
                csv.flush();
            }
        } catch (IOException e) {
            // A failed file stops only the file; the HUD keeps running.
            LOGGER.warn("[ChainWatch] the watch file failed; the panel keeps running", e);
            // Every later writeCsv call returns early; the panel still counts rows written before
            // the failure.
            WatchFiles.close(csv);
            csv = null;
        }
    }

    // ---------------------------------------------------------------- stats

    /** Window statistics of one chain, shared by the console line and the HUD block. */
    record Stats(
            int steps, int bounces, int flips, double maxMove, double overShare, double overMax, double insideShare,
            double insideMax, double sleepShare, double clipMax, double stepMicros) {

        /**
         * Covers the newest min(span, size) steps. An empty history gives all-zero stats.
         */
        static Stats of(History h, int span) {
            int n = Math.min(span, h.steps.size());
            if (n == 0) {
                return new Stats(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
            }
            // Two extra earlier steps so bounce and flip detection has its
            // predecessors for the first counted step.
            Step[] s = ChainWatch.last(h, n + 2);
            // With a full history and span 20, s holds 22 steps and from = 2, so every counted k
            // has two predecessors. With a shorter history, from is 0 or 1 and reversal simply
            // answers false for k < 2.
            int from = s.length - n;
            int bounces = 0;
            int flips = 0;
            int over = 0;
            int in = 0;
            int sleep = 0;
            int cells = 0;
            double maxMove = 0;
            double overMax = 0;
            double inMax = 0;
            double clip = 0;
            double micros = 0;
            for (int k = from; k < s.length; k++) {
                Step st = s[k];
                clip = Math.max(clip, st.clipMax);
                micros += st.stepMicros;
                // Starts at 1, so the root never counts toward any share or peak.
                for (int i = 1; i < st.particles.length; i++) {
                    Particle p = st.particles[i];
                    cells++;
                    maxMove = Math.max(maxMove, p.motion);
                    double excess = p.dev - p.cap;
                    if (excess > OVER_CAP_DEG) {
                        over++;
                    }
                    // The excess may be negative while under the cap; it is clamped to 0 when the
                    // record is built.
                    overMax = Math.max(overMax, excess);
                    if (p.inside > INSIDE_DEPTH) {
                        in++;
                    }
                    inMax = Math.max(inMax, p.inside);
                    if (p.asleep) {
                        sleep++;
                    }
                    if (ChainWatch.reversal(s, k, i)) {
                        bounces++;
                    }
                    if (ChainWatch.flip(s, k, i)) {
                        flips++;
                    }
                }
            }
            // Max(1, cells) keeps a root-only chain from dividing by zero. Micros / n is safe
            // because n > 0 here.
            return new Stats(
                    n,
                    bounces,
                    flips,
                    maxMove,
                    (double) over / Math.max(1, cells),
                    Math.max(0, overMax),
                    (double) in / Math.max(1, cells),
                    inMax,
                    (double) sleep / Math.max(1, cells),
                    clip,
                    micros / n);
        }

        /** The per-chain console line. */
        String line() {
            return String.format(
                    java.util.Locale.ROOT,
                    "bounce %d  flips %d  move<=%.2f  overcap %.0f%% (+%.0f deg)  inside %.0f%% (%.2f)"
                            + "  sleep %.0f%%  clip<=%.2f  step %.0fus",
                    bounces,
                    flips,
                    maxMove,
                    overShare * 100,
                    overMax,
                    insideShare * 100,
                    insideMax,
                    sleepShare * 100,
                    clipMax,
                    stepMicros);
        }
    }

    /**
     * Did particle {@code i}'s height reverse at step {@code k} (turn
     * back against the previous leg, both legs above the noise floor)?
     */
    static boolean reversal(Step[] s, int k, int i) {
        // The particle count may differ between steps, so index i must exist in all three steps.
        if (k < 2
                || i >= s[k].particles.length
                || i >= s[k - 1].particles.length
                || i >= s[k - 2].particles.length) {
            return false;
        }
        double a = s[k - 1].particles[i].at.y - s[k - 2].particles[i].at.y;
        double b = s[k].particles[i].at.y - s[k - 1].particles[i].at.y;
        // Example: heights 1.00, 1.05, 1.01 give a = +0.05 and b = -0.04. Both exceed 0.02 and the
        // signs differ, so it is a reversal. A drift of 0.01 per step never counts.
        return Math.abs(a) > BOUNCE_DY && Math.abs(b) > BOUNCE_DY && a * b < 0;
    }

    /** Did particle {@code i}'s collision push flip side at step {@code k}? */
    static boolean flip(Step[] s, int k, int i) {
        if (k < 1 || i >= s[k].particles.length || i >= s[k - 1].particles.length) {
            return false;
        }
        Vec3 a = s[k - 1].particles[i].push;
        Vec3 b = s[k].particles[i].push;
        // A negative dot means the push turned more than 90 degrees between steps. Both pushes
        // must exceed 0.005 so near-zero jitter is ignored.
        return a.length() > FLIP_PUSH && b.length() > FLIP_PUSH && a.dot(b) < 0;
    }

    /** The newest {@code n} steps of a history as an array. */
    private static Step[] last(History h, int n) {
        int size = h.steps.size();
        // Returns min(size, n) steps, oldest first. Asking for more than the history holds just
        // returns all of it.
        int skip = Math.max(0, size - n);
        Step[] out = new Step[size - skip];
        Iterator<Step> it = h.steps.iterator();
        for (int i = 0; i < skip; i++) {
            it.next();
        }
        for (int i = 0; i < out.length; i++) {
            out[i] = it.next();
        }
        return out;
    }

    // ---------------------------------------------------------------- trails

    /**
     * Emit the in-world trail lines for the watched entity - one segment
     * per particle per step over the newest {@link ChainWatch#TRAIL}
     * steps, coloured by the step's events ({@link #colour}).
     */
    static void drawTrails(int entityId) {
        // Only the watched entity draws trails.
        if (watched != entityId) {
            return;
        }
        for (History h : CHAINS.values()) {
            Step[] s = last(h, TRAIL);
            // Each segment joins a particle's previous-step position to its current one, so k
            // starts at 1. N guards against a particle count that changed between the two steps.
            for (int k = 1; k < s.length; k++) {
                int n = Math.min(s[k].particles.length, s[k - 1].particles.length);
                for (int i = 1; i < n; i++) {
                    Vec3 a = s[k - 1].particles[i].at;
                    Vec3 b = s[k].particles[i].at;
                    int c = colour(s, k, i);
                    // Unpacks the 0xRRGGBB colour into 0..1 float channels.
                    LegReachDebugRenderer.line(
                            entityId,
                            a.x,
                            a.y,
                            a.z,
                            b.x,
                            b.y,
                            b.z,
                            ((c >> 16) & 0xFF) / 255f,
                            ((c >> 8) & 0xFF) / 255f,
                            (c & 0xFF) / 255f);
                }
            }
        }
    }

    /**
     * Pick an RGB colour from this step's events: reversal red, flip
     * yellow, inside terrain magenta, asleep blue, contact orange,
     * otherwise grey.
     */
    static int colour(Step[] s, int k, int i) {
        // Checks run in priority order: a reversal shows red even when the particle is also in
        // terrain, asleep or in contact.
        Particle p = s[k].particles[i];
        if (reversal(s, k, i)) {
            return 0xFF3030;
        }
        if (flip(s, k, i)) {
            return 0xFFE030;
        }
        if (p.inside > INSIDE_DEPTH) {
            return 0xFF40FF;
        }
        if (p.asleep) {
            return 0x4080FF;
        }
        if (p.contact) {
            return 0xFF9A30;
        }
        return 0x9A9A9A;
    }

    // ----------------------------------------------------------------- HUD

    private static final Logger LOGGER = Logs.get();

    public static void onRenderGui(GuiGraphics g, float partialTick) {
        // Nothing is drawn while no entity is watched.
        if (watched == Integer.MIN_VALUE) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        Font font = mc.font;
        int lineH = 9;
        int traceW = TRACE;
        int labelW = font.width("00 ");
        int numsW = font.width(" 000 000 0.00 000/00 0.00");
        // At least 330 px wide, and anchored 4 px from the right edge.
        int panelW = Math.max(labelW + traceW + numsW + 8, 330);
        int x0 = g.guiWidth() - panelW - 4;
        int y = 4;
        // Panel extent: header (2) + per chain (4 + particles past the root).
        int rows = 2;
        for (History h : CHAINS.values()) {
            // Rows per chain come from the newest step's particle count minus the root. The 4
            // extra rows cover the three heading lines and the 2 px gap before each block.
            rows += 4 + (h.steps.isEmpty() ? 0 : h.steps.peekLast().particles.length - 1);
        }
        // 0xC0 alpha gives a translucent dark backdrop behind the whole panel.
        g.fill(x0 - 2, y - 2, x0 + panelW + 2, y + rows * lineH + 2, 0xC0101010);
        g.drawString(font, "CHAIN WATCH  " + watchedName + "  LOD " + rung, x0, y, 0xFFFFD060, false);
        y += lineH;
        g.drawString(
                font,
                "last 10 s  |  /rig chain watch off  |  " + csvRows + " rows to file",
                x0,
                y,
                0xFF909090,
                false);
        y += lineH;
        // Shown after a watch starts and before any chain samples; CHAINS fills only from sample.
        if (CHAINS.isEmpty()) {
            g.drawString(font, "no chain has stepped yet (is it in view and inside the chain LOD?)", x0, y, 0xFFFF8080, false);
            return;
        }
        for (java.util.Map.Entry<String, History> e : CHAINS.entrySet()) {
            History h = e.getValue();
            // Uses the whole 200-step window (10 s), unlike the 20-step console line.
            Stats st = Stats.of(h, WINDOW);
            y += 2;
            g.drawString(font, e.getKey(), x0, y, 0xFFFFFFFF, false);
            String head = String.format(
                    java.util.Locale.ROOT,
                    "bounce %d  flips %d  move<=%.2f  step %.0fus",
                    st.bounces,
                    st.flips,
                    st.maxMove,
                    st.stepMicros);
            // Red as soon as the window holds any bounce or flip, green otherwise.
            g.drawString(font, head, x0 + font.width(e.getKey()) + 6, y, st.bounces + st.flips > 0 ? 0xFFFF6060 : 0xFF80FF80, false);
            y += lineH;
            String tail = String.format(
                    java.util.Locale.ROOT,
                    "overcap %.0f%% (+%.0f)  inside %.0f%% (%.2f)  sleep %.0f%%  clip<=%.2f",
                    st.overShare * 100,
                    st.overMax,
                    st.insideShare * 100,
                    st.insideMax,
                    st.sleepShare * 100,
                    st.clipMax);
            // Orange once the over-cap and in-terrain shares together pass 1%.
            g.drawString(font, tail, x0, y, st.overShare + st.insideShare > 0.01 ? 0xFFFFB060 : 0xFFB0B0B0, false);
            y += lineH;
            // Column headers: index, trace, then the figures.
            g.drawString(font, " #", x0, y, 0xFF707070, false);
            // TRACE is 120 steps, which is 6 s at 20 Hz.
            g.drawString(font, "height, last 6 s", x0 + labelW, y, 0xFF707070, false);
            g.drawString(font, " bnc flp move dev/cap  in", x0 + labelW + traceW + 2, y, 0xFF707070, false);
            y += lineH;
            // One row per particle; the root (index 0) is skipped.
            Step[] s = last(h, Math.max(TRACE, WINDOW) + 2);
            // Rows follow the newest step's particle count. S is non-empty whenever n > 0, which
            // drawRow relies on.
            int n = s.length == 0 ? 0 : s[s.length - 1].particles.length;
            for (int i = 1; i < n; i++) {
                drawRow(g, font, s, i, x0, y, labelW, traceW, lineH);
                y += lineH;
            }
        }
    }

    /**
     * One particle row: index, the height trace, and the figure block.
     * The trace is centred on its own mean and colours by the step's
     * events ({@link #colour}).
     */
    private static void drawRow(GuiGraphics g, Font font, Step[] s, int i, int x0, int y, int labelW, int traceW,
                                int lineH) {
        g.drawString(font, String.format(java.util.Locale.ROOT, "%2d", i), x0, y, 0xFFB0B0B0, false);
        int tx = x0 + labelW;
        g.fill(tx, y, tx + traceW, y + lineH - 1, 0x40FFFFFF);
        double mean = 0;
        int count = 0;
        // One pixel column per step, so the trace shows the newest traceW (120) steps.
        int from = Math.max(0, s.length - traceW);
        for (int k = from; k < s.length; k++) {
            if (i < s[k].particles.length) {
                mean += s[k].particles[i].at.y;
                count++;
            }
        }
        mean = count == 0 ? 0 : mean / count;
        // Height offsets from the mean, scaled and clamped to the row.
        int mid = y + (lineH - 1) / 2;
        int half = (lineH - 1) / 2;
        for (int k = from; k < s.length; k++) {
            if (i >= s[k].particles.length) {
                continue;
            }
            double dy = (s[k].particles[i].at.y - mean) * TRACE_PX_PER_BLOCK;
            int py = mid - (int) Math.round(Math.max(-half, Math.min(half, dy)));
            int px = tx + (k - from);
            g.fill(px, py, px + 1, py + 1, 0xFF000000 | colour(s, k, i));
        }
        // Window counts and peak move, then the newest step's dev, cap and clip depth.
        int bounces = 0;
        int flips = 0;
        int over = 0;
        int in = 0;
        double move = 0;
        double dev = 0;
        double cap = 0;
        // S never exceeds WINDOW steps here, so start is 0 and the counts cover the whole history.
        int start = Math.max(0, s.length - WINDOW);
        for (int k = start; k < s.length; k++) {
            if (i >= s[k].particles.length) {
                continue;
            }
            Particle p = s[k].particles[i];
            if (reversal(s, k, i)) {
                bounces++;
            }
            if (flip(s, k, i)) {
                flips++;
            }
            if (p.dev - p.cap > OVER_CAP_DEG) {
                over++;
            }
            if (p.inside > INSIDE_DEPTH) {
                in++;
            }
            move = Math.max(move, p.motion);
        }
        // Dev, cap and in come from the newest step only; the counts and peak move cover the
        // window.
        Particle now = s[s.length - 1].particles.length > i ? s[s.length - 1].particles[i] : null;
        if (now != null) {
            dev = now.dev;
            cap = now.cap;
        }
        String nums = String.format(
                java.util.Locale.ROOT,
                " %3d %3d %4.2f %3.0f/%2.0f %4.2f",
                bounces,
                flips,
                move,
                dev,
                cap,
                now == null ? 0.0 : now.inside);
        // Red for any bounce or flip, otherwise orange for any over-cap or in-terrain step,
        // otherwise grey.
        int colour = bounces + flips > 0 ? 0xFFFF6060 : over + in > 0 ? 0xFFFFB060 : 0xFFB0B0B0;
        g.drawString(font, nums, tx + traceW + 2, y, colour, false);
    }
}

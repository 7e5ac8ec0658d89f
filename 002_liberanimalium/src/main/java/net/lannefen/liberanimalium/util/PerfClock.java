package net.lannefen.liberanimalium.util;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Lightweight tick-phase profiler. Sections are registered per side
 * ({@link #server} / {@link #client}), timed with {@link Section#start} /
 * {@link Section#end}, and rolled once per tick into an exponential moving
 * average. The client side also counts rendered frames per tick.
 */
public final class PerfClock {
    // Moving-average weight given to each new tick's accumulation.
    static final double RATE = 0.025;

    /**
     * Copy-on-write lets sections be registered while a roll iterates, and each loop sees a fixed
     * snapshot.
     */
    private static final List<Section> SERVER = new CopyOnWriteArrayList<>();
    private static final List<Section> CLIENT = new CopyOnWriteArrayList<>();
    private static int framesThisTick;
    private static double emaFrames;
    private static boolean framesPrimed;
    /**
     * frameId never resets, not even in resetClient(). As an int, it wraps negative past
     * Integer.MAX_VALUE frames.
     */
    private static int frameId;

    /** Count one rendered frame. */
    public static void frame() {
        framesThisTick++;
        frameId++;
    }

    /** The monotonic frame index. */
    public static int frameId() {
        return frameId;
    }

    /** Rendered frames per tick, as a moving average rolled by {@link #rollClient}. */
    public static double framesPerTick() {
        return emaFrames;
    }

    private PerfClock() {
    }

    /** One measured section: an accumulator plus an exponential moving average of it. */
    public static final class Section {
        private final String name;
        private long accNs;
        private int accCalls;
        private double emaNs;
        private double emaCalls;
        private boolean primed;

        private Section(String name) {
            this.name = name;
        }

        public String name() {
            return name;
        }

        /** Begin a timed span. Pair with {@link #end}. */
        public long start() {
            // The timestamp goes back to the caller instead of being stored, so overlapping spans
            // of one section do not clash.
            return System.nanoTime();
        }

        /** End a span started by {@link #start}. */
        public void end(long start) {
            // Every end() counts one call, whether or not its start value came from start().
            accNs += System.nanoTime() - start;
            accCalls++;
        }

        void clear() {
            accNs = 0;
            accCalls = 0;
            emaNs = 0;
            emaCalls = 0;
            // Clearing primed makes the next roll() seed from the tick's values instead of
            // blending into zero.
            primed = false;
        }

        /** Fold this tick's accumulations into the moving average and clear them. */
        void roll() {
            // The first roll seeds the average. After that, RATE 0.025 moves it 2.5% of the gap
            // per tick.
            if (!primed) {
                emaNs = accNs;
                emaCalls = accCalls;
                primed = true;
            } else {
                emaNs += (accNs - emaNs) * RATE;
                emaCalls += (accCalls - emaCalls) * RATE;
            }
            accNs = 0;
            accCalls = 0;
        }

        /** Microseconds spent in this section over the average tick. */
        public double microsPerTick() {
            return emaNs / 1_000.0;
        }

        /** How many times the section ran over the average tick. */
        public double callsPerTick() {
            return emaCalls;
        }

        /** Microseconds per call; zero when the section has not been called. */
        public double microsPerCall() {
            // Once calls stop, emaNs and emaCalls both shrink by 0.975 per tick. Their ratio stays
            // at the last per-call cost until emaCalls drops under the threshold.
            return emaCalls < 1.0E-9 ? 0.0 : (emaNs / emaCalls) / 1_000.0;
        }

        /** One aligned line: tick cost, call rate, and per-call cost. */
        public String line() {
            return String.format(Locale.ROOT, "%-18s %9.1f us/tick %7.1f calls/tick %8.1f us/call",
                    name, microsPerTick(), callsPerTick(), microsPerCall());
        }

        /** Like {@link #line}, plus the tick cost divided by the frames rendered per tick. */
        public String frameLine(double framesPerTick) {
            // For example, 500 us/tick at 3 frames per tick gives about 166.7 us/frame.
            double perFrame = framesPerTick < 1.0E-9 ? 0.0 : microsPerTick() / framesPerTick;
            return String.format(Locale.ROOT,
                    "%-18s %9.1f us/tick %9.1f us/frame %7.1f calls/tick %8.1f us/call",
                    name, microsPerTick(), perFrame, callsPerTick(), microsPerCall());
        }
    }

    /** Register a named server-side section. */
    public static Section server(String name) {
        // Sections are never removed. Registering the same name twice yields two independent
        // sections that are both listed.
        var section = new Section(name);
        SERVER.add(section);
        return section;
    }

    /** Register a named client-side section. */
    public static Section client(String name) {
        var section = new Section(name);
        CLIENT.add(section);
        return section;
    }

    /** Clear all client sections and the frame average. */
    public static void resetClient() {
        // Registered sections stay registered. Only their averages and the frame average are
        // zeroed.
        for (Section section : CLIENT) {
            section.clear();
        }
        framesThisTick = 0;
        emaFrames = 0;
        framesPrimed = false;
    }

    /** Roll every server section. */
    public static void rollServer() {
        for (Section section : SERVER) {
            section.roll();
        }
    }

    /** Roll every client section and the frame average. */
    public static void rollClient() {
        for (Section section : CLIENT) {
            section.roll();
        }
        if (!framesPrimed) {
            emaFrames = framesThisTick;
            framesPrimed = true;
        } else {
            emaFrames += (framesThisTick - emaFrames) * RATE;
        }
        framesThisTick = 0;
    }

    public static List<Section> serverSections() {
        // Returns a copy, so callers cannot add to or remove from the registry.
        return List.copyOf(SERVER);
    }

    public static List<Section> clientSections() {
        return List.copyOf(CLIENT);
    }
}

/*
 * Runs path solves on a fixed pool of daemon worker threads and hands each finished result back
 * through a shared concurrent queue, so callbacks run only on the thread that calls drain. The
 * submit overload without stillWanted uses a check that always passes. Each worker checks
 * stillWanted first, then solves, and in every case closes the request's source if it is
 * AutoCloseable. A RuntimeException from the solver becomes a null path rather than a lost
 * delivery. Generation numbers from nextGeneration are carried unchanged from the request into the
 * Result.
 */
package net.lannefen.liberanimalium.fauna.move;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.util.NavStats;

public final class AsyncSolver {

    /**
     * Keeps at least two workers: 8 processors give 4, while 2 processors give max(2, 1) = 2.
     */
    private static final int WORKERS = Math.max(2, Runtime.getRuntime().availableProcessors() / 2);
    private static final ExecutorService POOL = Executors.newFixedThreadPool(WORKERS, r -> {
        Thread t = new Thread(r, "fauna-nav");
        t.setDaemon(true);
        return t;
    });
    private static final ConcurrentLinkedQueue<Delivery> DONE = new ConcurrentLinkedQueue<>();
    private static final AtomicLong GENERATION = new AtomicLong();

    private AsyncSolver() {}

    private record Delivery(NavPath path, long generation, Consumer<Result> callback) {}

    public record Result(@Nullable NavPath path, long generation) {}

    public static long nextGeneration() {
        return GENERATION.incrementAndGet();
    }

    public static void submit(SolveRequest request, Consumer<Result> callback) {
        submit(request, callback, () -> true);
    }

    public static void submit(SolveRequest request, Consumer<Result> callback,
                              BooleanSupplier stillWanted) {
        NavStats.submitted();
        POOL.execute(() -> {
            // A skipped request still closes its source and is counted, but no Delivery is queued,
            // so its callback never runs.
            if (!stillWanted.getAsBoolean()) {
                close(request);
                NavStats.skipped();
                return;
            }
            long started = System.nanoTime();
            NavPath path = null;
            try {
                path = NavSolver.solve(request.source(), request.goal(), request.goalMode(),
                        request.modeCost(), request.range(), request.danger());
            } catch (RuntimeException ignored) {
                path = null;
            } finally {
                close(request);
                NavStats.solved(System.nanoTime() - started);
            }
            // Queued after the finally block, so the source is already closed and the timing
            // already recorded before the result becomes visible to drain.
            DONE.add(new Delivery(path, request.generation(), callback));
        });
    }

    private static void close(SolveRequest request) {
        if (request.source() instanceof AutoCloseable closeable) {
            try {
                closeable.close();
            } catch (Exception ignored) {
                // a failed close must never take a worker thread down with it
            }
        }
    }

    public static int drain() {
        int applied = 0;
        Delivery d;
        while ((d = DONE.poll()) != null) {
            // Callbacks run on the draining thread in completion order, and may receive a null
            // path.
            d.callback().accept(new Result(d.path(), d.generation()));
            applied++;
        }
        return applied;
    }

    public static int pending() {
        return DONE.size();
    }

    public static int workers() {
        return WORKERS;
    }
}

package net.lannefen.liberanimalium.client;

import net.lannefen.liberanimalium.platform.event.ClientEvents;
import net.lannefen.liberanimalium.platform.event.Event;
import net.lannefen.liberanimalium.platform.event.RenderStage;
import net.lannefen.liberanimalium.platform.event.StageContext;
import net.lannefen.liberanimalium.util.PerfClock;

/**
 * Partición fina del frame (modo perf).
 *
 * <p>El render se parte por las etapas de {@code RenderStage}: cada etapa
 * cierra la sección que empezó en el corte anterior. Además se mide el frame
 * entero y el peor frame entre dos ticks de cliente.</p>
 */
public final class FrameStages {

    private FrameStages() {}

    /** Alta de los oyentes de frame, etapas y tick de cliente. */
    public static void clientInit() {
        // HIGHEST on frame start and LOWEST on frame end and stage make the measured frame enclose
        // the work of the other listeners on the same events.
        ClientEvents.FRAME_START.register(Event.Priority.HIGHEST, FrameStages::onRenderTickStart);
        ClientEvents.FRAME_END.register(Event.Priority.LOWEST, FrameStages::onRenderTickEnd);
        // LOWEST means the cut is taken after other listeners of the same stage have run, so their
        // work counts in the section that ends at that stage.
        ClientEvents.RENDER_STAGE.register(Event.Priority.LOWEST, FrameStages::onStage);
        ClientEvents.CLIENT_TICK_END.register(FrameStages::onClientTick);
    }

    private static final PerfClock.Section FRAME = PerfClock.client("frame");
    private static final PerfClock.Section WORST = PerfClock.client("frame.worst");
    private static final PerfClock.Section PRE_SKY = PerfClock.client("frame.pre_sky");
    private static final PerfClock.Section TERRAIN = PerfClock.client("frame.terrain");
    private static final PerfClock.Section ENTITIES = PerfClock.client("frame.entities");
    private static final PerfClock.Section BLOCK_ENTITIES = PerfClock.client("frame.block_entities");
    private static final PerfClock.Section TRANSLUCENT = PerfClock.client("frame.translucent");
    private static final PerfClock.Section PARTICLES = PerfClock.client("frame.particles");
    private static final PerfClock.Section WEATHER = PerfClock.client("frame.weather");
    private static final PerfClock.Section LEVEL_END = PerfClock.client("frame.level_end");
    private static final PerfClock.Section AFTER_LEVEL = PerfClock.client("frame.after_level");

    /** Inicio del frame en marcha; 0 = ninguno. */
    private static long frameStart;
    /** Instante del último corte de sección. */
    private static long last;
    /** Peor frame desde el último tick de cliente; 0 = ninguno. */
    private static long worstNs;

    /** Inicio del tick de render: abre el frame. */
    public static void onRenderTickStart() {
        // frameStart doubles as the "frame open" flag. End and stage cuts are ignored while it is
        // 0, so a frame whose start was never seen is not measured.
        frameStart = System.nanoTime();
        last = frameStart;
    }

    /** Fin del tick de render: cierra la última sección y vuelca el frame en marcha. */
    public static void onRenderTickEnd() {
        if (frameStart == 0L) return;
        // AFTER_LEVEL spans from the last mapped stage to the end of the frame. If no mapped stage
        // fired, it covers the whole frame.
        AFTER_LEVEL.end(last);
        FRAME.end(frameStart);
        worstNs = Math.max(worstNs, System.nanoTime() - frameStart);
        frameStart = 0L;
    }

    /** Corte en cada etapa: cierra la sección que le corresponde y marca el instante. */
    public static void onStage(StageContext event) {
        if (frameStart == 0L) return;
        PerfClock.Section section = sectionFor(event.getStage());
        if (section == null) return;
        // Several stages map to TERRAIN, so TERRAIN can be closed more than once per frame, one
        // piece per stage. Unmapped stages return earlier and leave last untouched, so their time
        // folds into the next mapped section.
        section.end(last);
        last = System.nanoTime();
    }

    /** Cierre del tick de cliente: vuelca el peor frame del tick. */
    public static void onClientTick() {
        if (worstNs == 0L) return;
        // end takes a start instant, so passing now minus worstNs records a span of worstNs. For
        // example, a worst frame of 20 ms gives a start 20 ms back.
        WORST.end(System.nanoTime() - worstNs);
        worstNs = 0L;
    }

    /**
     * Each stage names the section that has just finished. AFTER_SKY closes PRE_SKY, which runs
     * from frame start to the end of the sky.
     */
    private static PerfClock.Section sectionFor(RenderStage stage) {
        if (stage == RenderStage.AFTER_SKY) return PRE_SKY;
        if (stage == RenderStage.AFTER_SOLID_BLOCKS
                || stage == RenderStage.AFTER_CUTOUT_MIPPED_BLOCKS_BLOCKS
                || stage == RenderStage.AFTER_CUTOUT_BLOCKS) return TERRAIN;
        if (stage == RenderStage.AFTER_ENTITIES) return ENTITIES;
        if (stage == RenderStage.AFTER_BLOCK_ENTITIES) return BLOCK_ENTITIES;
        if (stage == RenderStage.AFTER_TRANSLUCENT_BLOCKS
                || stage == RenderStage.AFTER_TRIPWIRE_BLOCKS) return TRANSLUCENT;
        if (stage == RenderStage.AFTER_PARTICLES) return PARTICLES;
        if (stage == RenderStage.AFTER_WEATHER) return WEATHER;
        if (stage == RenderStage.AFTER_LEVEL) return LEVEL_END;
        return null;
    }
}

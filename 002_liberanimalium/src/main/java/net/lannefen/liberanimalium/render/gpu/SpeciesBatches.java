package net.lannefen.liberanimalium.render.gpu;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import net.lannefen.liberanimalium.compat.Meshes;
import net.lannefen.liberanimalium.platform.event.ClientEvents;
import net.lannefen.liberanimalium.platform.event.RenderStage;
import net.lannefen.liberanimalium.platform.event.StageContext;
import net.lannefen.liberanimalium.render.FaunaRenderTypes;
import net.lannefen.liberanimalium.util.PerfClock;
import net.minecraft.client.renderer.RenderType;

/**
 * One {@link Meshes.Batch} per render type, collected during the entity pass and drawn when it
 * ends, so each species' translucent geometry is a single draw call.
 */
public final class SpeciesBatches {
	private SpeciesBatches() {}

	/** Subscribes to the render stages. */
	public static void clientInit() {
		ClientEvents.RENDER_STAGE.register((Consumer<StageContext>) SpeciesBatches::onStage);
	}

	/**
	 * One batch per render type, created on first use and kept across frames.
	 */
	private static final Map<RenderType, Meshes.Batch> BATCHES = new HashMap<>();
	private static boolean entityPass;
	private static int drawnLastFrame;

	public static final PerfClock.Section CLOCK = PerfClock.client("gpu.membranes");

	/** Whether we are between the after-sky and after-entities stages. */
	public static boolean deferring() {
		return entityPass;
	}

	/** The consumer for a render type's batch, writing the given texture layer. */
	public static VertexConsumer consumer(final RenderType speciesType, final int layer) {
		final Meshes.Batch batch = BATCHES.computeIfAbsent(speciesType, t -> new Meshes.Batch(t, 65536));
		return new LayeredConsumer(batch.open(VertexFormat.Mode.QUADS, LayeredEntityFormat.FORMAT), layer);
	}

	/** The consumer for {@code species}' translucent batch, writing the given texture layer. */
	public static VertexConsumer membrane(final String species, final int layer) {
		return consumer(FaunaRenderTypes.speciesTranslucent(species), layer);
	}

	public static void onStage(final StageContext event) {
		if(event.getStage() == RenderStage.AFTER_SKY) {
			// Anything still open from an earlier pass is dropped undrawn.
			discardAll();
			InstancedBatches.discard();
			entityPass = true;
		} else if(event.getStage() == RenderStage.AFTER_ENTITIES) {
			// Cleared before drawing, so deferring() already reports false while the batches
			// flush.
			entityPass = false;
			// Instanced batches draw before the species batches.
			InstancedBatches.flush();
			flush();
		}
	}

	private static void flush() {
		final long t = CLOCK.start();
		try {
			int drawn = 0;
			for(final Meshes.Batch batch : BATCHES.values()) {
				// Only batches that took geometry this pass are drawn and counted.
				if(!batch.isOpen()) continue;
				batch.draw(VertexSorting.DISTANCE_TO_ORIGIN);
				drawn++;
			}
			drawnLastFrame = drawn;
		} finally {
			// The section is closed even when a draw throws.
			CLOCK.end(t);
		}
	}

	/** Abandons every open batch without drawing it. */
	private static void discardAll() {
		for(final Meshes.Batch batch : BATCHES.values()) if(batch.isOpen()) batch.abandon();
	}

	/** Batches drawn in the last flush. */
	public static int drawnLastFrame() {
		return drawnLastFrame;
	}

	/** Abandons, closes and drops every batch. */
	public static void release() {
		discardAll();
		// Discarding first means no batch is closed while still open.
		for(final Meshes.Batch batch : BATCHES.values()) batch.close();
		BATCHES.clear();
		InstancedBatches.release();
		entityPass = false;
	}
}

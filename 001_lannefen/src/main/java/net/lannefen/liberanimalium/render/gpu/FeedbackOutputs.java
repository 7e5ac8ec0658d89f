package net.lannefen.liberanimalium.render.gpu;

import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.lannefen.liberanimalium.compat.Meshes;
import net.lannefen.liberanimalium.util.PerfClock;

/**
 * The buffers the feedback programs write into, kept per key and grown to what a frame needs.
 *
 * @param <K> what one output is for; keys are compared by identity.
 */
final class FeedbackOutputs<K> {

	/** One output: the vertex buffer, its GL buffer id and its vertex count. */
	static final class Output implements AutoCloseable {
		final com.mojang.blaze3d.vertex.VertexBuffer buffer;
		final int vbo;
		final int vertices;

		Output(com.mojang.blaze3d.vertex.VertexBuffer buffer, int vbo, int vertices) {
			this.buffer = buffer;
			this.vbo = vbo;
			this.vertices = vertices;
		}

		@Override
		public void close() {
			buffer.close();
		}
	}

	/** One key's outputs and how many of them this frame has taken. */
	private static final class Slots {
		final List<Output> outputs = new ArrayList<>();
		int frame = Integer.MIN_VALUE;
		int used;
	}

	private final Map<K, Slots> byKey = new IdentityHashMap<>();
	private final java.util.function.ToIntFunction<K> vertices;

	FeedbackOutputs(java.util.function.ToIntFunction<K> vertices) {
		this.vertices = vertices;
	}

	/**
	 * An output for {@code key}. With a memory barrier one buffer per key is reused; without one
	 * each take in a frame gets its own, created as needed.
	 */
	Output take(K key) {
		// Keys compare by identity, so equal but distinct keys get separate outputs.
		Slots slots = byKey.computeIfAbsent(key, k -> new Slots());
		int frame = PerfClock.frameId();
		// The first take in a new frame restarts the count; frame starts at Integer.MIN_VALUE, so
		// the first take always does.
		if (frame != slots.frame) {
			slots.frame = frame;
			slots.used = 0;
		}

		int used;
		// With the barrier every take returns output 0; without it, three takes in one frame
		// return outputs 0, 1 and 2, and the next frame starts over at 0.
		if (FaunaShaders.hasFeedbackBarrier()) {
			used = 0;
		} else {
			used = slots.used;
			slots.used++;
		}
		// Outputs only grow until release; the vertex count is read at creation, so a later change
		// for the key does not resize existing ones.
		while (slots.outputs.size() <= used) {
			slots.outputs.add(create(vertices.applyAsInt(key)));
		}
		return slots.outputs.get(used);
	}

	/** Destroys every output. */
	void release() {
		for (Slots slots : byKey.values()) {
			for (Output out : slots.outputs) {
				out.close();
			}
		}
		// Clearing the map makes the next take build fresh outputs.
		byKey.clear();
	}

	/** A buffer of {@code vertices} zero-filled vertices, uploaded as quads. */
	private static Output create(int vertices) {
		Meshes.Vertices zeros = new Meshes.Vertices(IrisEntityFormat.FORMAT, vertices);
		for (int v = 0; v < vertices; v++) {
			for (int i = 0; i < IrisEntityFormat.VARYINGS.length; i++) {
				zeros.nextElement();
			}
			zeros.nextVertex();
		}
		com.mojang.blaze3d.vertex.VertexBuffer buffer =
				new com.mojang.blaze3d.vertex.VertexBuffer(com.mojang.blaze3d.vertex.VertexBuffer.Usage.DYNAMIC);
		buffer.bind();
		Meshes.upload(buffer, VertexFormat.Mode.QUADS, zeros);
		com.mojang.blaze3d.vertex.VertexBuffer.unbind();
		return new Output(buffer, ((net.lannefen.liberanimalium.mixin.VertexBufferAccessor) buffer).liberanimalium$vertexBufferId(), vertices);
	}
}

package net.lannefen.liberanimalium.attack.client.render;

/**
 * Render mode interface for the {@link ProjectileRenderer} pipeline.
 * <p>
 * Every RenderStrategy receives a {@link QuadSink} which encapsulates buffer access
 * and the PoseStack.
 */
public interface RenderStrategy {

	/**
	 * Emit geometry into the given sink.
	 */
	void emit(QuadSink quadSink, RenderInput input);
}

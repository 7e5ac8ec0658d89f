package net.lannefen.liberanimalium.attack.client.render;

import java.util.UUID;

import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaternionf;

/**
 * Input bundle for {@link RenderStrategy#emit}: all spatial, visual, and geometric
 * parameters that a strategy needs to emit quads.
 */
public record RenderInput(
	float px, float py, float pz,
	float size, float elongation,
	float r, float g, float b, float alpha,
	Quaternionf rotation,
	BlendMode blend,
	int uLight, int vLight,
	@Nullable Vec3 beamStart, @Nullable Vec3 beamEnd,
	float[] beamInnerColor, float[] beamOuterColor,
	UUID entityUUID, long gameTime
) {
	/** Beam endpoints; null for non-beam renders. */
	@Nullable public Vec3 beamStart() { return beamStart; }
	/**
	 * Only the beam path sets both endpoints and fills the RGBA colour arrays. Other paths pass
	 * empty arrays.
	 */
	@Nullable public Vec3 beamEnd() { return beamEnd; }
}

/*
 * Draws an attack projectile each frame by reading its emitter's render section and picking one
 * drawing path. A model section is handed to ModelBodyRenderer and the method returns. Cube, beam,
 * billboard and pixel-quad sections each go to a private method that turns the entity's charge,
 * flight time, rotation, light and blend name into a RenderInput for the matching strategy.
 * Strategies write through a QuadSink built per call around this frame's buffer source and pose
 * stack. Every RenderInput here has a zero position, so geometry is laid out around the pose
 * stack's current origin.
 */
package net.lannefen.liberanimalium.attack.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;

import net.lannefen.liberanimalium.attack.client.FireColorModel;
import net.lannefen.liberanimalium.attack.client.ParticleSim;
import net.lannefen.liberanimalium.attack.client.render.builtin.BeamStrategy;
import net.lannefen.liberanimalium.attack.client.render.builtin.BillboardStrategy;
import net.lannefen.liberanimalium.attack.client.render.builtin.CubeStrategy;
import net.lannefen.liberanimalium.attack.client.render.builtin.ModelBodyRenderer;
import net.lannefen.liberanimalium.attack.client.render.builtin.PixelQuadStrategy;
import net.lannefen.liberanimalium.attack.data.EmitterSim;
import net.lannefen.liberanimalium.attack.data.ProjectileEmitter;
import net.lannefen.liberanimalium.attack.data.color.PaletteLUT;
import net.lannefen.liberanimalium.attack.data.render.BeamRender;
import net.lannefen.liberanimalium.attack.data.render.BillboardRender;
import net.lannefen.liberanimalium.attack.data.render.CubeRender;
import net.lannefen.liberanimalium.attack.data.render.ModelRender;
import net.lannefen.liberanimalium.attack.data.render.PixelQuadRender;
import net.lannefen.liberanimalium.attack.entity.AttackProjectileEntity;
import net.lannefen.liberanimalium.body.anim.data.PerEntityHeadMatrixExtractor;
import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.compat.ClientFrame;
import net.lannefen.liberanimalium.render.gpu.FaunaShaders;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

/**
 * Renderer for {@link AttackProjectileEntity}.
 * <p>
 * Dispatches to a strategy (cube, beam, billboard, pixel quad) based on the emitter's render
 * section, or to a model-based renderer when that section is a {@link ModelRender}.
 */
public class ProjectileRenderer extends EntityRenderer<AttackProjectileEntity> {

	/**
	 * Kept only so model sections can build a ModelBodyRenderer from it.
	 */
	private final EntityRendererProvider.Context context;

	public ProjectileRenderer(EntityRendererProvider.Context pCtx) {
		super(pCtx);
		this.context = pCtx;
	}

	/**
	 * Returns null; no path in this renderer looks up a texture through this method.
	 */
	@Override public ResourceLocation getTextureLocation(AttackProjectileEntity pEntity) { return null; }

	@Override
	public void render(AttackProjectileEntity pEntity, float pEntityYaw, float pPartialTicks,
					   PoseStack pPoseStack, MultiBufferSource pBuffer, int pPackedLight) {
		// A projectile with no attack id or no emitter draws nothing at all, not even the base
		// renderer's output.
		if(pEntity.getAttackId().isEmpty()) return;
		ProjectileEmitter emitter = pEntity.getProjectileEmitter();
		if (emitter == null) return;
		EmitterSim sim = emitter.sim();

		// Model sections return here and skip super.render; every other path falls through to it.
		if (emitter.render() instanceof ModelRender model) {
			ModelBodyRenderer.of(model, context).render(pEntity, pEntityYaw, pPartialTicks, pPoseStack, pBuffer, pPackedLight);
			return;
		}

		// For non-model renderers we need a shim that routes getBuffer() to the MultiBufferSource.
		QuadSink sink = new QuadSink() {
			// Each call forwards to this frame's buffer source and pose stack, so a sink is only
			// meaningful during the render call that made it.
			@Override public VertexConsumer getBuffer(RenderType type) { return pBuffer.getBuffer(type); }
			@Override public PoseStack poseStack() { return pPoseStack; }
			@Override public MultiBufferSource multiBufferSource() { return pBuffer; }
		};

		// A render section matching none of these types draws no quads; only super.render runs.
		if(emitter.render() instanceof CubeRender cfg) {
			renderCube(pEntity, cfg, sim, pEntityYaw, pPartialTicks, sink);
		} else if(emitter.render() instanceof BeamRender beamCfg) {
			renderBeam(pEntity, beamCfg, pPartialTicks, sink);
		} else if(emitter.render() instanceof BillboardRender billboardCfg) {
			renderBillboard(pEntity, billboardCfg, sim, pPartialTicks, sink);
		} else if(emitter.render() instanceof PixelQuadRender pixelCfg) {
			renderPixelQuad(pEntity, pixelCfg, sim, pEntityYaw, pPartialTicks, sink);
		}
		super.render(pEntity, pEntityYaw, pPartialTicks, pPoseStack, pBuffer, pPackedLight);
	}

	private void renderCube(AttackProjectileEntity pEntity, CubeRender cfg, EmitterSim sim,
							float pEntityYaw, float pPartialTicks, QuadSink sink) {
		// Charge scale is the lerp factor between the two listed sizes, and grow-in then scales
		// the result. For example, sizes [0.4, 1.2] at charge 0.5 give 0.8, and a grow factor of 1
		// leaves 0.8. An empty size list gives 0.5 at any charge, and an empty elongation list
		// gives 1.0.
		float chargeScale = pEntity.getChargeScale();
		float grow = ParticleSim.growScale(pEntity.getFlightTime(), sim.growInTicks());
		float size = lerp2(chargeScale, cfg.size(), 0.5f, 1.0f) * grow;
		float elongation = lerp2(chargeScale, cfg.elongation(), 1.0f, 1.0f);

		// Channels are 0–255 integers scaled to 0–1, so [255, 128, 0] becomes 1.0, about 0.502 and
		// 0. A list with fewer than three entries leaves the color white.
		float r = cfg.color().size() >= 3 ? cfg.color().get(0) / 255.0f : 1.0f;
		float g = cfg.color().size() >= 3 ? cfg.color().get(1) / 255.0f : 1.0f;
		float b = cfg.color().size() >= 3 ? cfg.color().get(2) / 255.0f : 1.0f;

		// Pulse color: ping-pong between beginning and end colors
		if(cfg.pulseColor() && cfg.endColor().size() >= 3) {
			// sin(gameTime * 0.5) * 0.5 + 0.5 stays within 0..1 and repeats about every 12.6
			// ticks. It uses game time without partial ticks, so the pulse steps once per tick.
			float pulse = (float)(Math.sin(pEntity.level().getGameTime() * 0.5) * 0.5 + 0.5);
			float er = cfg.endColor().get(0) / 255.0f;
			float eg = cfg.endColor().get(1) / 255.0f;
			float eb = cfg.endColor().get(2) / 255.0f;
			// Convert RGB to HSV for hue-domain lerp so colors traverse the color wheel
			float[] hsv1 = CubeStrategy.rgbToHsv(r, g, b);
			float[] hsv2 = CubeStrategy.rgbToHsv(er, eg, eb);
			float h = CubeStrategy.lerpHue(hsv1[0], hsv2[0], pulse);
			float s = net.minecraft.util.Mth.lerp(pulse, hsv1[1], hsv2[1]);
			float v = net.minecraft.util.Mth.lerp(pulse, hsv1[2], hsv2[2]);
			float[] rgb = CubeStrategy.hsvToRgb(h, s, v);
			r = rgb[0]; g = rgb[1]; b = rgb[2];
		}

		// Pitch is interpolated between the previous and current tick. The rotation applies yaw
		// about Y, then negated pitch about X, with degrees converted to radians.
		float pitch = net.minecraft.util.Mth.lerp(pPartialTicks, pEntity.xRotO, pEntity.getXRot());
		Quaternionf rotation = new Quaternionf()
			.rotationY(pEntityYaw * ((float)Math.PI / 180F))
			.rotateX(-pitch * ((float)Math.PI / 180F));

		// Any blend name other than exactly "additive", including null, falls back to ALPHA.
		BlendMode blend = "additive".equals(cfg.blend()) ? BlendMode.ADDITIVE : BlendMode.ALPHA;
		// The masks split this packed light into u = 240 (low 16 bits) and v = 240 (high 16 bits),
		// so the cube ignores world light.
		int packed = 15728880;
		int uLight = packed & 65535;
		int vLight = (packed >> 16) & 65535;

		// Dispatch to CubeStrategy
		RenderInput input = new RenderInput(
			0, 0, 0,
			size, elongation,
			r, g, b, cfg.alpha(),
			rotation, blend,
			uLight, vLight,
			null, null,
			new float[0], new float[0],
			pEntity.getUUID(), pEntity.level().getGameTime()
		);
		net.lannefen.liberanimalium.attack.client.render.builtin.CubeStrategy.INSTANCE.emit(sink, input);
	}

	private void renderBeam(AttackProjectileEntity pEntity, BeamRender cfg, float pPartialTicks, QuadSink sink) {
		Entity owner = pEntity.getOwner();
		Vec3 beamStart = null;

		// An owner that is a FaunaBase starts the beam at its resolved head position. A null
		// result falls through to the generic fallback below.
		if (owner instanceof FaunaBase body) {
			beamStart = PerEntityHeadMatrixExtractor.resolveHeadPosition(body);
		}

		if (beamStart == null) {
			// The fallback is the owner's interpolated position raised by 80% of its eye height.
			// With no owner, the start equals the projectile's own position, giving a zero-length
			// beam.
			beamStart = owner != null
				? owner.getPosition(pPartialTicks).add(0, owner.getEyeHeight() * 0.8, 0)
				: pEntity.getPosition(pPartialTicks);
		}

		// Unlike px/py/pz, the beam end points are interpolated world positions.
		Vec3 beamEnd = pEntity.getPosition(pPartialTicks);
		// The inner color is fully opaque and the outer is 0.8 alpha. Missing channels become
		// white.
		float[] innerColor = toFloatColor(cfg.innerColor(), 1.0f);
		float[] outerColor = toFloatColor(cfg.outerColor(), 0.8f);

		// Beams always use ADDITIVE blend, identity rotation and zero light. The size and color
		// fields are neutral 1.0 values, since the beam colors travel in the arrays.
		RenderInput input = new RenderInput(
			0, 0, 0,
			1.0f, 1.0f,
			1.0f, 1.0f, 1.0f, 1.0f,
			new Quaternionf(), BlendMode.ADDITIVE,
			0, 0,
			beamStart, beamEnd,
			innerColor, outerColor,
			pEntity.getUUID(), pEntity.level().getGameTime()
		);
		BeamStrategy.INSTANCE.emit(sink, input);
	}

	private void renderBillboard(AttackProjectileEntity pEntity, BillboardRender cfg, EmitterSim sim, float pPartialTicks, QuadSink sink) {
		// Billboard: face the camera
		Quaternionf cameraRot = ClientFrame.billboard(Minecraft.getInstance().gameRenderer.getMainCamera());
		// Spin: rotate around Z, offset per entity id
		if (cfg.spin()) {
			// The angle in radians is id * 1.7 + age * 0.15, so projectile id 10 at age 20.5 turns
			// 17 + 3.075 = 20.075. The id offset keeps neighbouring projectiles out of step.
			int id = pEntity.getId();
			float t = pEntity.tickCount + pPartialTicks;
			cameraRot.rotateZ(id * 1.7f + t * 0.15f);
		}

		int flightTime = pEntity.getFlightTime();
		// Normalized lifetime is clamped to 1, so 30 of 60 ticks gives 0.5 and 90 of 60 gives 1. A
		// lifetime of zero or less pins it at 0 and avoids dividing by zero.
		float t = sim.lifetimeTicks() <= 0
			? 0 : Math.min(1f, (float) flightTime / (float) sim.lifetimeTicks());
		boolean litFrame = cfg.litAt(t);
		// A lit frame uses the full-bright packed value. Otherwise light is sampled from the world
		// at the projectile's block.
		int packed = litFrame ? 15728880
			: net.minecraft.client.renderer.LevelRenderer.getLightColor(pEntity.level(), pEntity.blockPosition());
		int uLight = packed & 65535, vLight = (packed >> 16) & 65535;
		float baseSize = cfg.size().isEmpty() ? 0.5f : cfg.size().get(0);
		// Sample size + alpha from the curve stack (t = normalized lifetime).
		float size = cfg.curves().size().isPresent()
			? baseSize * cfg.curves().sizeAt(t, 1f)
			: baseSize * ParticleSim.growScale(flightTime, sim.growInTicks());
		// Curve alpha is multiplied by slide alpha, and also by shaderAlpha while a shader pack is
		// active.
		float alpha = cfg.curves().alphaAt(t) * pEntity.getSlideAlpha()
			* (net.lannefen.liberanimalium.render.gpu.FaunaShaders.packActive() ? cfg.shaderAlpha() : 1f);
		BlendMode blend = "additive".equals(cfg.blend()) ? BlendMode.ADDITIVE : BlendMode.ALPHA;
		RenderInput input = new RenderInput(
			0, 0, 0,
			size * pEntity.getChargeScale(), 1.0f,
			1.0f, 1.0f, 1.0f, alpha,
			cameraRot, blend,
			uLight, vLight,
			null, null,
			new float[0], new float[0],
			pEntity.getUUID(), pEntity.level().getGameTime()
		);
		// A new BillboardStrategy is built each call, because the frame file and lit flag change
		// over the projectile's flight.
		ResourceLocation frame = cfg.frameFile(cfg.frameAt(flightTime, sim.lifetimeTicks()));
		new BillboardStrategy(frame, litFrame).emit(sink, input);
	}

	private void renderPixelQuad(AttackProjectileEntity pEntity, PixelQuadRender cfg, EmitterSim sim, float pEntityYaw, float pPartialTicks, QuadSink sink) {
		int flightTime = pEntity.getFlightTime();
		// Temperature falls linearly and stops at zero. For example, start 1000 with rate 10 gives
		// 700 after 30 ticks and 0 after 150.
		float temperature = Math.max(0f, sim.initialTemperature() - sim.coolingRate() * flightTime);
		PaletteLUT.ColorBand band = cfg.palette()
			.map(p -> FireColorModel.sample(p, temperature))
			.orElse(new PaletteLUT.ColorBand(List.of(255, 255, 255), 1f));

		float r = band.color().size() >= 3 ? band.color().get(0) / 255f : 1f;
		float g = band.color().size() >= 3 ? band.color().get(1) / 255f : 1f;
		float b = band.color().size() >= 3 ? band.color().get(2) / 255f : 1f;

		float baseSize = cfg.size().isEmpty() ? 0.25f : cfg.size().get(0);
		// Size shrinks with temperature and is then scaled by the grow-in ramp.
		float size = ParticleSim.shrinkSize(baseSize, sim, temperature)
			* ParticleSim.growScale(flightTime, sim.growInTicks());

		// Camera-facing quad spun around Z by entity id and age
		float spin = pEntity.getId() * 1.7f + (pEntity.tickCount + pPartialTicks) * 0.15f;
		Quaternionf rotation = ClientFrame
			.billboard(Minecraft.getInstance().gameRenderer.getMainCamera())
			.rotateZ(spin);

		// Emissive quads use the full-bright value. Otherwise the world light at the projectile's
		// block is used.
		int packed = cfg.emissive() ? 15728880
			: net.minecraft.client.renderer.LevelRenderer.getLightColor(pEntity.level(), pEntity.blockPosition());
		int uLight = packed & 65535;
		int vLight = (packed >> 16) & 65535;

		BlendMode blend = "additive".equals(cfg.blend()) ? BlendMode.ADDITIVE : BlendMode.ALPHA;

		// Palette alpha times slide alpha, times the shader alpha when a shader pack is active.
		float alpha = band.alpha() * pEntity.getSlideAlpha()
			* (net.lannefen.liberanimalium.render.gpu.FaunaShaders.packActive() ? cfg.shaderAlpha() : 1f);
		RenderInput input = new RenderInput(
			0, 0, 0,
			size, 1.0f,
			r, g, b, alpha,
			rotation, blend,
			uLight, vLight,
			null, null,
			new float[0], new float[0],
			pEntity.getUUID(), pEntity.level().getGameTime()
		);
		PixelQuadStrategy.INSTANCE.emit(sink, input);
	}

	// --- Helpers ---

	/** Lerps between the list's first and second values; a missing second value falls back to the first. */
	private static float lerp2(float t, List<Float> list, float defaultMin, float defaultMax) {
		// A second value falls back to the first, so [2] yields 2 for any t, and an empty list
		// yields defaultMin.
		float min = list.size() >= 1 ? list.get(0) : defaultMin;
		float max = list.size() >= 2 ? list.get(1) : min;
		return Mth.lerp(t, min, max);
	}

	private static float[] toFloatColor(List<Integer> rgb, float alpha) {
		// The result is RGBA in 0–1. Entries beyond the third are ignored, and a list with fewer
		// than three entries gives white with the given alpha.
		if (rgb.size() >= 3) {
			return new float[]{rgb.get(0) / 255f, rgb.get(1) / 255f, rgb.get(2) / 255f, alpha};
		}
		return new float[]{1, 1, 1, alpha};
	}

}

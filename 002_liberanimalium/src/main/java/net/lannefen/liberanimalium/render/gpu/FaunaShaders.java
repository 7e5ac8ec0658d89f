package net.lannefen.liberanimalium.render.gpu;

import com.mojang.logging.LogUtils;

import java.lang.reflect.Method;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.platform.client.ClientServices;
import net.lannefen.liberanimalium.platform.event.ClientEvents;
import net.lannefen.liberanimalium.util.PerfClock;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;

import org.slf4j.Logger;

/**
 * Registers the skeletal-animation core shaders and reports whether the GPU skinning path can run.
 */
public final class FaunaShaders {

	private static final Logger LOGGER = LogUtils.getLogger();

	@Nullable
	private static ShaderInstance skinned;

	/** The cutout variant of {@link #skinned}. */
	@Nullable
	private static ShaderInstance skinnedCutout;

	/** The shaders using the layered entity vertex format. */
	@Nullable
	private static ShaderInstance membrane;
	@Nullable
	private static ShaderInstance membraneCutout;

	/** The instanced shaders and their cutout variant. */
	@Nullable
	private static ShaderInstance instanced;
	@Nullable
	private static ShaderInstance instancedCutout;

	/** The overlay shader. */
	@Nullable
	private static ShaderInstance overlay;

	/** Why registration failed, when it did; null otherwise. */
	@Nullable
	private static String failure;

	private FaunaShaders() {
	}

	/**
	 * Hooks {@link #register} into the client shader event.
	 */
	public static void clientInit() {
		// The cast fixes the functional type the method reference is converted to.
		ClientEvents.SHADERS.register((Consumer<ClientServices.ShaderSink>) FaunaShaders::register);
	}

	/**
	 * Each callback stores its shader instance. An exception skips every later registration, so
	 * those fields stay null and failure is set.
	 */
	public static void register(ClientServices.ShaderSink event) {
		try {
			event.registerShader(ResourceLocation.fromNamespaceAndPath(
					"liberanimalium", "fauna_skinned"), SkinnedFormat.FORMAT, s -> skinned = s);
			event.registerShader(ResourceLocation.fromNamespaceAndPath(
					"liberanimalium", "fauna_skinned_cutout"), SkinnedFormat.FORMAT, s -> skinnedCutout = s);
			event.registerShader(ResourceLocation.fromNamespaceAndPath(
					"liberanimalium", "fauna_membrane"), LayeredEntityFormat.FORMAT, s -> membrane = s);
			event.registerShader(ResourceLocation.fromNamespaceAndPath(
					"liberanimalium", "fauna_membrane_cutout"), LayeredEntityFormat.FORMAT, s -> membraneCutout = s);

			event.registerShader(ResourceLocation.fromNamespaceAndPath(
					"liberanimalium", "fauna_instanced"), SkinnedFormat.FORMAT, s -> instanced = s);
			event.registerShader(ResourceLocation.fromNamespaceAndPath(
					"liberanimalium", "fauna_instanced_cutout"), SkinnedFormat.FORMAT, s -> instancedCutout = s);

			event.registerShader(ResourceLocation.fromNamespaceAndPath(
					"liberanimalium", "fauna_overlay"), SkinnedFormat.FORMAT, s -> overlay = s);

			// The feedback and particle pipelines compile from the same resource provider, and a
			// failure in either marks the whole GPU path unavailable.
			SkinnedFeedback.compile(event.getResourceProvider());

			GpuParticles.compile(event.getResourceProvider());
		} catch (Exception e) {
			// String.valueOf keeps failure non-null even when the exception has no message.
			failure = String.valueOf(e.getMessage());
			LOGGER.error("The skinned shader would not load; bodies draw on the CPU path. {}", failure);
		}
	}

	@Nullable
	public static ShaderInstance skinned() {
		return skinned;
	}

	@Nullable
	public static ShaderInstance skinnedCutout() {
		return skinnedCutout;
	}

	@Nullable
	public static ShaderInstance membrane() {
		return membrane;
	}

	@Nullable
	public static ShaderInstance membraneCutout() {
		return membraneCutout;
	}

	@Nullable
	public static ShaderInstance instanced() {
		return instanced;
	}

	@Nullable
	public static ShaderInstance instancedCutout() {
		return instancedCutout;
	}

	@Nullable
	public static ShaderInstance overlay() {
		return overlay;
	}

	/**
	 * Whether the GPU path can draw: the shaders themselves, and the feedback pipeline when a
	 * shader pack is loaded.
	 *
	 * @return why the shader cannot draw, or null when it can
	 */
	@Nullable
	public static String unavailableBecause() {
		// Nothing shown ever clears failure, so once it is set the GPU path stays off.
		if (failure != null) {
			return "shader did not load: " + failure;
		}
		// Fields are null until their registration callback has run.
		if (skinned == null || skinnedCutout == null || membrane == null || membraneCutout == null
				|| instanced == null || instancedCutout == null) {
			return "shader not registered yet";
		}
		// With a shader pack in use, drawing depends on the feedback path being able to run.
		if (packActive()) {
			String reason = SkinnedFeedback.unavailableBecause();
			if (reason != null) {
				return "a shader pack is loaded and the feedback path cannot run: " + reason;
			}
		}
		return null;
	}

	/**
	 * Whether an Iris shader pack is in use, asked at most once per frame.
	 */
	public static boolean packActive() {
		// packFrame starts at Integer.MIN_VALUE, so the first call always asks.
		int frame = PerfClock.frameId();
		if (frame != packFrame) {
			packFrame = frame;
			packNow = shaderPackLoaded();
		}
		return packNow;
	}

	private static int      packFrame = Integer.MIN_VALUE;
	private static boolean  packNow;
	private static Object   irisApi;
	private static Method   irisUsing;
	private static boolean  irisLookupFailed;

	public static boolean available() {
		return unavailableBecause() == null;
	}

	/**
	 * Asks the Iris API by reflection; once the lookup fails, no pack is assumed from then on.
	 */
	private static boolean shaderPackLoaded() {
		if (irisLookupFailed) {
			return false;
		}
		try {
			// The Iris handle and method are looked up once and cached.
			if (irisApi == null) {
				Class<?> api = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
				Object instance = api.getMethod("getInstance").invoke(null);
				irisUsing = api.getMethod("isShaderPackInUse");
				irisApi = instance;
			}
			// A result that is not a Boolean throws, and that is handled the same way as a failed
			// lookup.
			return (Boolean) irisUsing.invoke(irisApi);
		} catch (Throwable t) {
			irisLookupFailed = true;
			return false;
		}
	}
}

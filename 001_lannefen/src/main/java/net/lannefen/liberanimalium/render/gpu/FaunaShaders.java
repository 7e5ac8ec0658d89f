package net.lannefen.liberanimalium.render.gpu;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.platform.Logs;
import net.lannefen.liberanimalium.platform.client.ClientServices;
import net.lannefen.liberanimalium.platform.event.ClientEvents;
import net.lannefen.liberanimalium.util.PerfClock;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;

import org.slf4j.Logger;

/**
 * Registration for the shader programs this engine draws its bodies with, and building of its compute programs, with a
 * record of which did not load and why.
 */
public final class FaunaShaders {
    private static final Logger LOGGER = Logs.get();
    private static @Nullable ShaderInstance skinned;
    private static @Nullable ShaderInstance skinnedCutout;
    private static @Nullable ShaderInstance membrane;
    private static @Nullable ShaderInstance membraneCutout;
    private static @Nullable ShaderInstance instanced;
    private static @Nullable ShaderInstance instancedCutout;
    private static @Nullable ShaderInstance overlay;
    private static @Nullable ShaderInstance cubes;
    private static @Nullable ShaderInstance cubesCutout;
    /**
     * The first failure of the last registration, as "name: reason". It is null when nothing
     * failed.
     */
    private static @Nullable String failure;

    private FaunaShaders() {
    }

    /**
     * Hook {@link #register} onto the client's shader registration event.
     */
    public static void clientInit() {
        ClientEvents.SHADERS.register(FaunaShaders::register);
    }

    /**
     * The programs this engine loads: the registered shader programs, then the three compute programs it builds itself.
     */
    public static final List<String> PROGRAMS = List.of(
            "fauna_skinned",
            "fauna_skinned_cutout",
            "fauna_membrane",
            "fauna_membrane_cutout",
            "fauna_instanced",
            "fauna_instanced_cutout",
            "fauna_overlay",
            "fauna_cubes",
            "fauna_cubes_cutout",
            // Built rather than registered.
            "fauna_skinned_feedback",
            "fauna_model_feedback",
            "fauna_particles");

    /**
     * Which programs did not load in the last registration, with the reason each gave. Cleared at each registration.
     */
    private static final Map<String, String> FAILED = new LinkedHashMap<>();

    /**
     * Programs held back from loading, by name. A held-back program is recorded in {@link #failedPrograms()} as
     * "held back".
     */
    private static final Set<String> HELD_BACK = new LinkedHashSet<>();

    /**
     * Wire a vanilla shader-registration event to this engine's shaders.
     */
    public static void register(ClientServices.ShaderSink event) {
        // A reload starts from nothing, so a program that no longer loads does not keep its old instance or report.
        failure = null;
        FAILED.clear();
        skinned = null;
        skinnedCutout = null;
        membrane = null;
        membraneCutout = null;
        instanced = null;
        instancedCutout = null;
        overlay = null;
        cubes = null;
        cubesCutout = null;
        // After a reload, every refusal is told to the player again.
        DrawRefusals.reset();
        // A field is set only if the host calls its sink. If registration throws or the program is
        // held back, the field stays null.
        program(event, "fauna_skinned", SkinnedFormat.FORMAT, p -> skinned = p);
        program(event, "fauna_skinned_cutout", SkinnedFormat.FORMAT, p -> skinnedCutout = p);
        program(event, "fauna_membrane", LayeredEntityFormat.FORMAT, p -> membrane = p);
        program(event, "fauna_membrane_cutout", LayeredEntityFormat.FORMAT, p -> membraneCutout = p);
        program(event, "fauna_instanced", SkinnedFormat.FORMAT, p -> instanced = p);
        program(event, "fauna_instanced_cutout", SkinnedFormat.FORMAT, p -> instancedCutout = p);
        program(event, "fauna_overlay", SkinnedFormat.FORMAT, p -> overlay = p);
        program(event, "fauna_cubes", DefaultVertexFormat.POSITION, p -> cubes = p);
        program(event, "fauna_cubes_cutout", DefaultVertexFormat.POSITION, p -> cubesCutout = p);
        // The compute programs are built by their owners rather than registered with the host.
        built("fauna_skinned_feedback", () -> SkinnedFeedback.compile(event.getResourceProvider()), SkinnedFeedback::drop);
        built("fauna_model_feedback", () -> ModelFeedback.compile(event.getResourceProvider()), ModelFeedback::drop);
        built("fauna_particles", () -> GpuParticles.compile(event.getResourceProvider()), GpuParticles::drop);
    }

    /**
     * Register one program, unless it is held back; and unless it does not load, which is remembered.
     */
    private static void program(ClientServices.ShaderSink event, String name, VertexFormat format, Consumer<ShaderInstance> sink) {
        // A held-back program does not set failure, so unavailableBecause reports it as "shader
        // not registered yet".
        if (HELD_BACK.contains(name)) {
            FAILED.put(name, "held back");
            return;
        }
        try {
            // Every program is registered under the "faunaengine" namespace.
            event.registerShader(ResourceLocation.fromNamespaceAndPath("faunaengine", name), format, sink);
        } catch (Exception e) {
            note(name, e);
        }
    }

    /**
     * Build one compute program, unless it is held back (then its resources are dropped) or does not build, and record which.
     */
    private static void built(String name, Runnable build, Runnable drop) {
        if (HELD_BACK.contains(name)) {
            FAILED.put(name, "held back");
            // Held back, the program's resources are dropped, so nothing a previous registration
            // built stays in use.
            drop.run();
            return;
        }
        try {
            build.run();
        } catch (Exception e) {
            note(name, e);
        }
    }

    /**
     * Record a load failure against its program and log it, keeping the first as the most likely cause.
     */
    private static void note(String name, Exception e) {
        // A null message falls back to the exception's simple class name, such as
        // "NullPointerException".
        String why = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
        FAILED.put(name, why);
        if (failure == null) {
            failure = name + ": " + why;
        }
        LOGGER.error("The {} program would not load. {}", name, why);
    }

    /**
     * Which programs did not load, and why each gave. Empty on a launch that is working.
     */
    public static Map<String, String> failedPrograms() {
        // This is a read-only view of the live map, so it changes with each later registration.
        return Collections.unmodifiableMap(FAILED);
    }

    /**
     * Hold a program back from loading at the next registration, or release it.
     */
    public static void holdBack(String name, boolean held) {
        if (held) {
            // This only takes effect at the next registration. Programs already loaded stay as
            // they are.
            HELD_BACK.add(name);
        } else {
            HELD_BACK.remove(name);
        }
    }

    /**
     * The names held back.
     */
    public static Set<String> heldBack() {
        return Collections.unmodifiableSet(HELD_BACK);
    }

    public static @Nullable ShaderInstance skinned() {
        return skinned;
    }

    public static @Nullable ShaderInstance skinnedCutout() {
        return skinnedCutout;
    }

    public static @Nullable ShaderInstance membrane() {
        return membrane;
    }

    public static @Nullable ShaderInstance membraneCutout() {
        return membraneCutout;
    }

    public static @Nullable ShaderInstance instanced() {
        return instanced;
    }

    public static @Nullable ShaderInstance instancedCutout() {
        return instancedCutout;
    }

    public static @Nullable ShaderInstance cubes() {
        return cubes;
    }

    public static @Nullable ShaderInstance cubesCutout() {
        return cubesCutout;
    }

    public static @Nullable ShaderInstance overlay() {
        return overlay;
    }

    /**
     * Whether everything a GPU body needs is in hand: null if so, otherwise the reason.
     */
    public static @Nullable String unavailableBecause() {
        // Overlay and the cube programs are not required here. Only these six decide availability.
        if (skinned == null || skinnedCutout == null
                || membrane == null || membraneCutout == null
                || instanced == null || instancedCutout == null) {
            return failure == null ? "shader not registered yet" : "shader did not load: " + failure;
        }
        // Under a shader pack, the feedback path has to be usable as well.
        if (packActive()) {
            String feedback = SkinnedFeedback.unavailableBecause();
            if (feedback != null) {
                return "a shader pack is loaded and the feedback path cannot run: " + feedback;
            }
        }
        return null;
    }

    /**
     * Whether a shader pack is active. Asking Iris is a reflective call, so the answer is held for the frame.
     */
    public static boolean packActive() {
        int frame = PerfClock.frameId();
        // packFrame starts at Integer.MIN_VALUE, so the first call always asks Iris.
        if (frame != packFrame) {
            packFrame = frame;
            packNow = shaderPackLoaded();
        }
        return packNow;
    }

    private static int packFrame = Integer.MIN_VALUE;
    private static boolean packNow;

    private static Object irisApi;
    private static Method irisUsing;
    private static Method irisShadow;
    private static boolean irisLookupFailed;

    /**
     * Whether the programs this engine draws with are all in hand.
     */
    public static boolean available() {
        return unavailableBecause() == null;
    }

    /**
     * Whether Iris reports a shader pack in use. Any failure to reach Iris's API is remembered and answers false from then on.
     */
    private static boolean shaderPackLoaded() {
        // Once a lookup fails, Iris is not asked again for the rest of the session.
        if (irisLookupFailed) {
            return false;
        }
        try {
            // irisUsing is assigned before irisApi, so a non-null irisApi means irisUsing is set
            // too.
            if (irisApi == null) {
                Class<?> api = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
                Object instance = api.getMethod("getInstance").invoke(null);
                irisUsing = api.getMethod("isShaderPackInUse");
                irisApi = instance;
            }
            // A null result fails to unbox. That is caught and counted as a lookup failure.
            return (Boolean) irisUsing.invoke(irisApi);
        } catch (Throwable notIris) {
            irisLookupFailed = true;
            return false;
        }
    }

    /**
     * Whether the frame in progress is an Iris shadow pass; false when no shader pack is in use or Iris cannot be asked.
     */
    public static boolean shadowPass() {
        // This goes to shaderPackLoaded directly, not the per-frame cache, so each call is a
        // reflective call. When it returns true, irisApi is set.
        if (!shaderPackLoaded()) {
            return false;
        }
        try {
            if (irisShadow == null) {
                // A failure here is not remembered, so the lookup is tried again on the next call.
                irisShadow = irisApi.getClass().getMethod("isRenderingShadowPass");
            }
            return (Boolean) irisShadow.invoke(irisApi);
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static Boolean feedbackBarrier;

    /**
     * Whether the context has glMemoryBarrier (GL 4.2 or ARB_shader_image_load_store), so a feedback output can be
     * rewritten and read again within one frame. Asked once and held.
     */
    public static boolean hasFeedbackBarrier() {
        if (feedbackBarrier == null) {
            org.lwjgl.opengl.GLCapabilities caps = org.lwjgl.opengl.GL.getCapabilities();
            feedbackBarrier = caps.OpenGL42 || caps.GL_ARB_shader_image_load_store;
        }
        return feedbackBarrier;
    }
}

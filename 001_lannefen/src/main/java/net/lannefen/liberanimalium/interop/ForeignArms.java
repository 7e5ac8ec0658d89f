/*
 * Drives optional first-person arm features of classes under "punchy.client." through method
 * handles found once, on the first present() or animates() call. present() reports whether the
 * renderer's hide switch was found, and animates() reports whether the animation manager's pose
 * handler was found; the two are looked up independently, so either can exist without the other.
 * frame is meant to run each frame: it hides the arms when asked by want() or by its argument, and
 * unhides them once afterwards. clip swaps the named clip played on the pose handler. Any failed
 * call drops the matching handle or handler, turning that feature off for the rest of the run.
 */
package net.lannefen.liberanimalium.interop;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.Objects;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;

public final class ForeignArms {

    private static final String PUNCHY = "punchy.client.";

    /**
     * Set only at the end of look, so every query before it triggers the lookup.
     */
    private static boolean looked;

    private static @Nullable MethodHandle punchyHidden;

    private static @Nullable Object handler;
    private static @Nullable MethodHandle resolve;
    private static @Nullable MethodHandle sourceHand;
    private static @Nullable MethodHandle clearSource;
    private static @Nullable MethodHandle useArm;
    private static @Nullable MethodHandle speed;
    private static @Nullable MethodHandle activeArm;
    private static @Nullable MethodHandle playBlended;
    private static @Nullable MethodHandle stopBlended;
    private static @Nullable MethodHandle current;
    private static @Nullable MethodHandle holds;

    /**
     * One-frame request from want(); the next frame call consumes and clears it.
     */
    private static boolean wanted;

    /**
     * True while the last successful call hid the arms, so frame still calls once with false to
     * unhide, then stops calling while nothing is requested.
     */
    private static boolean aside;

    /**
     * Clip object started by clip(), compared by reference so only that clip is stopped later.
     */
    private static @Nullable Object playing;
    /**
     * Last requested name, recorded even when it resolved to no clip, so repeating that name does
     * nothing.
     */
    private static @Nullable String playingName;

    private ForeignArms() {
    }

    public static boolean present() {
        if (!looked) {
            look();
        }
        return punchyHidden != null;
    }

    public static boolean animates() {
        if (!looked) {
            look();
        }
        return handler != null;
    }

    public static boolean knows(String name) {
        if (!animates()) {
            return false;
        }
        try {
            // The Object cast fixes the call-site return type of this signature-polymorphic
            // invoke, which the handle adapts from its clip return type.
            return (Object) resolve.invoke(name, Minecraft.getInstance(), InteractionHand.MAIN_HAND) != null;
        } catch (Throwable broken) {
            return false;
        }
    }

    public static void want() {
        wanted = true;
    }

    public static void frame(boolean expected) {
        if (!present()) {
            return;
        }
        // For example, want() then frame(false) hides and sets aside; the next frame(false)
        // unhides and clears aside; the one after returns early.
        boolean hide = wanted || expected;
        wanted = false;
        if (!hide && !aside) {
            return;
        }
        try {
            punchyHidden.invoke(hide);
            aside = hide;
        } catch (Throwable broken) {
            // Dropping the handle makes present() false from now on.
            punchyHidden = null;
        }
    }

    public static void clip(@Nullable String name, InteractionHand hand) {
        // Requesting the name already recorded, null included, is a no-op.
        if (!animates() || Objects.equals(name, playingName)) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        try {
            // Stops only when the handler's current clip is still the one started here, so a clip
            // started elsewhere keeps playing.
            if (playing != null && current.invoke(handler) == playing) {
                stopBlended.invoke(handler);
                clearSource.invoke();
            }
            playing = null;
            // The name is recorded before resolving, so an unknown name is also remembered and not
            // retried until a different name is requested.
            playingName = name;
            if (name == null) {
                return;
            }
            Object clip = resolve.invoke(name, mc, hand);
            if (clip == null) {
                return;
            }
            // Order matters: the source hand and the active arm, taken from the hand's use arm,
            // are set before playback starts.
            sourceHand.invoke(mc, hand);
            activeArm.invoke(handler, useArm.invoke(mc, hand));
            // The float and boolean casts give invoke the exact call-site types of the clip's
            // speed multiplier and hold-on-last-frame flag.
            playBlended.invoke(handler, clip, (float) speed.invoke(clip), (boolean) holds.invoke(clip));
            playing = clip;
        } catch (Throwable broken) {
            // Any failure disables animation entirely, since animates() checks handler.
            handler = null;
            playing = null;
            playingName = null;
        }
    }

    /**
     * Synchronized with a second check of looked, so concurrent first calls perform the lookup
     * once. Classes are loaded without initializing them, and only public members are reachable
     * through publicLookup.
     */
    private static synchronized void look() {
        if (looked) {
            return;
        }
        MethodHandles.Lookup lookup = MethodHandles.publicLookup();
        ClassLoader loader = ForeignArms.class.getClassLoader();
        try {
            Class<?> renderer = Class.forName(PUNCHY + "render.PunchyArmRenderer", false, loader);
            punchyHidden = lookup.findStatic(renderer, "setFirstPersonHidden",
                    MethodType.methodType(void.class, boolean.class));
        } catch (ReflectiveOperationException | LinkageError absent) {
            punchyHidden = null;
        }
        try {
            Class<?> manager = Class.forName(PUNCHY + "animation.PunchyAnimationManager", false, loader);
            Class<?> poses = Class.forName(PUNCHY + "animation.PoseHandler", false, loader);
            Class<?> clip = Class.forName(PUNCHY + "animation.data.AnimationClip", false, loader);
            resolve = lookup.findStatic(manager, "resolveNamedClip",
                    MethodType.methodType(clip, String.class, Minecraft.class, InteractionHand.class));
            sourceHand = lookup.findStatic(manager, "setSourceHand",
                    MethodType.methodType(void.class, Minecraft.class, InteractionHand.class));
            clearSource = lookup.findStatic(manager, "clearSourceHand", MethodType.methodType(void.class));
            useArm = lookup.findStatic(manager, "getUseArm",
                    MethodType.methodType(HumanoidArm.class, Minecraft.class, InteractionHand.class));
            speed = lookup.findStatic(manager, "clipSpeedMultiplier",
                    MethodType.methodType(float.class, clip));
            activeArm = lookup.findVirtual(poses, "setActiveArm",
                    MethodType.methodType(void.class, HumanoidArm.class));
            playBlended = lookup.findVirtual(poses, "playWithBlendFromCurrent",
                    MethodType.methodType(void.class, clip, float.class, boolean.class));
            stopBlended = lookup.findVirtual(poses, "stopImmediateWithBlendOut",
                    MethodType.methodType(void.class));
            current = lookup.findVirtual(poses, "getCurrentClip",
                    MethodType.methodType(clip));
            holds = lookup.findVirtual(clip, "isHoldOnLastFrame",
                    MethodType.methodType(boolean.class));
            // The handler is fetched last, so it is non-null only when every animation handle
            // above resolved.
            handler = lookup.findStaticGetter(manager, "POSE_HANDLER", poses).invoke();
        } catch (Throwable absent) {
            handler = null;
        }
        looked = true;
    }
}

package net.lannefen.liberanimalium.platform.event;

import java.util.function.Consumer;

import net.lannefen.liberanimalium.platform.client.ClientServices;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.world.InteractionHand;

/** Client-side typed bus declarations and their named contracts. */
public final class ClientEvents {

    /**
     * Holds only static bus fields, so it is never instantiated.
     */
    private ClientEvents() {}

    // --- Lifecycle / per-frame ---

    public static final Event<Runnable> CLIENT_TICK_END = new Event<>(Runnable.class);
    /**
     * FRAME_START and FRAME_END are separate buses; a listener needing both must register on each.
     */
    public static final Event<Runnable> FRAME_START = new Event<>(Runnable.class);
    public static final Event<Runnable> FRAME_END = new Event<>(Runnable.class);

    // --- Rendering ---

    public static final Event<Consumer<StageContext>> RENDER_STAGE = new Event<>(Consumer.class);

    /** One HUD layer's pre-render check; returns whether that layer is cancelled. */
    @FunctionalInterface
    public interface HudLayerPre {
        /**
         * Returning true cancels that one layer; the layer argument says which one is being
         * checked.
         */
        boolean cancel(HudLayer layer);
    }

    /** One HUD draw step. */
    @FunctionalInterface
    public interface HudDraw {
        void draw(GuiGraphics graphics, float partialTick);
    }

    /** One first-person hand render. */
    @FunctionalInterface
    public interface RenderHand {
        boolean render(HandRender e);
    }

    /**
     * Each listener gets the HudLayer and decides for that layer alone.
     */
    public static final Event<HudLayerPre> HUD_LAYER_PRE = new Event<>(HudLayerPre.class);
    public static final Event<HudDraw> HUD_AFTER_HOTBAR = new Event<>(HudDraw.class);

    // --- Hand / camera ---

    public static final Event<RenderHand> RENDER_HAND = new Event<>(RenderHand.class);
    /**
     * Consumer.class stands for every Consumer<X> because the Event constructor takes Class<?
     * super T>; the listener arrays then hold Consumer elements.
     */
    public static final Event<Consumer<CameraAngles>> CAMERA_ANGLES = new Event<>(Consumer.class);
    public static final Event<Consumer<FieldOfView>> FOV = new Event<>(Consumer.class);

    // --- Input ---

    /** One keyboard event. */
    @FunctionalInterface
    public interface KeyInput {
        /**
         * All four values arrive as plain ints; nothing here maps them to a KeyMapping.
         */
        void onKey(int keyCode, int scancode, int action, int modifiers);
    }

    /** One mouse-button event. */
    @FunctionalInterface
    public interface MouseButton {
        /**
         * Button, action and modifiers arrive as plain ints.
         */
        void onButton(int button, int action, int modifiers);
    }

    /** Result of a use-key handler. */
    public enum UseKeyResult {
        /** Let vanilla (and other handlers) apply use-key behaviour normally. */
        PASS,
        /** Cancel the use-key dispatch. */
        CANCEL,
        /** Cancel the use-key dispatch without swinging the arm. */
        CANCEL_WITHOUT_SWING
    }

    /** Use-key handler; {@code onUseKey} returns its decision. */
    @FunctionalInterface
    public interface UseKey {
        /**
         * Must return one of the three UseKeyResult values; PASS leaves the use key to vanilla and
         * other handlers.
         */
        UseKeyResult onUseKey(InteractionHand hand);
    }

    public static final Event<KeyInput> KEY = new Event<>(KeyInput.class);
    public static final Event<MouseButton> MOUSE_BUTTON = new Event<>(MouseButton.class);
    public static final Event<UseKey> USE_KEY = new Event<>(UseKey.class);

    // --- UI / Commands ---

    public static final Event<Consumer<Screen>> SCREEN_OPENING = new Event<>(Consumer.class);
    /**
     * Reuses the common CommandRegistration shape, so one listener type serves both the client and
     * the server command buses.
     */
    public static final Event<CommonEvents.CommandRegistration> CLIENT_COMMANDS = new Event<>(CommonEvents.CommandRegistration.class);

    // --- Client registration sinks ---

    /** Client resource-reload listener registration. */
    public static final Event<Consumer<ClientServices.ReloadListenerSink>> CLIENT_RELOAD_LISTENERS =
            new Event<>(Consumer.class);

    /** Entity-renderer registration. */
    public static final Event<Consumer<ClientServices.RendererSink>> ENTITY_RENDERERS =
            new Event<>(Consumer.class);

    /** Particle-provider registration. */
    public static final Event<Consumer<ClientServices.ParticleSink>> PARTICLE_PROVIDERS =
            new Event<>(Consumer.class);

    /** Key-mapping registration. */
    public static final Event<Consumer<ClientServices.KeySink>> KEY_MAPPINGS =
            new Event<>(Consumer.class);

    /** Shader registration. */
    public static final Event<Consumer<ClientServices.ShaderSink>> SHADERS =
            new Event<>(Consumer.class);

    /** Item-color registration. */
    public static final Event<Consumer<ClientServices.ItemColorSink>> ITEM_COLORS =
            new Event<>(Consumer.class);

    /** Menu-screen registration. */
    public static final Event<Consumer<ClientServices.MenuScreenSink>> MENU_SCREENS =
            new Event<>(Consumer.class);

    /** Item-property registration. */
    public static final Event<Consumer<ClientServices.ItemPropertySink>> ITEM_PROPERTIES =
            new Event<>(Consumer.class);

    /** Hand-pose registration. */
    public static final Event<Consumer<ClientServices.ItemHandSink>> ITEM_HANDS =
            new Event<>(Consumer.class);

    /** Runs on the loader's client-setup callback. */
    public static final Event<Runnable> CLIENT_SETUP = new Event<>(Runnable.class);
}

/*
 * Forwards NeoForge client events to the ClientEvents hubs. Each handler fetches the hub's
 * listener array, wraps the event data in a platform-neutral object where listeners need one,
 * calls the listeners in array order and writes their results back onto the event. Frame and
 * render-stage events are subscribed at several NeoForge priorities so that each hub priority band
 * runs within a matching NeoForge priority. On cancellable events, the first listener that asks to
 * cancel ends the loop. Screen opening is also refused while the player's vehicle has an active
 * tame circle.
 */
package net.lannefen.liberanimalium.platform.neoforge;

import java.util.function.Consumer;

import net.lannefen.liberanimalium.platform.event.CameraAngles;
import net.lannefen.liberanimalium.platform.event.ClientEvents;
import net.lannefen.liberanimalium.platform.event.CommonEvents;
import net.lannefen.liberanimalium.platform.event.Event;
import net.lannefen.liberanimalium.platform.event.FieldOfView;
import net.lannefen.liberanimalium.platform.event.HandRender;
import net.lannefen.liberanimalium.platform.event.HudLayer;
import net.lannefen.liberanimalium.platform.event.RenderStage;
import net.lannefen.liberanimalium.platform.event.StageContext;
import net.lannefen.liberanimalium.qte.client.ClientQteState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

/**
 * Client half of the NeoForge bridge, routing NeoForge client events into
 * the platform-neutral {@code ClientEvents} hubs. Registered on the game bus
 * only when running on a client.
 */
public final class NeoForgeClientBridge {

    private NeoForgeClientBridge() {
    }

    /**
     * Subscribing to the Post phase means tick-end listeners run once after each client tick has
     * finished.
     */
    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        for (Runnable listener : ClientEvents.CLIENT_TICK_END.all()) {
            listener.run();
        }
    }

    /**
     * Three subscriptions to the same frame event let the hub's HIGHEST, NORMAL and LOWEST bands
     * run alongside other NeoForge listeners of those priorities, instead of all together at one
     * point.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onFrameStartHighest(RenderFrameEvent.Pre event) {
        frame(ClientEvents.FRAME_START, Event.Priority.HIGHEST);
    }

    @SubscribeEvent
    public static void onFrameStart(RenderFrameEvent.Pre event) {
        frame(ClientEvents.FRAME_START, Event.Priority.NORMAL);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onFrameStartLowest(RenderFrameEvent.Pre event) {
        frame(ClientEvents.FRAME_START, Event.Priority.LOWEST);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onFrameEndHighest(RenderFrameEvent.Post event) {
        frame(ClientEvents.FRAME_END, Event.Priority.HIGHEST);
    }

    @SubscribeEvent
    public static void onFrameEnd(RenderFrameEvent.Post event) {
        frame(ClientEvents.FRAME_END, Event.Priority.NORMAL);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onFrameEndLowest(RenderFrameEvent.Post event) {
        frame(ClientEvents.FRAME_END, Event.Priority.LOWEST);
    }

    /**
     * Runs only the listeners of one band. Each band runs once per frame through its own
     * subscription.
     */
    private static void frame(Event<Runnable> hub, Event.Priority band) {
        for (Runnable listener : hub.listeners(band)) {
            listener.run();
        }
    }

    /**
     * The HIGHEST and NORMAL bands both run here, HIGHEST first, at NeoForge's normal priority;
     * only LOWEST has its own later subscription.
     */
    @SubscribeEvent
    public static void onStage(RenderLevelStageEvent event) {
        stage(event, Event.Priority.HIGHEST);
        stage(event, Event.Priority.NORMAL);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onStageLowest(RenderLevelStageEvent event) {
        stage(event, Event.Priority.LOWEST);
    }

    private static void stage(RenderLevelStageEvent event, Event.Priority band) {
        Consumer<StageContext>[] listeners = ClientEvents.RENDER_STAGE.listeners(band);
        // The stage event fires once for each stage in every frame, so an empty band returns
        // before any mapping or context building.
        if (listeners.length == 0) {
            return;
        }
        RenderStage stage = stageOf(event.getStage());
        if (stage == null) {
            // Unmapped stages are not broadcast; skip before building the context.
            return;
        }
        // One context is built per band and stage and shared by every listener in that band.
        StageContext context = new StageContext(stage,
            event.getPoseStack(), event.getProjectionMatrix(),
            event.getPartialTick().getGameTimeDeltaPartialTick(true), event.getCamera(), event.getFrustum());
        for (Consumer<StageContext> listener : listeners) {
            listener.accept(context);
        }
    }

    /**
     * The stages are constants, so identity comparison is enough. Any stage not listed here maps
     * to null and is never broadcast.
     */
    private static RenderStage stageOf(RenderLevelStageEvent.Stage stage) {
        if (stage == RenderLevelStageEvent.Stage.AFTER_SKY) return RenderStage.AFTER_SKY;
        if (stage == RenderLevelStageEvent.Stage.AFTER_SOLID_BLOCKS) return RenderStage.AFTER_SOLID_BLOCKS;
        if (stage == RenderLevelStageEvent.Stage.AFTER_CUTOUT_MIPPED_BLOCKS_BLOCKS) return RenderStage.AFTER_CUTOUT_MIPPED_BLOCKS_BLOCKS;
        if (stage == RenderLevelStageEvent.Stage.AFTER_CUTOUT_BLOCKS) return RenderStage.AFTER_CUTOUT_BLOCKS;
        if (stage == RenderLevelStageEvent.Stage.AFTER_ENTITIES) return RenderStage.AFTER_ENTITIES;
        if (stage == RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES) return RenderStage.AFTER_BLOCK_ENTITIES;
        if (stage == RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return RenderStage.AFTER_TRANSLUCENT_BLOCKS;
        if (stage == RenderLevelStageEvent.Stage.AFTER_TRIPWIRE_BLOCKS) return RenderStage.AFTER_TRIPWIRE_BLOCKS;
        if (stage == RenderLevelStageEvent.Stage.AFTER_PARTICLES) return RenderStage.AFTER_PARTICLES;
        if (stage == RenderLevelStageEvent.Stage.AFTER_WEATHER) return RenderStage.AFTER_WEATHER;
        if (stage == RenderLevelStageEvent.Stage.AFTER_LEVEL) return RenderStage.AFTER_LEVEL;
        return null;
    }

    @SubscribeEvent
    public static void onHudLayerPre(RenderGuiLayerEvent.Pre event) {
        // Only the eight vanilla layers mapped below reach listeners; every other layer is drawn
        // untouched.
        HudLayer layer = layerOf(event.getName());
        if (layer == null) {
            return;
        }
        for (ClientEvents.HudLayerPre listener : ClientEvents.HUD_LAYER_PRE.all()) {
            // The first listener that returns true cancels drawing of that layer, and later
            // listeners are not asked.
            if (listener.cancel(layer)) {
                event.setCanceled(true);
                return;
            }
        }
    }

    @SubscribeEvent
    public static void onHudLayerPost(RenderGuiLayerEvent.Post event) {
        // Only the hotbar layer's Post event is used, so HUD_AFTER_HOTBAR listeners draw just
        // after the hotbar is drawn.
        if (!event.getName().equals(VanillaGuiLayers.HOTBAR)) {
            return;
        }
        GuiGraphics guiGraphics = event.getGuiGraphics();
        float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(true);
        for (ClientEvents.HudDraw listener : ClientEvents.HUD_AFTER_HOTBAR.all()) {
            listener.draw(guiGraphics, partialTick);
        }
    }

    private static HudLayer layerOf(ResourceLocation id) {
        if (id.equals(VanillaGuiLayers.HOTBAR)) return HudLayer.HOTBAR;
        if (id.equals(VanillaGuiLayers.PLAYER_HEALTH)) return HudLayer.PLAYER_HEALTH;
        if (id.equals(VanillaGuiLayers.ARMOR_LEVEL)) return HudLayer.ARMOR_LEVEL;
        if (id.equals(VanillaGuiLayers.FOOD_LEVEL)) return HudLayer.FOOD_LEVEL;
        // NeoForge's vehicle health layer is exposed under the name MOUNT_HEALTH.
        if (id.equals(VanillaGuiLayers.VEHICLE_HEALTH)) return HudLayer.MOUNT_HEALTH;
        if (id.equals(VanillaGuiLayers.JUMP_METER)) return HudLayer.JUMP_METER;
        if (id.equals(VanillaGuiLayers.EXPERIENCE_BAR)) return HudLayer.EXPERIENCE_BAR;
        if (id.equals(VanillaGuiLayers.EXPERIENCE_LEVEL)) return HudLayer.EXPERIENCE_LEVEL;
        return null;
    }

    @SubscribeEvent
    public static void onRenderHand(RenderHandEvent event) {
        // With no listeners, no HandRender is built. Otherwise the first listener that returns
        // true cancels the normal hand render.
        ClientEvents.RenderHand[] listeners = ClientEvents.RENDER_HAND.all();
        if (listeners.length == 0) {
            return;
        }
        HandRender hand = new HandRender(event.getHand(),
            event.getPoseStack(), event.getMultiBufferSource(),
            event.getPackedLight(), event.getPartialTick());
        for (ClientEvents.RenderHand listener : listeners) {
            if (listener.render(hand)) {
                event.setCanceled(true);
                return;
            }
        }
    }

    @SubscribeEvent
    public static void onCameraAngles(ViewportEvent.ComputeCameraAngles event) {
        Consumer<CameraAngles>[] listeners = ClientEvents.CAMERA_ANGLES.all();
        if (listeners.length == 0) {
            return;
        }
        // CameraAngles is a mutable holder filled from the event. Listeners run in order, each
        // seeing the changes of earlier ones, and the final yaw, pitch and roll are written back
        // even if no listener changed them. The partial tick is narrowed from double to float.
        CameraAngles angles = new CameraAngles(event.getCamera(), (float) event.getPartialTick(),
            event.getYaw(), event.getPitch(), event.getRoll());
        for (Consumer<CameraAngles> listener : listeners) {
            listener.accept(angles);
        }
        event.setYaw(angles.getYaw());
        event.setPitch(angles.getPitch());
        event.setRoll(angles.getRoll());
    }

    @SubscribeEvent
    public static void onFov(ViewportEvent.ComputeFov event) {
        Consumer<FieldOfView>[] listeners = ClientEvents.FOV.all();
        if (listeners.length == 0) {
            return;
        }
        // The FOV follows the same pattern: listeners chain their changes on one holder, and its
        // final value replaces the event's.
        FieldOfView fov = new FieldOfView(event.getCamera(), (float) event.getPartialTick(),
            event.getFOV());
        for (Consumer<FieldOfView> listener : listeners) {
            listener.accept(fov);
        }
        event.setFOV(fov.getFOV());
    }

    @SubscribeEvent
    public static void onKey(InputEvent.Key event) {
        // Every listener gets every key event as raw key, scan code, action and modifier values.
        // Listeners cannot cancel the event from here.
        for (ClientEvents.KeyInput listener : ClientEvents.KEY.all()) {
            listener.onKey(event.getKey(), event.getScanCode(), event.getAction(), event.getModifiers());
        }
    }

    @SubscribeEvent
    public static void onMouseButton(InputEvent.MouseButton.Pre event) {
        // The Pre phase reaches listeners before the click is handled, but they can only observe
        // it.
        for (ClientEvents.MouseButton listener : ClientEvents.MOUSE_BUTTON.all()) {
            listener.onButton(event.getButton(), event.getAction(), event.getModifiers());
        }
    }

    @SubscribeEvent
    public static void onInteractionKey(InputEvent.InteractionKeyMappingTriggered event) {
        // Only the use-item trigger is routed; all other interaction triggers pass through
        // untouched.
        if (!event.isUseItem()) {
            return;
        }
        for (ClientEvents.UseKey listener : ClientEvents.USE_KEY.all()) {
            ClientEvents.UseKeyResult result = listener.onUseKey(event.getHand());
            // The first non-PASS result cancels the interaction. A CANCEL result also swings the
            // hand, while any other non-PASS result suppresses the swing.
            if (result != ClientEvents.UseKeyResult.PASS) {
                event.setSwingHand(result == ClientEvents.UseKeyResult.CANCEL);
                event.setCanceled(true);
                return;
            }
        }
    }

    @SubscribeEvent
    public static void onScreenOpening(ScreenEvent.Opening event) {
        LocalPlayer me = Minecraft.getInstance().player;
        // While the local player rides an entity whose tame circle is active, every screen except
        // the pause menu is refused, and SCREEN_OPENING listeners are not told about it.
        if (me != null && me.getVehicle() != null
            && ClientQteState.tameCircleActiveFor(me.getVehicle().getId())
            && !(event.getNewScreen() instanceof PauseScreen)) {
            event.setCanceled(true);
            return;
        }
        // These listeners see the screen that is about to open but have no way to cancel it.
        for (Consumer<Screen> listener : ClientEvents.SCREEN_OPENING.all()) {
            listener.accept(event.getNewScreen());
        }
    }

    @SubscribeEvent
    public static void onRegisterClientCommands(RegisterClientCommandsEvent event) {
        // Each listener adds its commands to the client command dispatcher, using the event's
        // build context.
        for (CommonEvents.CommandRegistration listener : ClientEvents.CLIENT_COMMANDS.all()) {
            listener.register(event.getDispatcher(), event.getBuildContext());
        }
    }
}

package net.lannefen.bookofdragons.client.event;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.lannefen.bookofdragons.client.KeyBindings;
import net.lannefen.bookofdragons.client.gui.book.ClientDragonPages;
import net.lannefen.bookofdragons.client.gui.book.DragonPortrait;
import net.lannefen.bookofdragons.client.sound.DragonSoundClientHelper;
import net.lannefen.bookofdragons.entity.base.dragon.DragonBase;
import net.lannefen.bookofdragons.entity.custom.dragon.NightfuryEntity;
import net.lannefen.bookofdragons.network.ControlNetwork;
import net.lannefen.bookofdragons.network.Strip;
import net.lannefen.bookofdragons.network.message.OpenDragonGUIMessage;
import net.lannefen.liberanimalium.chassis.FaunaTick;
import net.lannefen.liberanimalium.compat.Meshes;
import net.lannefen.liberanimalium.compat.Verts;
import net.lannefen.liberanimalium.platform.Services;
import net.lannefen.liberanimalium.platform.event.CommonEvents;
import net.lannefen.liberanimalium.platform.event.RenderStage;
import net.lannefen.liberanimalium.platform.event.StageContext;
import net.lannefen.liberanimalium.qte.client.ClientQteState;
import net.lannefen.liberanimalium.ride.client.RideCamera;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public class ClientForgeEvents {

    /** Registers the client input, tick, render and level-unload hooks. */
    public static void clientInit() {
        net.lannefen.liberanimalium.platform.event.ClientEvents.KEY.register(ClientForgeEvents::onKeyInput);
        net.lannefen.liberanimalium.platform.event.ClientEvents.CLIENT_TICK_END.register(ClientForgeEvents::onClientTick);
        FaunaTick.LIVING.register(ClientForgeEvents::onLivingTick);
        net.lannefen.liberanimalium.platform.event.ClientEvents.RENDER_STAGE.register(ClientForgeEvents::onRenderLevelStage);
        CommonEvents.LEVEL_UNLOAD.register(ClientForgeEvents::onLevelUnload);
    }

    // Dragon portrait + pages belong to the level they came from; clear on unload.
    public static void onLevelUnload(LevelAccessor level) {
        // LEVEL_UNLOAD also fires for server levels. Only a client level unload may clear the
        // client-side pages and portrait.
        if (!level.isClientSide()) return;
        ClientDragonPages.clear();
        DragonPortrait.clear();
    }

    // Client-side animation tracking for Rattlestaff
    private static final Map<UUID, Integer> playerAnimationTimers = new ConcurrentHashMap<>();
    /**
     * Both maps are changed from inside playerAnimationTimers.forEach in onClientTick.
     * ConcurrentHashMap allows that without throwing ConcurrentModificationException.
     */
    private static final Map<UUID, float[]> playerAnimationData = new ConcurrentHashMap<>(); // [xRot, yRot, zRot]

    // Roost debug overlay toggle (dev builds only)
    private static boolean roostDebugEnabled = false;

    public static void onKeyInput(int key, int scanCode, int action, int modifiers) {
        Player player = Minecraft.getInstance().player;
        if (player == null) return;

        // The click is consumed even when not riding, so a stray press is not left queued for
        // later.
        boolean openDragonInventoryDown = KeyBindings.OPEN_DRAGON_INVENTORY_KEY.consumeClick();

        if (openDragonInventoryDown && player.getVehicle() instanceof DragonBase dragon) {
            // The dragon inventory stays closed while a taming circle is active for this dragon.
            if (!ClientQteState.tameCircleActiveFor(dragon.getId())) {
                ControlNetwork.sendToServer(new OpenDragonGUIMessage(dragon.getId()));
            }
        }
    }

    public static void onClientTick() {
        // Toggle the ride camera's target lock and tell the player its new state.
        while (KeyBindings.TARGET_LOCK_KEY.consumeClick()) {
            boolean on = RideCamera.toggleLock();
            Player local = Minecraft.getInstance().player;
            if (local != null) {
                Strip.say(local,
                        Component.translatable(
                                on ? "message.bookofdragons.target_lock.on"
                                        : "message.bookofdragons.target_lock.off"));
            }
        }

        // Toggle the roost debug overlay (every roost-holding dragon to its roost). Ignored in
        // production builds.
        while (KeyBindings.ROOST_LINES_KEY.consumeClick()) {
            // In production the presses are still consumed, so they never pile up, but the toggle
            // is left unchanged.
            if (Services.platform().isProduction()) continue;
            roostDebugEnabled = !roostDebugEnabled;
            Player local = Minecraft.getInstance().player;
            if (local != null) {
                Strip.say(local, Component.translatable(
                        roostDebugEnabled ? "message.bookofdragons.roost_lines.on" : "message.bookofdragons.roost_lines.off"));
            }
        }

        // Update and decrement animation timers
        playerAnimationTimers.forEach((uuid, ticks) -> {
            // The timer starts at 20 and counts down. When it reaches 1 both entries are removed,
            // so pose data only exists while the old tick value is 20..2.
            if (ticks <= 1) {
                playerAnimationTimers.remove(uuid);
                playerAnimationData.remove(uuid);
            } else {
                playerAnimationTimers.put(uuid, ticks - 1);

                // Calculate animation based on current tick
                float animProgress = (20 - ticks) / 20f;
                // Shake animation: a shake that fades out as the animation goes on
                float shakeIntensity = 1.0f - animProgress;
                float shakeAngle = (float) Math.sin(ticks * 1.5) * 0.3f * shakeIntensity;

                // Store animation data: [xRot, yRot (shake), zRot]
                // Start by raising staff slightly (xRot = -1.2 rad ≈ -0.38π)
                float xRot = -1.2f;  // Raise staff up
                float yRot = shakeAngle;  // Apply shake
                float zRot = shakeAngle * 0.5f;  // Slight roll during shake

                playerAnimationData.put(uuid, new float[]{xRot, yRot, zRot});
            }
        });
    }



    public static void onLivingTick(LivingEntity entity) {
        if (!entity.level().isClientSide()) return;
        if (entity instanceof NightfuryEntity nf) {
            DragonSoundClientHelper.tickNightfuryDiveSounds(nf);
        }
    }

    /**
     * Starts the 20-tick Rattlestaff animation for a player.
     */
    public static void startRattlestaffAnimation(UUID uuid) {
        // A restart resets the timer to 20. Pose data is written only on the next client tick, so
        // getAnimationData can still return null until then.
        playerAnimationTimers.put(uuid, 20);
    }

    public static boolean isAnimationActive(UUID uuid) {
        return playerAnimationTimers.containsKey(uuid);
    }

    public static int getAnimationTicks(UUID uuid) {
        return playerAnimationTimers.getOrDefault(uuid, 0);
    }

    public static float[] getAnimationData(UUID uuid) {
        // Returns null when no animation is running, and also in the first tick after a start.
        return playerAnimationData.get(uuid);
    }

    /**
     * Roost debug overlay: draw a line from every roost-holding dragon to its roost block,
     * visible through terrain (depth off). Client-only; drawn only while the runtime toggle is on,
     * which can only be switched on in a non-production build.
     */
    public static void onRenderLevelStage(StageContext event) {
        // The lines are drawn once per frame, at this stage only.
        if (event.getStage() != RenderStage.AFTER_PARTICLES) return;
        Minecraft mc = Minecraft.getInstance();
        if (!roostDebugEnabled || mc.level == null) return;

        RenderSystem.enableDepthTest();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.lineWidth(2.0f);
        // Depth testing is off so the lines show through terrain. It is turned back on after the
        // draw.
        RenderSystem.disableDepthTest();

        Camera camera = event.getCamera();
        Vec3 camPos = camera.getPosition();
        PoseStack poseStack = event.getPoseStack();

        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        // DEBUG_LINES takes vertices in pairs, so each dragon adds exactly two: one for itself and
        // one for its roost.
        BufferBuilder bufferBuilder = Meshes.immediate(VertexFormat.Mode.DEBUG_LINES,
                DefaultVertexFormat.POSITION_COLOR);

        for (Entity entity : mc.level.entitiesForRendering()) {
            if (!(entity instanceof DragonBase dragon) || !dragon.holdsRoost()) continue;
            BlockPos roost = dragon.getRoostPosition();

            // The line starts at the mid-height of the dragon's bounding box and ends at the
            // centre of the roost block.
            Vec3 dragonPos = dragon.position().add(0, dragon.getBbHeight() * 0.5, 0);
            Vec3 roostPos = Vec3.atCenterOf(roost);

            Matrix4f matrix = poseStack.last().pose();
            // Positions are taken relative to the camera, because the pose matrix here is
            // camera-relative.
            Verts.posColor(bufferBuilder, matrix,
                    (float) (dragonPos.x - camPos.x), (float) (dragonPos.y - camPos.y), (float) (dragonPos.z - camPos.z),
                    0.0f, 1.0f, 0.0f, 1.0f);
            Verts.posColor(bufferBuilder, matrix,
                    (float) (roostPos.x - camPos.x), (float) (roostPos.y - camPos.y), (float) (roostPos.z - camPos.z),
                    0.0f, 1.0f, 0.0f, 1.0f);
        }

        // One draw call covers every dragon's line.
        Meshes.draw(bufferBuilder);
        RenderSystem.enableDepthTest();
        RenderSystem.disableBlend();
    }
}

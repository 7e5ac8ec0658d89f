// Stand-in for Minecraft's net.minecraft.client.Minecraft: the headless client singleton (player, level, screen, options, font, timer).
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.Window;
import java.io.File;
import java.util.ArrayDeque;
import java.util.List;
import java.util.Queue;
import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.color.item.ItemColors;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.HitResult;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.common.NeoForge;

public class Minecraft {
    public static final boolean ON_OSX = false;
    private static Minecraft instance;

    public final File gameDirectory;
    public final Options options;
    public final Font font;
    public final MouseHandler mouseHandler;
    public final GameRenderer gameRenderer;
    public final LevelRenderer levelRenderer;
    public final ParticleEngine particleEngine;
    public LocalPlayer player;
    public ClientLevel level;
    public MultiPlayerGameMode gameMode;
    public Screen screen;
    public HitResult hitResult;
    public Entity crosshairPickEntity;
    private Entity cameraEntity;
    private final Window window;
    private final DeltaTracker.Timer timer = new DeltaTracker.Timer();
    private final TextureManager textureManager = new TextureManager();
    private final SoundManager soundManager = new SoundManager();
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final RenderTarget mainRenderTarget;
    private final EntityRenderDispatcher entityRenderDispatcher;
    private final ItemRenderer itemRenderer = new ItemRenderer();
    private final BlockColors blockColors = new BlockColors();
    private final ItemColors itemColors = new ItemColors();
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    private ResourceManager resourceManager;
    private boolean paused;
    private Runnable useKeyAction, attackKeyAction;
    private boolean windowActive = true;

    protected Minecraft() {
        this.gameDirectory = new File(System.getProperty("minecraft.gameDir", net.neoforged.fml.loading.FMLPaths.GAMEDIR.get().toString()));
        this.window = new Window(854, 480, 2.0);
        this.options = new Options();
        this.font = new Font();
        this.mouseHandler = new MouseHandler(this);
        this.gameRenderer = new GameRenderer(this);
        this.levelRenderer = new LevelRenderer(this);
        this.particleEngine = new ParticleEngine();
        this.mainRenderTarget = new TextureTarget(window.getWidth(), window.getHeight(), true, ON_OSX);
        this.entityRenderDispatcher = new EntityRenderDispatcher(this);
    }

    public static synchronized Minecraft getInstance() {
        if (instance == null) instance = new Minecraft();
        return instance;
    }

    /** Stand-in hook: drops the singleton so the next getInstance() starts clean. */
    public static synchronized void resetInstance() {
        instance = null;
    }

    public static boolean renderNames() {
        Minecraft mc = instance;
        return mc == null || !mc.options.hideGui;
    }

    /**
     * Closes the current screen (calling removed()) and opens the new one (calling init with the GUI size). Posts NeoForge's
     * ScreenEvent.Opening first (cancel keeps the current screen) and ScreenEvent.Closing for the screen that goes.
     */
    public void setScreen(Screen screen) {
        Screen old = this.screen;
        if (screen != null) {
            ScreenEvent.Opening opening = NeoForge.EVENT_BUS.post(new ScreenEvent.Opening(old, screen));
            if (opening.isCanceled()) return;
            screen = opening.getNewScreen();
        }
        if (old != null && old != screen) {
            old.removed();
            NeoForge.EVENT_BUS.post(new ScreenEvent.Closing(old));
        }
        this.screen = screen;
        if (screen != null) {
            mouseHandler.releaseMouse();
            KeyMapping.releaseAll();
            screen.added();
            screen.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
        } else {
            mouseHandler.grabMouse();
        }
    }

    /** Runs the task on the next {@link #runTasks()}; the headless client runs it at once when nothing is pending. */
    public void tell(Runnable task) {
        execute(task);
    }

    public void execute(Runnable task) {
        synchronized (tasks) {
            tasks.add(task);
        }
        runTasks();
    }

    public void submit(Runnable task) {
        execute(task);
    }

    /** Runs every queued task. */
    public void runTasks() {
        while (true) {
            Runnable next;
            synchronized (tasks) {
                next = tasks.poll();
            }
            if (next == null) return;
            next.run();
        }
    }

    /**
     * Stand-in hook: one client tick: queued tasks, the open screen, the perspective key, the client level's entities and
     * particles (unless paused), sounds. The caller posts ClientTickEvent.Pre/Post around it (the launcher does).
     */
    public void tick() {
        runTasks();
        if (screen != null) screen.tick();
        while (options.keyTogglePerspective.consumeClick()) options.setCameraType(options.getCameraType().cycle());
        if (screen == null) {
            // The use and attack buttons act on what the crosshair points at (the launcher supplies how).
            if (player != null && player.isUsingItem()) {
                // Letting go of the use button ends the use (Item#releaseUsing on both sides).
                if (!options.keyUse.isDown() && gameMode != null) gameMode.releaseUsingItem(player);
                while (options.keyUse.consumeClick()) {
                }
            } else {
                while (options.keyUse.consumeClick()) if (useKeyAction != null) useKeyAction.run();
            }
            while (options.keyAttack.consumeClick()) if (attackKeyAction != null) attackKeyAction.run();
            while (options.keyDrop.consumeClick()) {
                if (player != null && !player.isSpectator() && player.drop(net.minecraft.client.gui.screens.Screen.hasControlDown())) {
                    player.swing(net.minecraft.world.InteractionHand.MAIN_HAND);
                }
            }
        }
        if (level != null && !paused) {
            level.tickEntities();
            particleEngine.tick();
        }
        soundManager.tick(paused);
    }

    /** The HUD layers in drawing order, as NeoForge names them. */
    private static final List<ResourceLocation> HUD_LAYERS = List.of(VanillaGuiLayers.CAMERA_OVERLAYS, VanillaGuiLayers.CROSSHAIR,
            VanillaGuiLayers.HOTBAR, VanillaGuiLayers.JUMP_METER, VanillaGuiLayers.EXPERIENCE_BAR, VanillaGuiLayers.PLAYER_HEALTH,
            VanillaGuiLayers.ARMOR_LEVEL, VanillaGuiLayers.FOOD_LEVEL, VanillaGuiLayers.VEHICLE_HEALTH, VanillaGuiLayers.AIR_LEVEL,
            VanillaGuiLayers.SELECTED_ITEM_NAME, VanillaGuiLayers.EXPERIENCE_LEVEL, VanillaGuiLayers.EFFECTS, VanillaGuiLayers.CHAT);

    /**
     * Stand-in hook: renders one frame headless and returns the text drawn (see GuiGraphics.lastFrameText). Sets up the main
     * camera on the camera entity, posts RenderFrameEvent.Pre, then for each HUD layer RenderGuiLayerEvent.Pre/Post (a
     * cancelled Pre skips the layer's Post), draws the open screen, and posts RenderFrameEvent.Post.
     */
    public List<GuiGraphics.DrawnText> renderFrame() {
        // Each frame first turns the player by the mouse motion since the last one.
        mouseHandler.turnPlayer();
        GuiGraphics.beginFrame();
        float partialTick = timer.getGameTimeDeltaPartialTick(true);
        Entity cam = getCameraEntity();
        if (level != null && cam != null) {
            CameraType type = options.getCameraType();
            gameRenderer.getMainCamera().setup(level, cam, !type.isFirstPerson(), type.isMirrored(), partialTick);
            entityRenderDispatcher.prepare(gameRenderer.getMainCamera(), crosshairPickEntity);
        }
        NeoForge.EVENT_BUS.post(new RenderFrameEvent.Pre(timer));
        if (level != null && cam != null) renderLevel(partialTick);
        GuiGraphics graphics = new GuiGraphics(this, renderBuffers.bufferSource());
        if (player != null && level != null && !options.hideGui) {
            for (ResourceLocation layer : HUD_LAYERS) {
                RenderGuiLayerEvent.Pre pre = NeoForge.EVENT_BUS.post(new RenderGuiLayerEvent.Pre(graphics, timer, layer));
                if (!pre.isCanceled()) NeoForge.EVENT_BUS.post(new RenderGuiLayerEvent.Post(graphics, timer, layer));
            }
        }
        if (screen != null) {
            int mx = (int) (mouseHandler.xpos() * window.getGuiScaledWidth() / window.getScreenWidth());
            int my = (int) (mouseHandler.ypos() * window.getGuiScaledHeight() / window.getScreenHeight());
            screen.render(graphics, mx, my, partialTick);
        }
        graphics.flush();
        NeoForge.EVENT_BUS.post(new RenderFrameEvent.Post(timer));
        return GuiGraphics.lastFrameText();
    }

    /** Stand-in hook: what a click of the use / attack button does (the launcher's crosshair actions). */
    public void setInteractionActions(Runnable use, Runnable attack) {
        this.useKeyAction = use;
        this.attackKeyAction = attack;
    }

    private final List<String> frameEntities = new java.util.ArrayList<>();
    private final List<Throwable> frameErrors = new java.util.ArrayList<>();

    /**
     * The world part of a frame, as LevelRenderer does it: the entities in view through their renderers (the camera entity
     * only in third person), with NeoForge's RenderLevelStageEvent stages posted in order around them.
     */
    private void renderLevel(float partialTick) {
        frameEntities.clear();
        frameErrors.clear();
        net.minecraft.client.Camera camera = gameRenderer.getMainCamera();
        net.minecraft.world.phys.Vec3 at = camera.getPosition();
        net.minecraft.client.renderer.culling.Frustum frustum = new net.minecraft.client.renderer.culling.Frustum();
        frustum.prepare(at.x, at.y, at.z);
        org.joml.Matrix4f projection = new org.joml.Matrix4f().perspective((float) Math.toRadians(70.0), 16f / 9f, 0.05f, 1024f);
        com.mojang.blaze3d.vertex.PoseStack pose = new com.mojang.blaze3d.vertex.PoseStack();
        pose.mulPose(camera.rotation().conjugate(new org.joml.Quaternionf()));
        net.neoforged.neoforge.client.event.RenderLevelStageEvent.Stage[] stages = net.neoforged.neoforge.client.event.RenderLevelStageEvent.Stage.values();
        for (var stage : stages) {
            if (stage == net.neoforged.neoforge.client.event.RenderLevelStageEvent.Stage.AFTER_ENTITIES) renderEntities(camera, frustum, partialTick);
            NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.client.event.RenderLevelStageEvent(stage, pose, projection, timer, camera, frustum));
        }
        renderBuffers.bufferSource().endBatch();
    }

    private void renderEntities(net.minecraft.client.Camera camera, net.minecraft.client.renderer.culling.Frustum frustum, float partialTick) {
        net.minecraft.world.phys.Vec3 at = camera.getPosition();
        for (Entity entity : level.entitiesForRendering()) {
            if (entity == camera.getEntity() && !camera.isDetached()) continue;
            try {
                var renderer = entityRenderDispatcher.getRenderer(entity);
                if (renderer == null || !renderer.shouldRender(entity, frustum, at.x, at.y, at.z)) continue;
                double x = net.minecraft.util.Mth.lerp(partialTick, entity.xOld, entity.getX()) - at.x;
                double y = net.minecraft.util.Mth.lerp(partialTick, entity.yOld, entity.getY()) - at.y;
                double z = net.minecraft.util.Mth.lerp(partialTick, entity.zOld, entity.getZ()) - at.z;
                float yaw = net.minecraft.util.Mth.lerp(partialTick, entity.yRotO, entity.getYRot());
                entityRenderDispatcher.render(entity, x, y, z, yaw, partialTick, new com.mojang.blaze3d.vertex.PoseStack(), renderBuffers.bufferSource(), 0xF000F0);
                frameEntities.add("#" + entity.getId() + " " + net.minecraft.world.entity.EntityType.getKey(entity.getType()) + " by " + renderer.getClass().getSimpleName());
            } catch (RuntimeException | LinkageError e) {
                frameErrors.add(new IllegalStateException("rendering #" + entity.getId() + " " + entity.getType(), e));
            }
        }
    }

    /** Stand-in hook: the entities the last frame rendered ("#id type by Renderer"). */
    public List<String> lastFrameEntities() {
        return List.copyOf(frameEntities);
    }

    /** Stand-in hook: what went wrong rendering entities in the last frame. */
    public List<Throwable> lastFrameErrors() {
        return List.copyOf(frameErrors);
    }

    public boolean isSameThread() {
        return true;
    }

    public Window getWindow() {
        return window;
    }

    public DeltaTracker.Timer getTimer() {
        return timer;
    }

    public float getFrameTime() {
        return timer.getGameTimeDeltaPartialTick(true);
    }

    public boolean isPaused() {
        return paused;
    }

    /** Stand-in hook. */
    public void setPaused(boolean paused) {
        this.paused = paused;
        timer.updatePauseState(paused);
    }

    public boolean isWindowActive() {
        return windowActive;
    }

    /** Stand-in hook. */
    public void setWindowActive(boolean active) {
        this.windowActive = active;
    }

    public Entity getCameraEntity() {
        return cameraEntity != null ? cameraEntity : player;
    }

    public void setCameraEntity(Entity entity) {
        this.cameraEntity = entity;
    }

    public boolean shouldEntityAppearGlowing(Entity entity) {
        return entity.isCurrentlyGlowing();
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public RenderBuffers renderBuffers() {
        return renderBuffers;
    }

    public RenderTarget getMainRenderTarget() {
        return mainRenderTarget;
    }

    public EntityRenderDispatcher getEntityRenderDispatcher() {
        return entityRenderDispatcher;
    }

    public ItemRenderer getItemRenderer() {
        return itemRenderer;
    }

    public BlockColors getBlockColors() {
        return blockColors;
    }

    public ItemColors getItemColors() {
        return itemColors;
    }

    /** The client assets: what setResourceManager set, else assets/** found on the classpath. */
    public ResourceManager getResourceManager() {
        if (resourceManager == null) resourceManager = ResourceManager.classpath(PackType.CLIENT_RESOURCES);
        return resourceManager;
    }

    /** Stand-in hook: the resource manager client code reads assets from. */
    public void setResourceManager(ResourceManager resourceManager) {
        this.resourceManager = resourceManager;
    }

    public boolean hasSingleplayerServer() {
        return false;
    }

    public boolean isLocalServer() {
        return false;
    }
}

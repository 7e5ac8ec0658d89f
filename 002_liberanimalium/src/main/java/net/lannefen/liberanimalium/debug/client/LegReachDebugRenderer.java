/*
 * Queues coloured debug segments per entity id and draws them all in world space once per frame at
 * the after-translucent-blocks stage, then empties the queue. The line, cross and sphere methods
 * all reduce to line, which appends to the shared LINES map. clientInit must run for onRenderLevel
 * to be called. Without it, nothing is drawn or cleared.
 */
package net.lannefen.liberanimalium.debug.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.lannefen.liberanimalium.compat.Meshes;
import net.lannefen.liberanimalium.compat.Verts;
import net.lannefen.liberanimalium.platform.event.ClientEvents;
import net.lannefen.liberanimalium.platform.event.RenderStage;
import net.lannefen.liberanimalium.platform.event.StageContext;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Debug line renderer: lines, crosses and spheres queued per entity are drawn once after
 * translucent blocks and then cleared.
 */
public final class LegReachDebugRenderer {

    /**
     * Client-side hook: subscribes to {@code ClientEvents.RENDER_STAGE}.
     */
    public static void clientInit() {
        ClientEvents.RENDER_STAGE.register(
                LegReachDebugRenderer::onRenderLevel);
    }

    private LegReachDebugRenderer() {}

    /** Single debug line, transient per-frame. */
    public record Line(Vec3 a, Vec3 b, float r, float g, float bl) {}

    /**
     * Keyed by entity id. Each id's list is created on the first segment queued for it.
     */
    private static final Map<Integer, List<Line>> LINES = new ConcurrentHashMap<>();

    public static void line(
            int entityId,
            double ax, double ay, double az,
            double bx, double by, double bz,
            float r, float g, float b) {
        LINES.computeIfAbsent(entityId, k -> new ArrayList<>())
                .add(new Line(new Vec3(ax, ay, az), new Vec3(bx, by, bz), r, g, b));
    }

    public static void cross(
            int entityId,
            double cx, double cy, double cz,
            float size,
            float r, float g, float b) {
        // Three segments of length 2*size, one along each axis through the centre. For example,
        // size 0.5 at the origin gives an X segment from -0.5 to 0.5.
        line(entityId, cx - size, cy, cz, cx + size, cy, cz, r, g, b);
        line(entityId, cx, cy - size, cz, cx, cy + size, cz, r, g, b);
        line(entityId, cx, cy, cz - size, cx, cy, cz + size, r, g, b);
    }

    public static void sphere(
            int entityId,
            double cx, double cy, double cz,
            double radius,
            float r, float g, float b) {
        // 3 axis-aligned great circles, 12 segments each.
        int segs = 12;
        // The step is 2π/12, which is 30°. Each pass adds one segment to each of the three
        // circles, so a sphere queues 36 lines.
        for (int i = 0; i < segs; i++) {
            double a0 = 2 * Math.PI * i / segs;
            double a1 = 2 * Math.PI * (i + 1) / segs;
            double c0 = Math.cos(a0) * radius;
            double s0 = Math.sin(a0) * radius;
            double c1 = Math.cos(a1) * radius;
            double s1 = Math.sin(a1) * radius;
            // One circle lies in the horizontal XZ plane, one in XY and one in YZ, all centred on
            // (cx, cy, cz).
            line(entityId, cx + c0, cy, cz + s0, cx + c1, cy, cz + s1, r, g, b);
            line(entityId, cx + c0, cy + s0, cz, cx + c1, cy + s1, cz, r, g, b);
            line(entityId, cx, cy + c0, cz + s0, cx, cy + c1, cz + s1, r, g, b);
        }
    }

    public static void onRenderLevel(StageContext event) {
        // Other stages return without clearing, so queued lines wait for this stage.
        if (event.getStage() != RenderStage.AFTER_TRANSLUCENT_BLOCKS) return;
        if (LINES.isEmpty()) return;
        Minecraft mc = Minecraft.getInstance();
        // With no level loaded, the queue is dropped undrawn.
        if (mc.level == null) {
            LINES.clear();
            return;
        }

        Vec3 cam = event.getCamera().getPosition();
        PoseStack poseStack = event.getPoseStack();
        poseStack.pushPose();
        // Shifts the pose so that absolute world coordinates render relative to the camera.
        poseStack.translate(-cam.x, -cam.y, -cam.z);

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // Lines show through terrain. Depth testing is turned back on after drawing.
        RenderSystem.disableDepthTest();
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        RenderSystem.lineWidth(2f);

        BufferBuilder buffer = Meshes.immediate(
                VertexFormat.Mode.DEBUG_LINES,
                DefaultVertexFormat.POSITION_COLOR);
        Matrix4f matrix = poseStack.last().pose();

        for (List<Line> lines : LINES.values()) {
            for (Line l : lines) {
                // Each Line emits two vertices, which DEBUG_LINES pairs into one segment. Alpha is
                // always 1.
                Verts.posColor(buffer, matrix, (float) l.a().x, (float) l.a().y, (float) l.a().z, l.r(), l.g(), l.bl(), 1f);
                Verts.posColor(buffer, matrix, (float) l.b().x, (float) l.b().y, (float) l.b().z, l.r(), l.g(), l.bl(), 1f);
            }
        }

        Meshes.draw(buffer);

        poseStack.popPose();
        RenderSystem.enableDepthTest();
        RenderSystem.disableBlend();

        // Clearing after each draw means lines last one frame, so callers must queue them again
        // every frame.
        LINES.clear();
    }
}

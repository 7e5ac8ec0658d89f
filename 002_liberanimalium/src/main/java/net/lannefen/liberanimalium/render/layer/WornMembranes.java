package net.lannefen.liberanimalium.render.layer;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Predicate;

import mod.azure.azurelib.common.render.AzRendererPipelineContext;

import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.render.BonePalettes;
import net.lannefen.liberanimalium.render.FaunaRendererPipeline;
import net.lannefen.liberanimalium.render.membrane.MembraneDefinitions;
import net.lannefen.liberanimalium.render.membrane.MembraneFlex;
import net.lannefen.liberanimalium.render.membrane.MembraneMesher;
import net.lannefen.liberanimalium.render.membrane.MembranePanel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Worn membranes: draws a selected set of a body's membrane panels over another consumer, and
 * samples points on their upward-facing skin. Both use the same crease height and pins, through
 * {@link MembraneMesher#drawOver} and {@link MembraneMesher#pointOver}.
 */
public final class WornMembranes {

    /**
     * Holds only static helpers.
     */
    private WornMembranes() { }

    /**
     * These are separate from the layer's own bones and mesher and are shared by every call here.
     */
    private static final MembraneBones BONES = new MembraneBones();
    private static final MembraneMesher MESHER = new MembraneMesher();

    /**
     * Walks the species' panels, draws the worn ones.
     *
     * @param context   the body's render context.
     * @param worn      which panels are drawn.
     * @param lift      offset passed to the mesher for drawing over the skin.
     * @param out       the consumer the panels are drawn into.
     * @param light     the packed light.
     * @param overlay   the packed overlay.
     */
    public static <T extends FaunaBase> void draw(AzRendererPipelineContext<UUID, T> context,
                                                   Predicate<MembranePanel> worn, float lift,
                                                   VertexConsumer out, int light, int overlay) {
        if (!((Object) context.rendererPipeline() instanceof FaunaRendererPipeline<?> entity)) return;
        T body = context.animatable();
        // Uses the same table choice as the layer, so the worn panels and their indices match the
        // drawn membrane.
        MembraneDefinitions.Species def = WingMembraneLayer.panelsOf(body);
        if (def == null || def.panels().isEmpty()) return;

        MembraneBones.Resolved r = BONES.fill(body.getId(), def, entity.modelRenderTranslations());
        if (r == null) return;

        MembraneFlex.FrameParams fp = MembraneFlex.beginFrame(body, context.partialTick());
        List<MembranePanel> panels = def.panels();
        for (int i = 0; i < panels.size(); i++) {
            MembranePanel panel = panels.get(i);
            // Filtered before the corner lookup; the index i still counts every panel, so the pins
            // and upSide arrays stay aligned.
            if (!worn.test(panel)) continue;
            Vector3f p1 = r.positions.get(panel.corner()[0]);
            Vector3f p2 = r.positions.get(panel.corner()[1]);
            Vector3f p3 = r.positions.get(panel.corner()[2]);
            Vector3f p4 = r.positions.get(panel.corner()[3]);
            if (p1 == null || p2 == null || p3 == null || p4 == null) continue;
            float creaseH = MembraneFlex.creaseHeight(panel, r.positions, p1, p2, p4, fp);
            MESHER.drawOver(panel, r.mats, p1, p2, p3, p4, creaseH * r.pins.scale()[i],
                    r.pins.u0()[i], r.pins.u1()[i], r.upSide[i], lift, out, light, overlay);
        }
    }

    /**
     * Appends points sampled on the upward-facing skin of the worn panels to {@code out}, offset
     * by {@code body}. Each panel gets {@code perPanel} samples on average (the fractional part
     * is rolled); a panel's sampling stops at the first point whose normal's y is below
     * {@code minUp}. Returns without points when no model-to-world transform or bone positions
     * are available.
     */
    public static void upwardPoints(FaunaBase entity, float partialTick, Predicate<MembranePanel> worn, float lift,
                                    float minUp, float perPanel, Vec3 body, RandomSource random, Consumer<Vec3> out) {
        MembraneDefinitions.Species def = WingMembraneLayer.panelsOf(entity);
        Matrix4f toWorld = BonePalettes.modelToWorld(entity.getId());
        // Nothing is sampled without a model-to-world transform.
        if (def == null || def.panels().isEmpty() || toWorld == null) return;
        MembraneBones.Resolved r = BONES.fill(entity.getId(), def, toWorld);
        if (r == null) return;

        MembraneFlex.FrameParams fp = MembraneFlex.beginFrame(entity, partialTick);
        Vector3f point = new Vector3f();
        List<MembranePanel> panels = def.panels();
        for (int i = 0; i < panels.size(); i++) {
            MembranePanel panel = panels.get(i);
            // With perPanel 2.3, a panel gets 2 points, or 3 with probability 0.3. The roll is
            // made before the worn test, so every panel uses one roll whether or not it is worn.
            int count = (int) perPanel + (random.nextFloat() < (perPanel - (int) perPanel) ? 1 : 0);
            if (count == 0 || !worn.test(panel)) continue;
            Vector3f p1 = r.positions.get(panel.corner()[0]);
            Vector3f p2 = r.positions.get(panel.corner()[1]);
            Vector3f p3 = r.positions.get(panel.corner()[2]);
            Vector3f p4 = r.positions.get(panel.corner()[3]);
            if (p1 == null || p2 == null || p3 == null || p4 == null) continue;
            float creaseH = MembraneFlex.creaseHeight(panel, r.positions, p1, p2, p4, fp);
            for (int k = 0; k < count; k++) {
                MESHER.pointOver(panel, r.mats, p1, p2, p3, p4, creaseH * r.pins.scale()[i],
                        r.pins.u0()[i], r.pins.u1()[i], r.upSide[i], lift, random.nextFloat(), random.nextFloat(), point);
                // A sample facing too far down ends this panel's sampling.
                if (MESHER.normal().y() < minUp) break;
                // point is reused for every sample, so each accepted sample gets a new Vec3. The
                // normal was read from the mesher before the next pointOver call replaces it.
                out.accept(new Vec3(body.x + point.x(), body.y + point.y(), body.z + point.z()));
            }
        }
    }
}

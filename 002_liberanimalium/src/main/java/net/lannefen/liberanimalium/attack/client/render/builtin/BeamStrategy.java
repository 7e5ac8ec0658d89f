/*
 * Draws a beam as a lightning bolt between the input's start and end points, drawing nothing
 * unless both points are set.
 */
package net.lannefen.liberanimalium.attack.client.render.builtin;

import net.lannefen.liberanimalium.attack.client.render.QuadSink;
import net.lannefen.liberanimalium.attack.client.render.RenderInput;
import net.lannefen.liberanimalium.attack.client.render.RenderStrategy;
import net.lannefen.liberanimalium.render.vfx.LightningBoltRenderer;

public class BeamStrategy implements RenderStrategy {
    public static final BeamStrategy INSTANCE = new BeamStrategy();

    @Override
    public void emit(QuadSink sink, RenderInput in) {
        if (in.beamStart() == null || in.beamEnd() == null) return;
        sink.poseStack().pushPose();
        // beamEnd fills two argument slots, so the bolt is aimed at the same point it ends at; the
        // push/pop pair keeps any pose change inside the renderer local.
        LightningBoltRenderer.renderLightningTargeting(in.entityUUID(), sink.poseStack(), sink.multiBufferSource(),
                in.beamStart(), in.beamEnd(), in.beamEnd(),
                in.beamInnerColor(), in.beamOuterColor(), in.gameTime());
        sink.poseStack().popPose();
    }
}

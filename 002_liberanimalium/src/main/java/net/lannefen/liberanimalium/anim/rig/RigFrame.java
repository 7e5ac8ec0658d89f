/*
 * Carries per-frame rig state for the passes: the body, model, write target, spec and steps, plus
 * the world transform and drawn position. The footing, and the stand-space matrix and position
 * derived from it, are computed on first request and then reused for the frame. Without a footing,
 * both fall back to modelToWorld and drawnPosition.
 */
package net.lannefen.liberanimalium.anim.rig;

import com.google.gson.JsonObject;

import mod.azure.azurelib.common.model.AzBakedModel;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public final class RigFrame {

    public final RiggedBody body;
    public final AzBakedModel model;
    public final RigWrite write;
    public final RigSpec spec;
    public final StepsSpec steps;
    public final float partialTick;

    public final Matrix4f modelToWorld;

    public final Vec3 drawnPosition;

    private Footing footing;
    private Matrix4f modelToStand;
    private Vec3 drawnStand;

    /**
     * A null footing is not cached, so each call asks the body again.
     */
    public Footing footing() {
        if (footing == null && body != null) {
            footing = body.animFooting();
        }
        return footing;
    }

    public Matrix4f modelToStand() {
        if (modelToStand == null) {
            Footing foot = footing();
            modelToStand = foot == null ? modelToWorld : foot.modelToStand(modelToWorld, partialTick);
        }
        return modelToStand;
    }

    public Vec3 drawnStand() {
        if (drawnStand == null) {
            Footing foot = footing();
            drawnStand = foot == null ? drawnPosition : foot.drawn(drawnPosition, partialTick);
        }
        return drawnStand;
    }

    public RigFrame(RiggedBody body, AzBakedModel model, RigWrite write, RigSpec spec,
                    float partialTick) {
        this(body, model, write, spec, partialTick, new Matrix4f(), Vec3.ZERO);
    }

    public RigFrame(RiggedBody body, AzBakedModel model, RigWrite write, RigSpec spec,
                    float partialTick, Matrix4f modelToWorld, Vec3 drawnPosition) {
        this.body = body;
        this.model = model;
        this.write = write;
        this.spec = spec;
        // A null body gets StepsSpec.EMPTY instead of a call on body.
        this.steps = body == null ? StepsSpec.EMPTY : body.animSteps();
        this.partialTick = partialTick;
        this.modelToWorld = modelToWorld;
        this.drawnPosition = drawnPosition;
    }

    public JsonObject config(String pass) {
        return spec.config(pass);
    }
}

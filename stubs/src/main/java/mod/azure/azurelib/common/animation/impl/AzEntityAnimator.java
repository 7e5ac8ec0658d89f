// Stand-in for AzureLib's mod.azure.azurelib.common.animation.impl.AzEntityAnimator: only what this project calls.
package mod.azure.azurelib.common.animation.impl;

import java.util.UUID;

import mod.azure.azurelib.common.animation.AzAnimator;
import mod.azure.azurelib.common.animation.AzAnimatorConfig;
import mod.azure.azurelib.core.molang.MolangParser;

import net.minecraft.world.entity.Entity;

/** An animator for entities; its clock is the entity's age plus the partial tick. */
public abstract class AzEntityAnimator<T extends Entity> extends AzAnimator<UUID, T> {
    protected AzEntityAnimator() {
        super();
    }

    protected AzEntityAnimator(AzAnimatorConfig config) {
        super(config);
    }

    @Override
    protected double animationTime(T animatable, float partialTick) {
        return animatable.tickCount + partialTick;
    }

    @Override
    protected void applyMolangQueries(T animatable, double animTime, float partialTicks) {
        super.applyMolangQueries(animatable, animTime, partialTicks);
        double age = animatable.tickCount + partialTicks;
        MolangParser.INSTANCE.setValue("query.life_time", () -> age / 20.0);
    }
}

// Stand-in for Minecraft's net.minecraft.client.model.PlayerModel: the humanoid model plus the outer skin layer parts.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.LivingEntity;

public class PlayerModel<T extends LivingEntity> extends HumanoidModel<T> {
    public final ModelPart leftSleeve;
    public final ModelPart rightSleeve;
    public final ModelPart leftPants;
    public final ModelPart rightPants;
    public final ModelPart jacket;
    private final boolean slim;

    public PlayerModel(ModelPart root, boolean slim) {
        super(root);
        this.slim = slim;
        // Missing children give fresh parts here; the game's constructor throws on them and also
        // reads ear and cloak parts.
        this.leftSleeve = child(root, "left_sleeve");
        this.rightSleeve = child(root, "right_sleeve");
        this.leftPants = child(root, "left_pants");
        this.rightPants = child(root, "right_pants");
        this.jacket = child(root, "jacket");
    }

    /** Stand-in constructor: a model with fresh, unposed parts. */
    public PlayerModel(boolean slim) {
        this(new ModelPart(), slim);
    }

    @Override
    public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        super.setupAnim(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
        leftPants.copyFrom(leftLeg);
        rightPants.copyFrom(rightLeg);
        leftSleeve.copyFrom(leftArm);
        rightSleeve.copyFrom(rightArm);
        jacket.copyFrom(body);
    }

    @Override
    public void setAllVisible(boolean visible) {
        super.setAllVisible(visible);
        leftSleeve.visible = rightSleeve.visible = leftPants.visible = rightPants.visible = jacket.visible = visible;
    }

    public boolean isSlim() {
        return slim;
    }
}

// Stand-in for Minecraft's net.minecraft.client.model.HumanoidModel: head, body, arms and legs plus the held-item arm poses.
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.client.IArmPoseTransformer;

public class HumanoidModel<T extends LivingEntity> extends EntityModel<T> {
    public final ModelPart head;
    public final ModelPart hat;
    public final ModelPart body;
    public final ModelPart rightArm;
    public final ModelPart leftArm;
    public final ModelPart rightLeg;
    public final ModelPart leftLeg;
    public ArmPose leftArmPose = ArmPose.EMPTY;
    public ArmPose rightArmPose = ArmPose.EMPTY;
    public boolean crouching;
    public float swimAmount;

    public HumanoidModel(ModelPart root) {
        this.head = child(root, "head");
        this.hat = child(root, "hat");
        this.body = child(root, "body");
        this.rightArm = child(root, "right_arm");
        this.leftArm = child(root, "left_arm");
        this.rightLeg = child(root, "right_leg");
        this.leftLeg = child(root, "left_leg");
    }

    /** Stand-in constructor: a model with fresh, unposed parts. */
    public HumanoidModel() {
        this(new ModelPart());
    }

    protected static ModelPart child(ModelPart root, String name) {
        // A missing child gives a fresh unposed part here, where the game's model constructor
        // calls getChild and throws on a missing name.
        return root.hasChild(name) ? root.getChild(name) : new ModelPart();
    }

    @Override
    public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        // Only the head turn, the walking swing of arms and legs and any NeoForge arm-pose
        // transform are applied here; the game's model also poses for riding, crouching, swimming,
        // attacks and the vanilla held-item poses.
        head.yRot = netHeadYaw * ((float) Math.PI / 180f);
        head.xRot = headPitch * ((float) Math.PI / 180f);
        hat.copyFrom(head);
        rightArm.xRot = (float) Math.cos(limbSwing * 0.6662f + Math.PI) * 2f * limbSwingAmount * 0.5f;
        leftArm.xRot = (float) Math.cos(limbSwing * 0.6662f) * 2f * limbSwingAmount * 0.5f;
        rightLeg.xRot = (float) Math.cos(limbSwing * 0.6662f) * 1.4f * limbSwingAmount;
        leftLeg.xRot = (float) Math.cos(limbSwing * 0.6662f + Math.PI) * 1.4f * limbSwingAmount;
        if (rightArmPose.forgeArmPose != null) rightArmPose.forgeArmPose.applyTransform(this, entity, HumanoidArm.RIGHT);
        if (leftArmPose.forgeArmPose != null) leftArmPose.forgeArmPose.applyTransform(this, entity, HumanoidArm.LEFT);
    }

    @Override
    public void renderToBuffer(PoseStack poseStack, VertexConsumer buffer, int packedLight, int packedOverlay, int color) {
        for (ModelPart part : new ModelPart[] {head, hat, body, rightArm, leftArm, rightLeg, leftLeg}) {
            part.render(poseStack, buffer, packedLight, packedOverlay, color);
        }
    }

    public void setAllVisible(boolean visible) {
        head.visible = hat.visible = body.visible = rightArm.visible = leftArm.visible = rightLeg.visible = leftLeg.visible = visible;
    }

    public ModelPart getHead() {
        return head;
    }

    protected ModelPart getArm(HumanoidArm arm) {
        return arm == HumanoidArm.LEFT ? leftArm : rightArm;
    }

    public void translateToHand(HumanoidArm arm, PoseStack poseStack) {
        getArm(arm).translateAndRotate(poseStack);
    }

    /**
     * Vanilla's ArmPose enum. NeoForge lets mods add constants (enum extension, META-INF/enumextensions.json); a Java enum
     * cannot grow at run time, so this stand-in is a class with the enum's members, and the launcher adds the listed
     * constants through create(name, args) before mods are constructed.
     */
    public static final class ArmPose implements Comparable<ArmPose> {
        private static final java.util.List<ArmPose> VALUES = new java.util.ArrayList<>();

        public static final ArmPose EMPTY = new ArmPose("EMPTY", false, null);
        public static final ArmPose ITEM = new ArmPose("ITEM", false, null);
        public static final ArmPose BLOCK = new ArmPose("BLOCK", false, null);
        public static final ArmPose BOW_AND_ARROW = new ArmPose("BOW_AND_ARROW", true, null);
        public static final ArmPose THROW_SPEAR = new ArmPose("THROW_SPEAR", false, null);
        public static final ArmPose CROSSBOW_CHARGE = new ArmPose("CROSSBOW_CHARGE", true, null);
        public static final ArmPose CROSSBOW_HOLD = new ArmPose("CROSSBOW_HOLD", true, null);
        public static final ArmPose SPYGLASS = new ArmPose("SPYGLASS", false, null);
        public static final ArmPose TOOT_HORN = new ArmPose("TOOT_HORN", false, null);
        public static final ArmPose BRUSH = new ArmPose("BRUSH", false, null);

        private final String name;
        private final int ordinal;
        private final boolean twoHanded;
        /** NeoForge's hook for enum-extended poses; null for the vanilla ones. */
        private final IArmPoseTransformer forgeArmPose;

        private ArmPose(String name, boolean twoHanded, IArmPoseTransformer forgeArmPose) {
            this.name = name;
            this.twoHanded = twoHanded;
            this.forgeArmPose = forgeArmPose;
            synchronized (VALUES) {
                this.ordinal = VALUES.size();
                VALUES.add(this);
            }
        }

        /** Enum extension: a new constant with NeoForge's extension constructor (boolean twoHanded, IArmPoseTransformer). */
        public static ArmPose create(String name, boolean twoHanded, IArmPoseTransformer forgeArmPose) {
            synchronized (VALUES) {
                for (ArmPose p : VALUES) if (p.name.equals(name)) throw new IllegalArgumentException("ArmPose " + name + " exists already");
                return new ArmPose(name, twoHanded, forgeArmPose);
            }
        }

        public static ArmPose[] values() {
            synchronized (VALUES) {
                return VALUES.toArray(new ArmPose[0]);
            }
        }

        public static ArmPose valueOf(String name) {
            for (ArmPose p : values()) if (p.name.equals(name)) return p;
            throw new IllegalArgumentException("No ArmPose constant " + name);
        }

        public String name() {
            return name;
        }

        public int ordinal() {
            return ordinal;
        }

        public boolean isTwoHanded() {
            return twoHanded;
        }

        public <T extends LivingEntity> void applyTransform(HumanoidModel<T> model, T entity, HumanoidArm arm) {
            if (forgeArmPose != null) forgeArmPose.applyTransform(model, entity, arm);
        }

        @Override
        public int compareTo(ArmPose other) {
            return Integer.compare(ordinal, other.ordinal);
        }

        @Override
        public String toString() {
            return name;
        }
    }
}

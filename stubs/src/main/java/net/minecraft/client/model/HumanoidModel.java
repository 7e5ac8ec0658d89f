// Stand-in for the host API type net.minecraft.client.model.HumanoidModel (skeleton; no registry serves it).
package net.minecraft.client.model;

public class HumanoidModel {
    public static class ArmPose {
    }
}

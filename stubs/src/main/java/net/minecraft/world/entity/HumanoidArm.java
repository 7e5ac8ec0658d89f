// Stand-in for Minecraft's net.minecraft.world.entity.HumanoidArm: only what this project calls.
package net.minecraft.world.entity;

public enum HumanoidArm {
    LEFT(0, "left"),
    RIGHT(1, "right");

    private final int id;
    private final String name;

    HumanoidArm(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public HumanoidArm getOpposite() {
        return this == LEFT ? RIGHT : LEFT;
    }

    public int getId() {
        return id;
    }

    public String getSerializedName() {
        return name;
    }
}

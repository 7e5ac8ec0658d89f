// Stand-in for Minecraft's net.minecraft.world.entity.ai.navigation.GroundPathNavigation: only what this project calls.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class GroundPathNavigation extends PathNavigation {
    private boolean canOpenDoors;
    private boolean canPassDoors = true;
    private boolean avoidSun;

    public GroundPathNavigation(Mob mob, Level level) {
        super(mob, level);
    }

    public void setCanOpenDoors(boolean canOpenDoors) {
        this.canOpenDoors = canOpenDoors;
    }

    public boolean canOpenDoors() {
        return canOpenDoors;
    }

    public void setCanPassDoors(boolean canPassDoors) {
        this.canPassDoors = canPassDoors;
    }

    public boolean canPassDoors() {
        return canPassDoors;
    }

    /**
     * Only stored here; the game's navigation uses it to avoid sunlit blocks.
     */
    public void setAvoidSun(boolean avoidSun) {
        this.avoidSun = avoidSun;
    }
}

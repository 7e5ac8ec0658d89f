package net.lannefen.liberanimalium.chassis.component;

import net.lannefen.liberanimalium.body.physics.PhysicsSheet;
import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Dive pull-out helpers for flying animals: distance to ground along the dive and the resulting speed multiplier.
 */
public class DiveBreakComponent implements IFaunaComponent {

    protected FaunaBase body;

    /** Dive-pullout tuning (raycast reach, distance window, speed curve). See {@link PhysicsSheet.DiveBreak}. */
    public static PhysicsSheet.DiveBreak tuning(FaunaBase body) { return PhysicsSheet.of(body).diveBreak(); }

    @Override
    public void onAttach(FaunaBase host) { this.body = host; }

    @Override
    public void serverTick() {
    }

    @Override
    public void save(CompoundTag tag) {
    }

    @Override
    public void load(CompoundTag tag) {
    }

    // Raycast: calculate distance to ground in dive direction
    public float calculateGroundDistance() {
        Vec3 velocity = body.getDeltaMovement();
        double speed = velocity.length();
        // A speed below 0.01 returns -1, the same value as finding no ground.
        if (speed < 0.01) return -1.0f; // not diving

        Vec3 direction = velocity.normalize();
        Vec3 start = body.position();

        float stepSize = tuning(body).raycastStep();
        // The step count is truncated. A range of 10 with steps of 0.5 gives 20 samples, the last
        // at 9.5. Sample 0 is the body's own position.
        int maxSteps = (int) (tuning(body).raycastRange() / stepSize);

        for (int step = 0; step < maxSteps; step++) {
            float distance = step * stepSize;
            Vec3 checkPos = start.add(direction.scale(distance));

            BlockPos blockPos = new BlockPos((int) Math.floor(checkPos.x), (int) Math.floor(checkPos.y), (int) Math.floor(checkPos.z));
            BlockState blockState = body.level().getBlockState(blockPos);

            // Non-air blocks with an empty collision shape are passed through.
            if (!blockState.isAir() && !blockState.getCollisionShape(body.level(), blockPos).isEmpty()) {
                return distance;
            }
        }

        return -1.0f;
    }

    // Get desired speed multiplier based on distance to ground
    public float getDiveBreakSpeedMultiplier(float distanceToGround) {
        if (distanceToGround >= tuning(body).range()) return 1.0f;

        float progress = distanceToGround / tuning(body).range();
        // Example: range 8, distance 2, curve 2 and minSpeed 0.3 give progress 0.25, curved
        // 0.0625, and a multiplier of 0.34375.
        float curvedProgress = (float) Math.pow(progress, tuning(body).curve());

        float multiplier = Mth.lerp(curvedProgress, tuning(body).minSpeed(), 1.0f);

        return multiplier;
    }
}

package net.lannefen.liberanimalium.body;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.fauna.api.AnimalHandle;
import net.lannefen.liberanimalium.fauna.api.MoveIntent;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;

/**
 * A ground animal's gait: turns the body toward the intent's direction at most by the handle's turn
 * rate and drives it forward at the intent's speed.
 */
public final class GroundGait {

    private final Mob self;
    private final AnimalHandle handle;

    /** What the mind asked, or null before the first - so a fresh body stands still. */
    @Nullable
    private MoveIntent intent;

    public GroundGait(Mob self, AnimalHandle handle) {
        this.self = self;
        this.handle = handle;
    }

    /** Takes the mind's decided intent. */
    public void apply(MoveIntent move) {
        this.intent = move;
    }

    /** The intent the gait is acting on. */
    @Nullable
    public MoveIntent intent() {
        return intent;
    }

    /**
     * Drives one step and returns the travel input: facing turns toward the intent by at most the
     * turn rate, and the returned input is {@code (0, riderInput.y, 1)}. Without a moving intent the
     * speed is zeroed and the input is zero.
     */
    public Vec3 drive(Vec3 riderInput) {
        MoveIntent move = intent;
        if (move == null || !move.moving()) {
            // Zeroing the speed stops the mob from keeping its last stride.
            self.setSpeed(0.0F);
            return Vec3.ZERO;
        }
        Vec3 want = move.direction();
        Vec3 flat = new Vec3(want.x, 0.0, want.z);
        // A purely vertical direction leaves the facing as it was, since atan2 of zeros has no
        // heading.
        if (flat.lengthSqr() > 1.0e-6) {
            // Radians to degrees. Subtracting 90 turns the angle from +x into Minecraft yaw, where
            // 0 faces +z.
            float targetYaw = (float) (Mth.atan2(flat.z, flat.x) * 57.2957763671875) - 90.0F;
            float cap = (float) this.handle.turnRateDegrees(
                    self.getAttributeValue(Attributes.MOVEMENT_SPEED) * move.speed());
            // wrapDegrees takes the short way round: turning from -170 to 170 is -20 degrees, not
            // 340.
            float dyaw = Mth.clamp(Mth.wrapDegrees(targetYaw - self.getYRot()), -cap, cap);
            self.setYRot(self.getYRot() + dyaw);
            // Body and head are snapped to the new yaw so they don't lag behind the facing.
            self.yBodyRot = self.getYRot();
            self.yHeadRot = self.getYRot();
        }
        // The intent's fraction of the body's movement speed.
        self.setSpeed((float) (self.getAttributeValue(Attributes.MOVEMENT_SPEED) * move.speed()));
        // Forward input of 1 moves along the current facing, not the wanted direction, so a
        // turning body walks along its arc. The rider's vertical input passes through.
        return new Vec3(0.0, riderInput.y, 1.0);
    }
}

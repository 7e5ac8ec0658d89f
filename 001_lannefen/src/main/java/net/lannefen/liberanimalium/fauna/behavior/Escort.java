package net.lannefen.liberanimalium.fauna.behavior;

import java.util.UUID;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.fauna.api.AnimalHandle;
import net.lannefen.liberanimalium.fauna.api.MoveMode;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/**
 * Keeps near a friend with hysteresis: beyond twice the escort distance it walks to the friend's
 * believed position until back within the escort distance; otherwise it lands if flying, or escorts.
 */
public final class Escort implements Behavior {
    @Nullable
    private UUID friend;
    @Nullable
    private Vec3 target;
    private boolean close;

    /** Hand in the current leader believed position (null clears). */
    public void accompany(@Nullable UUID leader, @Nullable Vec3 believed) {
        this.friend = leader;
        this.target = believed;
    }

    @Override
    public void tick(AnimalHandle h, MoveVerbs move, long now) {
        // Both values are required; accompany with null makes tick do nothing.
        if (this.friend == null || this.target == null) {
            return;
        }
        // Example: a width of 1 gives fromMin 4 and fromCruise 8.
        double radius = h.bounds().getXsize();
        double fromMin = radius + 3.0;
        double fromCruise = fromMin * 2.0;
        double d = this.target.distanceTo(h.bodyPosition());
        // Hysteresis: close is set beyond fromCruise and stays set until the body is back inside
        // fromMin, so it does not flip between walking and escorting at one distance.
        this.close = this.close ? d > fromMin : d > fromCruise;
        if (this.close) {
            move.goTo(BlockPos.containing(this.target), 1.0f);
        } else if (h.currentMode() == MoveMode.AIR) {
            move.alight(1.0f);
        } else {
            move.escort(this.friend, fromMin, fromCruise, 1.0f);
        }
    }

    @Override
    public void stop(AnimalHandle h, MoveVerbs move, long now) {
        this.friend = null;
        this.target = null;
        this.close = false;
    }
}

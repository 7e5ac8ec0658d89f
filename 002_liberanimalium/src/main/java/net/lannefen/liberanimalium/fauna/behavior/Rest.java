package net.lannefen.liberanimalium.fauna.behavior;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.fauna.api.AnimalHandle;
import net.lannefen.liberanimalium.fauna.api.Gullet;
import net.lannefen.liberanimalium.fauna.api.Halter;
import net.lannefen.liberanimalium.fauna.api.MoveMode;
import net.lannefen.liberanimalium.fauna.api.PoseFlag;
import net.lannefen.liberanimalium.fauna.know.Bed;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/**
 * Go to the {@linkplain Bed bed} and sleep there, shown through {@link PoseFlag#SLEEPING}. Without a bed,
 * rest beside the pack. If the target cannot be reached in time, rest where the animal is.
 */
public final class Rest implements Behavior {

    private @Nullable Bed bed;
    private double tolerance = 1.0;
    /** Ticks spent resting so far; after 300 the animal stops heading for the bed or pack. */
    private int settling;
    /** Whether the bed occupancy has been confirmed; see {@link #wantsConfirmation}. */
    private boolean confirmed;
    /** Bedless: rest near this pack position. */
    private @Nullable Vec3 pack;
    private double huddle = 1.0;
    /** Exhausted: sleep on the spot when flying or already asleep. */
    private boolean overcome;

    /** The bed to rest at, and how near counts as at it. */
    public void bedDownAt(@Nullable Bed bed, double tolerance) {
        this.bed = bed;
        // The bed tolerance is floored at 1.0 and the huddle at 0.5, so neither can be zero or
        // negative.
        this.tolerance = Math.max(1.0, tolerance);
    }

    /** Bedless: rest within {@code huddle} of the pack. */
    public void huddleBy(@Nullable Vec3 pack, double huddle) {
        this.pack = pack;
        this.huddle = Math.max(0.5, huddle);
    }

    /** Whether the animal is exhausted. */
    public void overcome(boolean overcome) {
        this.overcome = overcome;
    }

    /** True when at the bed and the occupancy has not yet been confirmed. */
    public boolean wantsConfirmation(AnimalHandle handle) {
        return !confirmed && bed != null && at(handle, bed);
    }

    /** Marks the bed occupancy as confirmed. */
    public void confirmed() {
        this.confirmed = true;
    }

    @Override
    public void start(AnimalHandle handle, MoveVerbs move, long now) {
        // The bed, pack and exhaustion settings survive start; only progress is reset.
        this.settling = 0;
        this.confirmed = false;
    }

    @Override
    public void tick(AnimalHandle handle, MoveVerbs move, long now) {
        // Checked before settling is incremented, so time spent carried does not count toward
        // giving up.
        if (Halter.of(handle).carrying()) {
            handle.setPose(PoseFlag.SLEEPING, false);
            move.stop(); // being carried: stay awake and still
            return;
        }
        // From the 300th uncarried tick onward, bed and pack are no longer sought; the animal
        // rests where it is.
        boolean giveUp = ++settling >= BehaviorTuning.REST_SETTLE_TICKS;
        // When exhausted on the ground and awake, this falls through to the normal bed and pack
        // handling.
        if (overcome && (handle.currentMode() == MoveMode.AIR
                || handle.asleep())) {
            // Exhausted: sleep right here.
            move.stop();
            handle.setPose(PoseFlag.SLEEPING, true);
            return;
        }
        if (bed != null && !giveUp && !at(handle, bed)) {
            handle.setPose(PoseFlag.SLEEPING, false);
            move.goTo(bed.at(), BehaviorTuning.REST_URGENCY);
            return;
        }
        // Bedless: move beside the pack first.
        if (bed == null && pack != null && !giveUp && !handle.asleep()
                && handle.bodyPosition().distanceToSqr(pack) > huddle * huddle) {
            handle.setPose(PoseFlag.SLEEPING, false);
            move.goTo(BlockPos.containing(pack), BehaviorTuning.REST_URGENCY);
            return;
        }
        if (handle.currentMode() == MoveMode.AIR) {
            // Still airborne: land once no other movement is under way.
            handle.setPose(PoseFlag.SLEEPING, false);
            if (move.idle()) {
                move.alight(1.0F);
            }
            return;
        }
        // In place: stop, stow what we carry, then lie down.
        move.stop();
        // Stowing happens only when a Gullet is present, and it repeats every tick spent lying
        // down.
        handle.endowed(Gullet.class).ifPresent(Gullet::stash);
        handle.setPose(PoseFlag.SLEEPING, true);
    }

    @Override
    public void stop(AnimalHandle handle, MoveVerbs move, long now) {
        handle.setPose(PoseFlag.SLEEPING, false);
        this.bed = null;
        this.pack = null;
        this.overcome = false;
        this.settling = 0;
        this.confirmed = false;
    }

    private boolean at(AnimalHandle handle, Bed bed) {
        // Compared squared. A tolerance of 1.5 accepts a squared distance up to 2.25.
        return handle.bodyPosition().distanceToSqr(bed.centre()) <= tolerance * tolerance;
    }
}

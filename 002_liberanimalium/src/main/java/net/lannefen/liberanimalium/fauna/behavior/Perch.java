/*
 * Each tick either holds an existing perch or brings the animal to its owner and asks the halter
 * to perch it there. The caller sets the owner and their last known position through onto before
 * ticking. The animal goes to that position until within reach, lands if it is still flying, then
 * tries to perch. Failed tries are counted, and enough of them raise a give-up flag that the
 * caller reads once through takeGaveUp.
 */
package net.lannefen.liberanimalium.fauna.behavior;

import java.util.UUID;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.fauna.api.AnimalHandle;
import net.lannefen.liberanimalium.fauna.api.Halter;
import net.lannefen.liberanimalium.fauna.api.MoveMode;
import net.lannefen.liberanimalium.fauna.api.PoseFlag;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/**
 * Perch on an owner: walk or fly close, alight, then ask the halter to perch. The perched state is shown
 * through {@link PoseFlag#PERCHED}. After repeated refusals the behaviour gives up.
 */
public final class Perch implements Behavior {

    private @Nullable UUID owner;
    private @Nullable Vec3 ownerAt;
    private int refused;
    /** Set after too many refused perch attempts. */
    private boolean gaveUp;

    /**
     * The target survives start, which resets only the refusal count and the give-up flag; only
     * stop clears it.
     */
    public void onto(@Nullable UUID owner, @Nullable Vec3 ownerAt) {
        this.owner = owner;
        this.ownerAt = ownerAt;
    }

    /** Returns and clears the give-up flag. */
    public boolean takeGaveUp() {
        boolean was = gaveUp;
        gaveUp = false;
        return was;
    }

    @Override
    public void start(AnimalHandle handle, MoveVerbs move, long now) {
        refused = 0;
        gaveUp = false;
    }

    @Override
    public void tick(AnimalHandle handle, MoveVerbs move, long now) {
        // Checked first, so an animal that is already perched keeps still and keeps its pose even
        // when no owner is set.
        if (Halter.of(handle).perched()) {
            refused = 0;
            move.stop();
            handle.setPose(PoseFlag.PERCHED, true);
            handle.applyLook(null);
            return;
        }
        handle.setPose(PoseFlag.PERCHED, false);
        if (owner == null || ownerAt == null) {
            move.stop();
            return;
        }
        // Half the body width plus the tuning margin; for example, a body 0.6 wide reaches 0.3
        // plus PERCH_REACH. Squared distances are compared, so no square root is taken.
        double reach = handle.bounds().getXsize() * 0.5 + BehaviorTuning.PERCH_REACH;
        if (handle.bodyPosition().distanceToSqr(ownerAt) > reach * reach) {
            move.goTo(BlockPos.containing(ownerAt), BehaviorTuning.PERCH_URGENCY);
            return;
        }
        if (handle.currentMode() == MoveMode.AIR) {
            // Alight is issued only once movement is idle, so it never replaces a path that is
            // still running.
            if (move.idle()) {
                move.alight(1.0F);
            }
            return;
        }
        move.stop();
        if (Halter.of(handle).perchOn(owner)) {
            refused = 0;
            handle.setPose(PoseFlag.PERCHED, true);
        } else if (++refused >= BehaviorTuning.PERCH_REFUSALS) {
            // Resetting the count means a fresh run of refusals is needed before the flag is
            // raised again.
            refused = 0;
            gaveUp = true;
        }
    }

    @Override
    public void stop(AnimalHandle handle, MoveVerbs move, long now) {
        if (Halter.of(handle).perched()) {
            Halter.of(handle).leavePerch();
        }
        handle.setPose(PoseFlag.PERCHED, false);
        handle.applyLook(null);
        owner = null;
        ownerAt = null;
        refused = 0;
    }
}

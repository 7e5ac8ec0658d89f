package net.lannefen.liberanimalium.fauna.behavior;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.fauna.api.AnimalHandle;
import net.lannefen.liberanimalium.fauna.api.Halter;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/**
 * Brings a gift to the owner. Carrying one, it walks to the owner and lays it there; otherwise it walks
 * to a gift in sight and picks it up.
 */
public final class Bring implements Behavior {
    @Nullable private Vec3 ownerAt;

    /** Where the owner stands now, the place a carried gift is walked to. */
    public void owner(@Nullable Vec3 at) { this.ownerAt = at; }

    @Override
    public void tick(AnimalHandle animal, MoveVerbs move, long gameTime) {
        Halter halter = Halter.of(animal);
        // Reach grows with body width, so a wider animal takes and lays gifts from farther away.
        double reach = animal.bounds().getXsize() + BehaviorTuning.BRING_REACH;
        if (halter.carriesGift()) {
            // Carrying a gift with no known owner position, it does nothing this tick.
            if (this.ownerAt == null) return;
            if (animal.bodyPosition().distanceTo(this.ownerAt) <= reach) {
                move.stop();
                halter.layGift(this.ownerAt);
            } else {
                move.goTo(BlockPos.containing(this.ownerAt), BehaviorTuning.BRING_URGENCY);
            }
            return;
        }
        Vec3 gift = halter.giftInSight();
        if (gift == null) return;
        // If taking fails within reach, it keeps walking toward the gift.
        if (animal.bodyPosition().distanceTo(gift) <= reach && halter.takeGift()) return;
        move.goTo(BlockPos.containing(gift), BehaviorTuning.BRING_URGENCY);
    }

    @Override
    public void stop(AnimalHandle animal, MoveVerbs move, long gameTime) {
        // The owner position must be given again after every stop.
        this.ownerAt = null;
    }
}

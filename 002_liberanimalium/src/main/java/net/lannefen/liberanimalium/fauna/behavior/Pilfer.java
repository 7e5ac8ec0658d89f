package net.lannefen.liberanimalium.fauna.behavior;

import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.fauna.api.AnimalHandle;
import net.lannefen.liberanimalium.fauna.api.Gullet;
import net.minecraft.world.phys.Vec3;

/**
 * Steal from a victim: sidle up, snatch with the {@link Gullet}, flee while the victim is close, then eat
 * the loot once safely away.
 */
public final class Pilfer implements Behavior, Laddered {

    /** The current step, exposed through {@link #rungName()}; reset to {@code SIDLE} on start. */
    public enum Rung { SIDLE, SNATCH, ESCAPE, FEAST }

    private @Nullable UUID victim;
    private @Nullable Vec3 victimAt;
    private Rung rung = Rung.SIDLE;
    private final Flee escape = new Flee();

    /** The victim to steal from and where it is believed to be. */
    public void target(@Nullable UUID victim, @Nullable Vec3 victimAt) {
        this.victim = victim;
        this.victimAt = victimAt;
    }

    @Override
    public String rungName() {
        return rung.name().toLowerCase(Locale.ROOT);
    }

    @Override
    public void start(AnimalHandle handle, MoveVerbs move, long now) {
        rung = Rung.SIDLE;
    }

    @Override
    public void tick(AnimalHandle handle, MoveVerbs move, long now) {
        Optional<Gullet> g = handle.endowed(Gullet.class);
        if (g.isEmpty()) {
            return; // nothing to steal with
        }
        // Loot is handled before the victim check, so a loaded animal still flees or eats after
        // the victim is cleared.
        if (g.get().loot() != null) {
            // Holding loot: flee while the victim is near, otherwise eat it.
            if (victimAt != null && handle.bodyPosition().distanceTo(victimAt) < BehaviorTuning.PILFER_ESCAPE_RANGE) {
                rung = Rung.ESCAPE;
                escape.avoid(List.of(victimAt));
                escape.tick(handle, move, now);
                return;
            }
            // Flee is stopped only on the tick that leaves ESCAPE.
            if (rung == Rung.ESCAPE) {
                escape.stop(handle, move, now);
            }
            rung = Rung.FEAST;
            move.stop();
            g.get().eatLoot();
            return;
        }
        if (victim == null || victimAt == null) {
            return; // no victim set
        }
        handle.applyLook(victimAt);
        // Contact is the body width plus 1, and the snatch ring is twice that. Width 0.6 gives
        // contact 1.6 and a ring of 3.2.
        double contact = handle.bounds().getXsize() + BehaviorTuning.PILFER_LUNGE;
        // Within this ring the snatch is attempted; outside it we stalk.
        double confront = contact * 2.0;
        if (handle.bodyPosition().distanceTo(victimAt) <= confront) {
            rung = Rung.SNATCH;
            // A successful snatch issues no movement this tick.
            if (g.get().snatch(victim)) {
                return;
            }
            move.chase(victim, 0.0, contact, BehaviorTuning.PILFER_LUNGE_URGENCY);
        } else {
            rung = Rung.SIDLE;
            // Outside the ring the animal stalks between contact and ring distance, at 0.45 speed.
            move.stalk(victim, contact, confront, BehaviorTuning.PILFER_SIDLE_URGENCY);
        }
    }

    @Override
    public void stop(AnimalHandle handle, MoveVerbs move, long now) {
        // Flee is stopped unconditionally, even if the rung never reached ESCAPE.
        escape.stop(handle, move, now);
        handle.applyLook(null);
        victim = null;
        victimAt = null;
        rung = Rung.SIDLE;
    }
}

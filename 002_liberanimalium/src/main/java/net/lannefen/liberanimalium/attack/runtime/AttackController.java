package net.lannefen.liberanimalium.attack.runtime;

import net.lannefen.liberanimalium.attack.data.AttackDefinition;
import net.lannefen.liberanimalium.attack.data.delivery.BurstDelivery;
import net.lannefen.liberanimalium.attack.data.delivery.ChargedDelivery;
import net.lannefen.liberanimalium.attack.data.delivery.FuelConfig;
import net.lannefen.liberanimalium.attack.data.delivery.InstantDelivery;
import net.lannefen.liberanimalium.attack.data.delivery.StreamDelivery;
import net.minecraft.util.Mth;

/**
 * Drives the input→state-machine→spawn loop for any attack, by delivery
 * variant. Each delivery type has its own tick method.
 */
public class AttackController {

    // INSTANT / CHARGED phases.
    private static final int IDLE = 0;
    private static final int CHARGING = 1;
    private static final int BURSTING = 2;   // BURST re-fire sequence

    // Steady-stream phase sentinels (stored in state.phase). Phases 0..2 are
    // shared with the other variants; 3+ are stream-only.
    public static final int PHASE_WINDUP    = 3;
    public static final int PHASE_STREAMING = 4;

    /**
     * Runs one tick of the attack for the still-held {@code inputPressed}
     * flag. Dispatches by delivery shape. Writes to {@code state}; calls
     * {@link AttackInvoker#spawn} / {@link AttackInvoker#streamEmit} on
     * fire/release.
     */
    public static void tick(AttackDefinition def, AttackContext ctx,
                            AttackState state, boolean inputPressed) {
        // Cooldown counts down once per tick before dispatch, so a cooldown of 5 set on a firing
        // tick blocks the next 4 ticks and lets the 5th fire.
        if (state.getCooldown() > 0) state.setCooldown(state.getCooldown() - 1);
        if (def.delivery() instanceof InstantDelivery inst) {
            tickInstant(def, inst, ctx, state, inputPressed);
        } else if (def.delivery() instanceof ChargedDelivery charged) {
            tickCharged(def, charged, ctx, state, inputPressed);
        } else if (def.delivery() instanceof BurstDelivery burst) {
            tickBurst(def, burst, ctx, state, inputPressed);
        } else if (def.delivery() instanceof StreamDelivery stream) {
            tickStream(def, stream, ctx, state, inputPressed);
        }
    }

    // ------------------------------------------------------------------
    // INSTANT: tap fires potency 1.
    // ------------------------------------------------------------------

    private static void tickInstant(AttackDefinition def, InstantDelivery d,
                                    AttackContext ctx, AttackState st, boolean input) {
        if (input && st.getCooldown() <= 0) {
            // Crippling is checked before stamina so a crippled muzzle never drains stamina.
            if (ctx.isCrippled() != null && ctx.isCrippled().getAsBoolean()) return;
            if (ctx.tryConsumeStamina() != null && !ctx.tryConsumeStamina().getAsBoolean()) return;
            st.setChargeScale(1.0F);
            AttackInvoker.spawn(def, ctx, 1.0F);
            if (ctx.onFire() != null) ctx.onFire().run();
            st.setCooldown(d.cooldownTicks());
            st.setActive(true);
        } else {
            st.setActive(false);
        }
    }

    // ------------------------------------------------------------------
    // CHARGED: hold to grow potency, release to fire.
    // ------------------------------------------------------------------

    /** Drop any in-progress (charge or burst): cooldown kept, no shot. */
    public static void cancel(AttackState state) {
        // Cooldown and fuel are left alone; for a stream, zeroing the timer also drops any pending
        // reload delay.
        state.setPhase(IDLE);
        state.setTimer(0);
        state.setChargeScale(0.0F);
        state.setActive(false);
    }

    /**
     * A held charge builds scale each tick; a release fires only if the charge rose above the
     * minimum, and every release from CHARGING starts the cooldown.
     */
    private static void tickCharged(AttackDefinition def, ChargedDelivery d,
                                    AttackContext ctx, AttackState st, boolean input) {
        if (st.getCooldown() > 0) {
            st.setActive(false);
            st.setPhase(IDLE);
            return;
        }
        if (input) {
            if (ctx.isCrippled() != null && ctx.isCrippled().getAsBoolean()) {
                st.setPhase(IDLE); st.setActive(false); return;
            }
            st.setPhase(CHARGING);
            int t = st.getTimer() + 1;
            st.setTimer(t);
            // With chargeTimeTicks 20, tick 10 gives frac 0.5, halfway between min and max scale;
            // a zero charge time gives +Infinity, which clamps to full scale on the first tick.
            float frac = Mth.clamp((float) t / d.chargeTimeTicks(), 0.0F, 1.0F);
            st.setChargeScale(Mth.lerp(frac, d.minScale(), d.maxScale()));
            st.setActive(true);
        } else {
            if (st.getPhase() == CHARGING) {
                float pct = st.getChargeScale();
                // A charge still at minScale (e.g. min equal to max) releases without a shot.
                if (pct > d.minScale()
                        && (ctx.tryConsumeStamina() == null || ctx.tryConsumeStamina().getAsBoolean())) {
                    AttackInvoker.spawn(def, ctx, pct);
                    if (ctx.onFire() != null) ctx.onFire().run();
                }
                // Cooldown starts even when no shot spawned, including a failed stamina draw.
                st.setCooldown(d.cooldownTicks());
            }
            st.setPhase(IDLE);
            st.setTimer(0);
            st.setChargeScale(0.0F);
            st.setActive(false);
        }
    }

    // ------------------------------------------------------------------
    // BURST: input fires N rounds in a timed sequence.
    // ------------------------------------------------------------------

    private static void tickBurst(AttackDefinition def, BurstDelivery d,
                                  AttackContext ctx, AttackState st, boolean input) {
        // A running burst ignores input and crippling and always plays out to the end.
        if (st.getPhase() == BURSTING) {
            int timer = st.getTimer() - 1;
            st.setTimer(timer);
            if (timer <= 0) {
                // The charge scale slot holds the rounds still to fire.
                int rem = (int) st.getChargeScale();
                if (rem > 0) {
                    // A failed stamina draw skips this round's shot but still uses up the round.
                    if (ctx.tryConsumeStamina() == null || ctx.tryConsumeStamina().getAsBoolean()) {
                        AttackInvoker.spawn(def, ctx, 1.0F);
                        if (ctx.onFire() != null) ctx.onFire().run();
                    }
                    st.setChargeScale(rem - 1);
                    st.setTimer(d.roundIntervalTicks());
                } else {
                    st.setPhase(IDLE);
                    st.setTimer(0);
                    st.setActive(false);
                    st.setCooldown(d.cooldownTicks());
                }
            }
            return;
        }
        // Starting a burst draws no stamina; each round draws its own.
        if (input && st.getCooldown() <= 0) {
            if (ctx.isCrippled() != null && ctx.isCrippled().getAsBoolean()) return;
            st.setPhase(BURSTING);
            st.setChargeScale(d.rounds());
            // Timer 0 makes the first round fire on the next tick.
            st.setTimer(0);
            st.setActive(true);
        } else {
            st.setActive(false);
        }
    }

    // ------------------------------------------------------------------
    // STREAM: hold for windup, then stream while fuel lasts; stops on release.
    // Fuel regenerates while idle.
    // ------------------------------------------------------------------

    private static void tickStream(AttackDefinition def, StreamDelivery d,
                                   AttackContext ctx, AttackState st, boolean input) {
        // Regen runs before the cooldown check, so fuel refills and the reload delay counts down
        // during cooldown too.
        regenFuel(d, st);
        if (st.getCooldown() > 0) {
            st.setActive(false);
            st.setPhase(IDLE);
            return;
        }
        // Letting go during windup or streaming still starts the cooldown.
        if (!input) {
            if (st.getPhase() == PHASE_WINDUP || st.getPhase() == PHASE_STREAMING) stopStream(d, st);
            return;
        }
        if (ctx.isCrippled() != null && ctx.isCrippled().getAsBoolean()) {
            if (st.getPhase() == PHASE_WINDUP || st.getPhase() == PHASE_STREAMING) stopStream(d, st);
            return;
        }
        if (st.getPhase() == IDLE) {
            // A pending reload delay in the timer blocks a new windup until it counts down, and a
            // held key then waits in IDLE, where the fuel regenerates, until the tank holds more
            // than one tick's drain, so no windup ends in a stream that emits nothing.
            if (st.getTimer() > 0 || st.getFuel() <= d.fuel().drainPerTick()) return;
            st.setPhase(PHASE_WINDUP);
            // With windupTicks 10, the countdown reaches 0 on the 10th held tick after the press,
            // and the first emission comes on the tick after that.
            st.setTimer(d.windupTicks());
            st.setActive(true);
            return;
        }
        if (st.getPhase() == PHASE_WINDUP) {
            int t = st.getTimer() - 1;
            st.setTimer(t);
            if (t <= 0) {
                st.setPhase(PHASE_STREAMING);
                st.setTimer(0);
            }
            return;
        }
        // PHASE_STREAMING: release while fuel lasts (capped by max duration).
        int ticks = st.getTimer() + 1;
        st.setTimer(ticks);
        // Stamina is checked before fuel is drained, so a failed draw stops the stream without
        // using fuel.
        if (ctx.tryConsumeStamina() != null && !ctx.tryConsumeStamina().getAsBoolean()) {
            stopStream(d, st);
            return;
        }
        float fuel = Math.max(0F, st.getFuel() - d.fuel().drainPerTick());
        st.setFuel(fuel);
        // The stopping tick emits nothing, so a max duration of M emits on stream ticks 1 to M-1
        // at most.
        if (ticks >= d.maxDurationTicks() || fuel <= 0F) {
            stopStream(d, st);
            return;
        }
        // Cue once on the first tick, then at the fire rate.
        if (((ticks - 1) % Math.max(1, d.fireRate())) == 0 && ctx.onFire() != null) {
            ctx.onFire().run();
        }
        // Each emitter fires on ticks divisible by its own rate, so one with rateTicks 3 first
        // emits on tick 3, not tick 1.
        AttackInvoker.streamEmit(def, ctx, ticks);
    }

    /** Ends the release and starts the cooldown; an empty tank also starts the timed reload. */
    private static void stopStream(StreamDelivery d, AttackState st) {
        // Fuel is read before the reset so only an empty tank gets the reload delay.
        boolean empty = st.getFuel() <= 0F;
        st.setPhase(IDLE);
        // In IDLE the timer holds the reload delay that regenFuel counts down.
        st.setTimer(empty ? d.fuel().rechargeTicks() : 0);
        st.setCooldown(d.cooldownTicks());
        st.setActive(false);
    }

    /** Refills fuel while idle, once any reload delay has counted down. */
    private static void regenFuel(StreamDelivery d, AttackState st) {
        if (st.getPhase() != IDLE) return;
        int t = st.getTimer();
        // No fuel returns until the delay reaches zero.
        if (t > 0) { st.setTimer(t - 1); return; }
        FuelConfig f = d.fuel();
        float fuel = st.getFuel();
        // Per-second regen is spread over 20 ticks, e.g. 40 per second adds 2 per tick, never past
        // max.
        if (fuel < f.max()) st.setFuel(Math.min(f.max(), fuel + f.regenPerSec() / 20F));
    }
}

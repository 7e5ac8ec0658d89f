package net.lannefen.liberanimalium.chassis.component;

import java.util.EnumMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.chassis.Notices;
import net.lannefen.liberanimalium.chassis.component.command.Modifier;
import net.lannefen.liberanimalium.chassis.component.command.Stance;
import net.lannefen.liberanimalium.fauna.api.Order;
import net.lannefen.liberanimalium.fauna.core.FaunaMind;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Holds the current stance and modifier, each stance's remembered modifier, the free clock and
 * home, and the disobey lockout. Changes are mirrored into synced entity data.
 */
public class CommandComponent implements IFaunaComponent {

    private static final String TAG_STANCE = "CommandStance";
    private static final String TAG_MODIFIER = "CommandModifier";
    private static final String TAG_LAST_MODIFIER_PREFIX = "CommandLast_";
    private static final String TAG_LEGACY_COMMAND  = "Command";
    private static final String TAG_HOME = "CommandHome";

    /** Legacy int values for pre-stance saves — kept only for migration. */
    private static final int LEGACY_WANDER = 0;
    private static final int LEGACY_SIT = 1;
    private static final int LEGACY_FOLLOW = 2;

    private static final int BREAK_SUPPRESS_TICKS = 40;

    protected FaunaBase body;

    // State
    /** Current order: stance and its modifier. */
    private Stance stance = Stance.FREE;
    private Modifier modifier = Modifier.GROUND;

    /** Per-stance memory of the most recent modifier set for that stance. */
    private final Map<Stance, Modifier> lastModifierPerStance = new EnumMap<>(Stance.class);

    /**
     * Server game time when the creature last became FREE; {@link Long#MIN_VALUE} when unknown.
     */
    private long freedAt = Long.MIN_VALUE;

    /** The roost, or the creature's position, when it was last freed. Reported only while FREE. */
    @Nullable private BlockPos home;

    /**
     * Counts down only on server ticks, and only blocks repeats of lockoutStance.
     */
    private int disobeyLockoutTicks = 0;
    private Stance lockoutStance = null;

    {
        // Every stance starts with its default modifier, so save always writes one memory key per
        // stance.
        for (Stance s : Stance.values()) lastModifierPerStance.put(s, s.defaultModifier());
    }

    @Override
    public void onAttach(FaunaBase host) { this.body = host; }

    @Override
    public void serverTick() {
        if (disobeyLockoutTicks > 0) {
            disobeyLockoutTicks--;
        }
    }

    @Override
    public void save(CompoundTag tag) {
        // Enums are stored as byte ordinals, so reordering Stance or Modifier constants changes
        // what existing saves load as.
        tag.putByte(TAG_STANCE, (byte) stance.ordinal());
        tag.putByte(TAG_MODIFIER, (byte) modifier.ordinal());
        for (Map.Entry<Stance, Modifier> e : lastModifierPerStance.entrySet()) {
            // The key uses the enum name, so renaming a stance loses its remembered modifier on
            // load.
            tag.putByte(TAG_LAST_MODIFIER_PREFIX + e.getKey().name(), (byte) e.getValue().ordinal());
        }
        if (home != null) tag.putLong(TAG_HOME, home.asLong());
    }

    @Override
    public void load(CompoundTag tag) {
        // Without either key, the FREE/GROUND defaults stay in place.
        if (tag.contains(TAG_STANCE)) {
            Stance s = Stance.fromOrdinal(tag.getByte(TAG_STANCE));
            Modifier m = Modifier.fromOrdinal(tag.getByte(TAG_MODIFIER));
            // A stored pair the stance does not accept falls back to that stance's default
            // modifier.
            if (!s.accepts(m)) m = s.defaultModifier();
            // This runs before the memory loop, so saved memory entries overwrite the one
            // applyCommand just recorded.
            applyCommand(s, m);
            for (Stance each : Stance.values()) {
                String key = TAG_LAST_MODIFIER_PREFIX + each.name();
                if (tag.contains(key)) {
                    Modifier lm = Modifier.fromOrdinal(tag.getByte(key));
                    if (each.accepts(lm)) lastModifierPerStance.put(each, lm);
                }
            }
            // This must come after the memory loop, so a restored STAY/GUARD memory is also reset.
            unpoisonStay();
            syncCommand();
        } else if (tag.contains(TAG_LEGACY_COMMAND)) {
            migrateLegacy(tag.getInt(TAG_LEGACY_COMMAND));
        }
        // The free clock is not kept across a reload.
        this.freedAt = Long.MIN_VALUE;
        // Home is read whatever the stance is; home() hides it unless the creature is FREE.
        this.home = tag.contains(TAG_HOME) ? BlockPos.of(tag.getLong(TAG_HOME)) : null;
    }

    /**
     * How long the creature has been free, in ticks; {@link Long#MAX_VALUE} while it is not free or the time is unknown.
     */
    public long freeForTicks() {
        // Before attach, or without a level, the same MAX_VALUE sentinel is returned.
        if (stance != Stance.FREE || freedAt == Long.MIN_VALUE || body == null || body.level() == null) {
            return Long.MAX_VALUE;
        }
        // The result is clamped to 0 if game time is behind freedAt.
        return Math.max(0L, body.level().getGameTime() - freedAt);
    }

    /** The spot this creature treats as home — null unless it is FREE and has somewhere to return to. */
    @Nullable public BlockPos home() { return stance == Stance.FREE ? home : null; }

    /**
     * A guarded STAY is never restored from a save: both the remembered STAY modifier and a live STAY/GUARD
     * fall back to REST.
     */
    private void unpoisonStay() {
        if (lastModifierPerStance.get(Stance.STAY) == Modifier.GUARD) {
            lastModifierPerStance.put(Stance.STAY, Modifier.REST);
        }
        if (stance == Stance.STAY && modifier == Modifier.GUARD) {
            // This remembers REST as well, so the STAY memory and the live order agree.
            applyCommand(Stance.STAY, Modifier.REST);
        }
    }

    /** Migrate pre-stance save: 0 → FREE, 1 → STAY, 2 → FOLLOW, each with its default modifier. */
    private void migrateLegacy(int legacy) {
        Stance s = switch (legacy) {
            case LEGACY_WANDER -> Stance.FREE;
            case LEGACY_SIT -> Stance.STAY;
            case LEGACY_FOLLOW -> Stance.FOLLOW;
            // Unknown legacy values become FREE.
            default -> Stance.FREE;
        };
        applyCommand(s, s.defaultModifier());
    }

    public Stance getStance() { return stance; }

    public Modifier getModifier() { return modifier; }

    /** The modifier last set for the given stance. */
    public Modifier getLastModifierFor(Stance s) {
        return lastModifierPerStance.getOrDefault(s, s.defaultModifier());
    }

    // derived

    /** True when STAY/REST. */
    public boolean isOrderedToSit() {
        return stance == Stance.STAY && modifier == Modifier.REST;
    }

    // commands

    /** Cycle to the next stance with its default modifier. Routed through the full attempt path so willfulness applies. */
    public void cycleStance(Player requestor) {
        Stance next = stance.next();
        // Cycling uses the default modifier, not the remembered one.
        attemptSet(next, next.defaultModifier(), null, requestor);
    }

    /**
     * Explicit stance+modifier command from a player. Routed through the full attempt path: willfulness can obey,
     * refuse, or lock out. {@code newModifier} is sanitised against {@code newStance}. {@code requestor} receives the
     * outcome; may be null.
     */
    public void setCommandFromPlayer(Stance newStance, Modifier newModifier, Player requestor) {
        if (!newStance.accepts(newModifier)) newModifier = newStance.defaultModifier();
        // Switching stance restores the last modifier chosen for that stance.
        if (stance != newStance) newModifier = getLastModifierFor(newStance);
        attemptSet(newStance, newModifier, null, requestor);
    }

    /**
     * A player order, subject to willfulness. {@code where} is kept only for a STAY. Returns whether the order was obeyed.
     */
    public boolean orderFromPlayer(Stance newStance, Modifier newModifier, @Nullable Vec3 where, @Nullable Player requestor) {
        if (!newStance.accepts(newModifier)) newModifier = newStance.defaultModifier();
        return attemptSet(newStance, newModifier, newStance == Stance.STAY ? where : null, requestor);
    }

    /** An order from a staff — skips the willfulness roll, but a panicking creature refuses it. */
    public boolean orderFromStaff(Stance newStance, Modifier newModifier, @Nullable Vec3 where, @Nullable Player requestor) {
        if (!newStance.accepts(newModifier)) newModifier = newStance.defaultModifier();
        FaunaMind mind = body.faunaMind();
        // The creature stands down before the panic check, so it drops its task even when it
        // refuses.
        interrupt();
        // A creature in a panic does not carry out the order.
        if (mind != null && mind.threatFear() >= 0.5f) {
            feedbackDisobey(requestor);
            return false;
        }
        applyCommand(newStance, newModifier);
        if (mind != null) mind.noteObeyed(Order.of(newStance), newStance == Stance.STAY ? where : null);
        feedbackObey(requestor);
        return true;
    }

    /** Acquiesce or refuse a player order, emitting the right cue on either path. */
    private boolean attemptSet(Stance newStance, Modifier newModifier, @Nullable Vec3 where, Player requestor) {
        // A deliberate order interrupts whatever the creature is doing, obeyed or not.
        interrupt();
        // During the lockout, repeating the same stance is refused without a new roll; a different
        // stance gets a fresh roll.
        if (lockoutStance == newStance && disobeyLockoutTicks > 0) {
            feedbackDisobey(requestor);
            return false;
        }
        if (!willfulnessObeys(newStance)) {
            // 40 ticks is about 2 s at 20 ticks per second. Each refusal restarts the lockout and
            // retargets it at the new stance.
            disobeyLockoutTicks = 40;     // ~2s lockout on repeating the refused order
            lockoutStance = newStance;
            feedbackDisobey(requestor);
            return false;
        }
        applyCommand(newStance, newModifier);
        if (body.faunaMind() != null) body.faunaMind().noteObeyed(Order.of(newStance), where);
        feedbackObey(requestor);
        return true;
    }

    /** A deliberate order makes the mind stand down from its current task. */
    private void interrupt() {
        FaunaMind mind = body.faunaMind();
        if (mind != null) mind.knowledge().standDown(body);
    }

    /** True when the willfulness layer has no objection (or this body has no mind at all). */
    private boolean willfulnessObeys(Stance stance) {
        FaunaMind mind = body.faunaMind();
        return mind == null || mind.obeys(Order.of(stance));
    }

    /** Bypass the willfulness check. */
    public void setCommandForced(Stance newStance, Modifier newModifier) {
        if (!newStance.accepts(newModifier)) newModifier = newStance.defaultModifier();
        applyCommand(newStance, newModifier);
    }

    /**
     * Forced command with a place. {@code where} is kept only for a STAY; otherwise the obedience record is cleared.
     */
    public void setCommandForced(Stance newStance, Modifier newModifier, Vec3 where) {
        setCommandForced(newStance, newModifier);
        if (body.faunaMind() != null) {
            // stance now holds newStance. For anything other than a STAY with a place, the
            // obedience record is set to null.
            body.faunaMind().knowledge().obedience().ordered(stance == Stance.STAY && where != null ? body.keepPlace(where) : null);
        }
    }

    private void applyCommand(Stance newStance, Modifier newModifier) { applyCommand(newStance, newModifier, true); }

    // remember=false leaves the per-stance modifier memory untouched.
    private void applyCommand(Stance newStance, Modifier newModifier, boolean remember) {
        boolean changed = stance != newStance || modifier != newModifier;
        // On becoming FREE, mark when it began and where home is (the roost, else this spot).
        if (newStance == Stance.FREE && stance != Stance.FREE && body != null && body.level() != null && !body.level().isClientSide()) {
            this.freedAt = body.level().getGameTime();
            BlockPos roost = body.getRoostPosition();
            this.home = roost != null ? roost : body.blockPosition();
        }
        this.stance = newStance;
        this.modifier = newModifier;
        if (remember) this.lastModifierPerStance.put(newStance, newModifier);
        syncCommand();
    }

    private void syncCommand() {
        EntityDataAccessor<Integer> stanceData = FaunaBase.getCommandData();
        // Entity data is only written when the value differs.
        if (body.getEntityData().get(stanceData) != stance.ordinal()) {
            body.getEntityData().set(stanceData, stance.ordinal());
        }
        // low 3 bits: current modifier; higher bits: which stances remember their secondary modifier
        int bits = modifier.ordinal() & 0x7;
        if (lastModifierPerStance.getOrDefault(Stance.STAY, Stance.STAY.defaultModifier()) == Stance.STAY.secondaryModifier()) {
            bits |= 0x8;
        }
        if (lastModifierPerStance.getOrDefault(Stance.FOLLOW, Stance.FOLLOW.defaultModifier()) == Stance.FOLLOW.secondaryModifier()) {
            bits |= 0x10;
        }
        if (lastModifierPerStance.getOrDefault(Stance.FREE, Stance.FREE.defaultModifier()) == Stance.FREE.secondaryModifier()) {
            bits |= 0x20;
        }
        EntityDataAccessor<Integer> modifierData = FaunaBase.getCommandModifierData();
        if (body.getEntityData().get(modifierData) != bits) {
            body.getEntityData().set(modifierData, bits);
        }
    }

    // feedback (obey / disobey)

    private void feedbackObey(Player requestor) {
        if (requestor == null) return;
        Notices.tell(requestor, Component.translatable(
            "liberanimalium.command.set",
            body.getDisplayName(),
            Component.translatable("liberanimalium.command.stance." + stance.name().toLowerCase()),
            Component.translatable("liberanimalium.command.modifier." + modifier.name().toLowerCase())
        ).withStyle(ChatFormatting.GREEN));
    }

    private void feedbackDisobey(Player requestor) {
        // Particles are sent only on the server; the requestor gets the chat notice either way.
        if (!body.level().isClientSide && body.level() instanceof ServerLevel srv) {
            // Angry particles at the creature's mood point.
            Vec3 at = body.moodPoint();
            srv.sendParticles(ParticleTypes.ANGRY_VILLAGER, at.x, at.y, at.z, 3, FaunaBase.moodSpread(), FaunaBase.moodSpread(), FaunaBase.moodSpread(), 0.02);
        }
        if (requestor != null) {
            Notices.tell(requestor, Component.translatable(
                "liberanimalium.command.disobey",
                body.getDisplayName()
            ).withStyle(ChatFormatting.RED));
        }
    }

    /**
     * Stand a resting STAY back up into GUARD without changing the remembered STAY modifier.
     */
    public void wakeFromRest() {
        // remember=false keeps the STAY memory at REST, so the next STAY order rests again.
        if (stance == Stance.STAY && modifier == Modifier.REST) applyCommand(Stance.STAY, Modifier.GUARD, false);
    }
}

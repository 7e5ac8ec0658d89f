package net.lannefen.liberanimalium.chassis.component;

import net.lannefen.liberanimalium.body.data.FaunaWeightClass;
import net.lannefen.liberanimalium.body.gameplay.SpeciesGameplayProfile;
import net.lannefen.liberanimalium.body.physics.PhysicsSheet;
import net.lannefen.liberanimalium.body.stats.FaunaStatResolver;
import net.lannefen.liberanimalium.body.stats.FaunaStatSheet;
import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.chassis.component.ranged.OmniAttackHandler;
import net.lannefen.liberanimalium.genetics.config.SpeciesGeneticsConfig;
import net.lannefen.liberanimalium.genetics.config.SpeciesGeneticsConfigRegistry;
import net.lannefen.liberanimalium.platform.Logs;
import net.minecraft.nbt.CompoundTag;

import org.slf4j.Logger;

/**
 * Computes the host's {@link FaunaStatSheet stat sheet} from its genotype,
 * species genetics config and {@link PhysicsSheet}, applies it to the entity
 * and the stamina system, and logs a summary once after spawn.
 */
public class StatsComponent implements IFaunaComponent {

    private static final Logger LOGGER = Logs.get();
    
    protected FaunaBase body;

    /**
     * Stays EMPTY until a recalculation gets past its early returns. Later early returns keep the
     * previous sheet.
     */
    private FaunaStatSheet statSheet = FaunaStatSheet.EMPTY;
    private boolean initialSpawnLogged = false; // Prevents repeated spawn-phase logging
    private boolean logPending = false;         // Set when spawn-phase logging is warranted;
                                                // fires later in serverTick()

    @Override public void onAttach(FaunaBase host) { this.body = host; }

    @Override
    public void serverTick() {
        if (body.level().isClientSide()) return;

        // Spawn-phase summary queued by recalculateStats, logged once the
        // host is at least 10 ticks old.
        if (logPending && body.tickCount >= 10) {
            // Runs after a recalculation queued in the host's first 20 ticks, once the host is at
            // least 10 ticks old. It logs the sheet current at that moment, not the one at queue
            // time.
            logStats("Spawn Summary");
            logPending = false;
            initialSpawnLogged = true;
        }
    }

    @Override public void save(CompoundTag tag) {}
    @Override public void load(CompoundTag tag) {}

    public FaunaStatSheet getStatSheet() {
        return statSheet;
    }

    /**
     * Recomputes the stat sheet from the animal's current genotype and applies it.
     */
    public void recalculateStats() {
        // Needs a genotype and the loaded physics sheets.
        if (!body.hasGenotype() || !PhysicsSheet.loaded()) return;

        String speciesId = body.speciesId();
        SpeciesGeneticsConfig geneticsConfig = SpeciesGeneticsConfigRegistry.getConfig(speciesId);
        SpeciesGameplayProfile gameplayProfile = body.gameplay();

        // Abort if no genetics config exists for the species ID
        if (geneticsConfig == null) return;

        // Weight class and body plan come from the gameplay profile when it sets
        // them, otherwise from the host's weight class and the ground plan.
        PhysicsSheet sheet = PhysicsSheet.of(body);
        // A profile without a weight class falls back to the host's weight class.
        FaunaWeightClass weightClass = gameplayProfile != null && gameplayProfile.weightClass() != null
            ? gameplayProfile.weightClass() : body.getWeightClass();
        // A profile without a plan uses GROUND rather than any plan from the sheet.
        PhysicsSheet.Plan plan = gameplayProfile != null && gameplayProfile.plan() != null
            ? sheet.plan(gameplayProfile.plan()) : PhysicsSheet.Plan.GROUND;
        GripComponent grip = body.grip();
        // Genes are resolved against the config and reduced by the synced debuff fraction. They
        // are then combined with the physics sheet and finally laden with the grip load (0 with no
        // grip) and the weight class's load drag.
        this.statSheet = FaunaStatSheet.compute(
            FaunaStatSheet.effective(
                FaunaStatResolver.resolveAll(body.getGenotype(), geneticsConfig),
                geneticsConfig, body.getSyncedDebuffFraction()),
            sheet.stats(), sheet.weight(weightClass), plan)
            .laden(grip == null ? 0.0 : grip.load(), sheet.weight(weightClass).loadDrag());

        // Applied before stamina is synced, so the entity is still updated when there is no
        // stamina system.
        applyStats();

        // Sync stamina system capacity/regen rates
        if (body.getStaminaSystem() != null) {
            body.getStaminaSystem().setMaxStamina(statSheet.stamina());
            body.getStaminaSystem().setRegenRate(statSheet.staminaRegen());
        }

        // Pass the gameplay profile's attack id to the attack handler.
        if (gameplayProfile != null && gameplayProfile.attackId() != null) {
            // Without an attack id in the profile, the handler keeps whatever id it already had.
            OmniAttackHandler breathHandler = body.componentRegistry.get(OmniAttackHandler.class);
            if (breathHandler != null) breathHandler.setAttackId(gameplayProfile.attackId());
        }

        // Spawn-phase dispatch: queue deferred logging, done in serverTick
        if (!body.level().isClientSide() && body.tickCount < 20 && !initialSpawnLogged) {
            // Queued only in the first 20 ticks and only until the first summary is logged.
            // serverTick waits for tick 10 before logging.
            logPending = true;
        }
    }
    
    /**
     * Applies the stat sheet to the entity.
     */
    public void applyStats() {
        // Before any successful recalculation this applies EMPTY.
        statSheet.applyToEntity(body);
    }

    /**
     * Describes the host's body and stat sheet.
     * @return array of strings representing stat lines
     */
    public String[] describe() {
        SpeciesGameplayProfile profile = body.gameplay();
        String bodyLine = profile == null ? "no gameplay profile"
            : (profile.weightClass() == null ? "host weight" : profile.weightClass().getDisplayName())
              + " " + (profile.plan() == null ? "ground" : profile.plan().name().toLowerCase());

        String[] lines = statSheet.describe();
        // One extra slot holds the header line ahead of the sheet's lines.
        String[] result = new String[lines.length + 1];
        result[0] = "§6[Inspector]§r " + body.getDisplayName().getString() + " - " + bodyLine;
        System.arraycopy(lines, 0, result, 1, lines.length);
        return result;
    }

    /**
     * Logs stats at debug level on the server.
     */
    public void logStats(String reason) {
        // Also callable directly, so it repeats the client check from serverTick.
        if (body.level().isClientSide()) return;
        LOGGER.debug("[StatsComponent] [{}] {} ({})", reason, body.getDisplayName().getString(), body.getUUID());
        if (body.hasGenotype()) LOGGER.debug("[StatsComponent] Genetic: {}", body.getGenotype().toCompactString());
        for (String line : describe()) LOGGER.debug("{}", line);
    }
}

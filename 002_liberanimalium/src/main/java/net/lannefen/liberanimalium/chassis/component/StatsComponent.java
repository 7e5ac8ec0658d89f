package net.lannefen.liberanimalium.chassis.component;

import com.mojang.logging.LogUtils;

import net.lannefen.liberanimalium.body.data.FaunaWeightClass;
import net.lannefen.liberanimalium.body.gameplay.SpeciesGameplayProfile;
import net.lannefen.liberanimalium.body.physics.PhysicsSheet;
import net.lannefen.liberanimalium.body.stats.FaunaStatResolver;
import net.lannefen.liberanimalium.body.stats.FaunaStatSheet;
import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.chassis.component.ranged.OmniAttackHandler;
import net.lannefen.liberanimalium.genetics.config.SpeciesGeneticsConfig;
import net.lannefen.liberanimalium.genetics.config.SpeciesGeneticsConfigRegistry;
import net.minecraft.nbt.CompoundTag;

import org.slf4j.Logger;

/**
 * Computes, owns, applies, and exposes the calculated stats for a Fauna entity.
 * <p>
 * The stat sheet is built from the resolved genetic stats and the
 * {@link PhysicsSheet} by {@link FaunaStatSheet#compute}, then pushed onto the
 * entity, its stamina system and its attack handler.
 */
public class StatsComponent implements IFaunaComponent {

    private static final Logger LOGGER = LogUtils.getLogger();

    protected FaunaBase body;

    // The output: one value object of every derived float stat,
    // recomputed in recalculateStats() and applied onto the entity.
    private FaunaStatSheet statSheet = FaunaStatSheet.EMPTY;

    /**
     * Debug: set once the deferred spawn summary has been logged.
     */
    private boolean initialSpawnLogged = false;

    /**
     * Set when stats are recalculated during the first 20 ticks of a fresh spawn.
     * Triggers a deferred {@link #logStats} call in {@link #serverTick()} once the
     * entity is at least 10 ticks old.
     */
    private boolean logPending = false;


    @Override
    public void onAttach(FaunaBase body) {
        this.body = body;
    }

    @Override
    public void serverTick() {
        if (body.level().isClientSide()) return;
        // The summary waits until the entity is 10 ticks old.
        if (logPending && body.tickCount >= 10) {
            logStats("Spawn Summary");
            logPending = false;
            initialSpawnLogged = true;
        }
    }

    // --- Getters ---

    public FaunaStatSheet getStatSheet() {
        return statSheet;
    }

    /**
     * Recalculates all stats from genotype, species gameplay config, and current debuff.
     */
    public void recalculateStats() {
        // Until a genotype and the physics sheet are present, the previous sheet is kept.
        if (!body.hasGenotype() || !PhysicsSheet.loaded()) return;

        String speciesId = body.speciesId();
        SpeciesGeneticsConfig geneticConfig = SpeciesGeneticsConfigRegistry.getConfig(speciesId);
        SpeciesGameplayProfile gameplay = body.gameplay();

        // Without a genetics config for the species there is nothing to compute.
        if (geneticConfig == null) {
            // Returning here also keeps the previous sheet and applies nothing.
            return;
        }

        PhysicsSheet sheet = PhysicsSheet.of(body);
        // The profile's weight class wins, and the host's own weight class is used only when the
        // profile names none.
        FaunaWeightClass weight = gameplay != null && gameplay.weightClass() != null
                ? gameplay.weightClass() : body.getWeightClass();
        // The body plan falls back to ground when the profile names none.
        PhysicsSheet.Plan plan = gameplay != null && gameplay.plan() != null
                ? sheet.plan(gameplay.plan()) : PhysicsSheet.Plan.GROUND;

        // Genetic stats, adjusted for the current debuff, then derived against the
        // physics sheet and the carried load.
        var resolved = FaunaStatResolver.resolveAll(body.getGenotype(), geneticConfig);
        // The debuff is folded into the genetic stats before they are derived.
        var stats = FaunaStatSheet.effective(resolved, geneticConfig, body.getSyncedDebuffFraction());
        var grip = body.grip();
        // A body without a grip computes with a load of zero.
        statSheet = FaunaStatSheet.compute(stats, sheet.stats(), sheet.weight(weight), plan)
                .laden(grip == null ? 0.0 : grip.load(), sheet.weight(weight).loadDrag());

        // The entity receives the new values before the stamina system and the attack handler do.
        applyStats();

        // Mirror derived stamina stats into the stamina system
        if (body.getStaminaSystem() != null) {
            body.getStaminaSystem().setMaxStamina(statSheet.stamina());
            body.getStaminaSystem().setRegenRate(statSheet.staminaRegen());
        }

        // Push the species' attack id to the OmniAttackHandler.
        if (gameplay != null && gameplay.attackId() != null) {
            OmniAttackHandler handler = body.componentRegistry.get(OmniAttackHandler.class);
            if (handler != null) {
                handler.setAttackId(gameplay.attackId());
            }
        }

        // Arm the deferred spawn summary. Guarded so it only fires for fresh spawns
        // (recalculated before the first 20 ticks) and only when it hasn't fired yet.
        if (!body.level().isClientSide() && body.tickCount < 20 && !initialSpawnLogged) {
            logPending = true;
        }
    }

    /**
     * Applies the vanilla-backed stats of the current sheet to the entity.
     */
    public void applyStats() {
        statSheet.applyToEntity(body);
    }

    // --- Debug ---

    /**
     * Returns the lines {@link #logStats} writes: a header line naming the
     * entity and its body, then the stat sheet's lines.
     */
    public String[] describe() {
        SpeciesGameplayProfile gameplay = body.gameplay();
        // A profile naming neither weight class nor plan reads "host weight ground".
        String bodyLine = gameplay == null ? "no gameplay profile"
                : (gameplay.weightClass() == null ? "host weight" : gameplay.weightClass().getDisplayName())
                        + " " + (gameplay.plan() == null ? "ground" : gameplay.plan().name().toLowerCase());
        String[] block = statSheet.describe();
        // One extra slot holds the header ahead of the sheet's lines.
        String[] lines = new String[block.length + 1];
        lines[0] = "§6[Inspector]§r " + body.getDisplayName().getString() + " - " + bodyLine;
        System.arraycopy(block, 0, lines, 1, block.length);
        return lines;
    }

    /**
     * Logs a full stat summary at debug level. Does nothing on the client.
     */
    public void logStats(String label) {
        if (body.level().isClientSide()) return;
        LOGGER.debug("[StatsComponent] [{}] {} ({})", label, body.getDisplayName().getString(), body.getUUID());
        if (body.hasGenotype()) {
            LOGGER.debug("[StatsComponent] Genetic: {}", body.getGenotype().toCompactString());
        }
        for (String line : describe()) {
            LOGGER.debug("{}", line);
        }
    }


    // --- Serialization ---

    @Override
    public void save(CompoundTag tag) {
        // Nothing to persist; the stat sheet is recomputed by recalculateStats().
    }

    @Override
    public void load(CompoundTag tag) {
        // Nothing to load.
    }
}

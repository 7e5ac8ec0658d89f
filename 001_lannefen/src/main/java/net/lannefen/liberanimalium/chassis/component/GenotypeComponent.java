package net.lannefen.liberanimalium.chassis.component;

import java.util.Arrays;

import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.genetics.GeneticsNBT;
import net.lannefen.liberanimalium.genetics.GeneticsSpawner;
import net.lannefen.liberanimalium.genetics.Genotype;
import net.lannefen.liberanimalium.genetics.PaletteDraws;
import net.lannefen.liberanimalium.genetics.config.SpeciesGeneticsConfig;
import net.lannefen.liberanimalium.genetics.config.SpeciesGeneticsConfigRegistry;
import net.lannefen.liberanimalium.platform.Logs;
import net.minecraft.nbt.CompoundTag;

/**
 * The body's genotype: storage, NBT round trip (with species and the
 * per-creature palette draws), and the DATA sync to the client.
 */
public class GenotypeComponent implements IFaunaComponent {
    protected FaunaBase body;
    private Genotype genotype = null;
    /**
     * The per-creature palette draws. They are saved and synced together
     * with the genotype. May be null.
     */
    private PaletteDraws paletteDraws = null;
    /** A saved Genetics tag that could not be read, written back unchanged while no genotype is set. */
    private CompoundTag unreadGenetics = null;

    @Override
    public void onAttach(FaunaBase host) {
        this.body = host;
    }

    @Override
    public void serverTick() {}

    @Override
    public void save(CompoundTag tag) {
        // Without a genotype only a Genetics tag that could not be read is written, and a later
        // load leaves the genotype null.
        if (this.genotype != null) {
            String speciesId = this.body.speciesId();
            CompoundTag geneticsTag = GeneticsNBT.save(this.genotype, speciesId, this.paletteDraws);
            tag.put("Genetics", geneticsTag);
        } else if (this.unreadGenetics != null) {
            tag.put("Genetics", this.unreadGenetics);
        }
    }

    @Override
    public void load(CompoundTag tag) {
        if (!tag.contains("Genetics")) return;
        try {
            CompoundTag geneticsTag = tag.getCompound("Genetics");
            String speciesId = GeneticsNBT.getSpeciesId(geneticsTag);
            SpeciesGeneticsConfig config = SpeciesGeneticsConfigRegistry.getConfig(speciesId);
            PaletteDraws loadedDraws = geneticsTag.contains("PaletteDraws") ? PaletteDraws.fromNBT(geneticsTag.getCompound("PaletteDraws")) : null;
            int[] saved = GeneticsNBT.layout(geneticsTag);
            int[] current = config.getExpressionCounts();
            byte[] bytes = GeneticsNBT.bytes(geneticsTag);
            GeneticsSpawner spawner =
                    new GeneticsSpawner(
                            this.body.getRandom());
            // draws saved without channels record the current config's
            if (loadedDraws != null && !loadedDraws.hasChannels()) {
                loadedDraws.recordChannels(config);
            }
            // A layout that differs from the current expression counts is carried over rather than
            // read directly.
            if (saved != null && !Arrays.equals(saved, current)) {
                // saved under another layout: relay it into the current one
                PaletteDraws draws = loadedDraws != null ? loadedDraws : new PaletteDraws();
                // Draws made here for the relay get the current config's channels before use.
                if (loadedDraws == null) draws.recordChannels(config);
                Genotype relaid = spawner.relay(config, speciesId, saved,
                        GeneticsNBT.unpackAll(bytes), draws);
                Logs.get(GenotypeComponent.class)
                        .debug("[GENETICS] {} genotype carried into the current layout ({} -> {} pairs)",
                                speciesId, bytes.length / 2, relaid.getPairCount());
                this.setGenotypeAndDraws(relaid, draws);
            } else if (saved == null && bytes.length != config.getTotalAlleleCount()) {
                GeneticsSpawner.SpawnResult fresh =
                        spawner.generateWildGenotype(config, speciesId);
                Logs.get(GenotypeComponent.class)
                        .warn("[GENETICS] {} genotype saved without a layout and {} bytes long where the config needs {}: regenerated",
                                speciesId, bytes.length, config.getTotalAlleleCount());
                this.setGenotypeAndDraws(fresh.genotype, fresh.paletteDraws);
            } else {
                // Reached when the saved layout matches, or when no layout was saved but the byte
                // count fits the config.
                this.setGenotypeAndDraws(GeneticsNBT.load(geneticsTag, config), loadedDraws);
            }
        } catch (Exception e) {
            this.unreadGenetics = tag.getCompound("Genetics");
            Logs.get(GenotypeComponent.class).error("[GENETICS ERROR] Failed to load genotype: {}", e.getMessage());
        }
    }

    public Genotype getGenotype() {
        return this.genotype;
    }

    public boolean hasGenotype() {
        return this.genotype != null;
    }

    public PaletteDraws getPaletteDraws() {
        return this.paletteDraws;
    }

    /**
     * Sets the genotype and its palette draws together, on the server
     * writes both into the synced DATA entry, then recalculates stats.
     */
    public void setGenotypeAndDraws(Genotype genotype, PaletteDraws paletteDraws) {
        this.genotype = genotype;
        this.paletteDraws = paletteDraws;
        // Only the server writes the DATA entry. A null genotype leaves the previous entry in
        // place.
        if (genotype != null && !this.body.level().isClientSide()) {
            String speciesId = this.body.speciesId();
            this.body.getEntityData().set(FaunaBase.getGenotypeData(), GeneticsNBT.save(genotype, speciesId, paletteDraws));
        }
        // Stats are recalculated on both sides, even for a null genotype.
        this.body.recalculateStats();
    }

    public void handleGenotypeSync(CompoundTag tag) {
        // An empty sync keeps the current genotype and draws.
        if (tag == null || tag.isEmpty()) return;
        String speciesId = GeneticsNBT.getSpeciesId(tag);
        SpeciesGeneticsConfig config = SpeciesGeneticsConfigRegistry.getConfig(speciesId);
        this.genotype = GeneticsNBT.load(tag, config);
        // the draws ride the same payload, when present
        if (tag.contains("PaletteDraws")) {
            this.paletteDraws = PaletteDraws.fromNBT(tag.getCompound("PaletteDraws"));
        } else {
            // A payload without draws clears them rather than keeping the old ones.
            this.paletteDraws = null;
        }
        this.body.recalculateStats();
    }
}

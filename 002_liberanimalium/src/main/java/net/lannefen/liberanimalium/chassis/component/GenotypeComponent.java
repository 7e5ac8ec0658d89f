package net.lannefen.liberanimalium.chassis.component;

import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.genetics.GeneticsNBT;
import net.lannefen.liberanimalium.genetics.Genotype;
import net.lannefen.liberanimalium.genetics.PaletteDraws;
import net.lannefen.liberanimalium.genetics.config.SpeciesGeneticsConfig;
import net.lannefen.liberanimalium.genetics.config.SpeciesGeneticsConfigRegistry;
import net.minecraft.nbt.CompoundTag;

/**
 * Component managing the genetic traits and DNA of an organism.
 * Handles both server-side logic (loading and saving) and client-side logic (syncing).
 */
public class GenotypeComponent implements IFaunaComponent {

    protected FaunaBase body;
    private Genotype genotype = null;
    private PaletteDraws paletteDraws = null;
    /** A saved Genetics tag that could not be read, written back unchanged while no genotype is set. */
    private CompoundTag unreadGenetics = null;

    @Override
    public void onAttach(FaunaBase body) {
        this.body = body;
    }

    @Override
    public void serverTick() {

    }

    @Override
    public void save(CompoundTag nbt) {
        // Without a genotype only a Genetics tag that could not be read is written.
        if (this.genotype != null) {
            String speciesId = body.speciesId();
            CompoundTag tag = GeneticsNBT.save(this.genotype, speciesId, this.paletteDraws);
            nbt.put("Genetics", tag);
        } else if (this.unreadGenetics != null) {
            nbt.put("Genetics", this.unreadGenetics);
        }
    }

    @Override
    public void load(CompoundTag nbt) {
        if (nbt.contains("Genetics")) {
            try {
                CompoundTag tag = nbt.getCompound("Genetics");

                // Use SpeciesGeneticsConfig for consistent species resolution
                String speciesId = GeneticsNBT.getSpeciesId(tag);
                SpeciesGeneticsConfig config = SpeciesGeneticsConfigRegistry.getConfig(speciesId);

                PaletteDraws loadedDraws = tag.contains("PaletteDraws") ? PaletteDraws.fromNBT(tag.getCompound("PaletteDraws")) : null;
                int[] saved = GeneticsNBT.layout(tag);
                int[] current = config.getExpressionCounts();
                byte[] bytes = GeneticsNBT.bytes(tag);
                var spawner = new net.lannefen.liberanimalium.genetics.GeneticsSpawner(body.getRandom());
                // A saved layout that differs from the config's expression counts is carried over
                // by relay(), not read directly.
                if (saved != null && !java.util.Arrays.equals(saved, current)) {
                    // The saved layout differs from the current one: carry the expressions into the current layout
                    // and keep the draws.
                    var draws = loadedDraws != null ? loadedDraws : new PaletteDraws();
                    var relaid = spawner.relay(config, speciesId, saved, GeneticsNBT.unpackAll(bytes), draws);
                    org.slf4j.LoggerFactory.getLogger(GenotypeComponent.class)
                        .debug("[GENETICS] {} genotype carried into the current layout ({} -> {} pairs)",
                            speciesId, bytes.length / 2, relaid.getPairCount());
                    setGenotypeAndDraws(relaid, draws);
                } else if (saved == null && bytes.length != config.getTotalAlleleCount()) {
                    // No layout was saved and the byte count does not match the current config: regenerate to the
                    // current config instead of guessing the layout the bytes were written in.
                    var fresh = spawner.generateWildGenotype(config, speciesId);
                    org.slf4j.LoggerFactory.getLogger(GenotypeComponent.class)
                        .warn("[GENETICS] {} genotype saved without a layout and {} bytes long where the config needs {}: regenerated",
                            speciesId, bytes.length, config.getTotalAlleleCount());
                    setGenotypeAndDraws(fresh.genotype, fresh.paletteDraws);
                } else {
                    setGenotypeAndDraws(GeneticsNBT.load(tag, config), loadedDraws);
                }
            } catch (Exception e) {
                this.unreadGenetics = nbt.getCompound("Genetics");
                org.slf4j.LoggerFactory.getLogger(GenotypeComponent.class).error("[GENETICS ERROR] Failed to load genotype: {}", e.getMessage());
            }
        }
    }

    public Genotype getGenotype() {
        return genotype;
    }

    public boolean hasGenotype() {
        return genotype != null;
    }

    public PaletteDraws getPaletteDraws() {
        return paletteDraws;
    }

    public void setGenotypeAndDraws(Genotype genotype, PaletteDraws paletteDraws) {
        this.genotype = genotype;
        this.paletteDraws = paletteDraws;

        // Only the server writes the synced entity data; clients receive it through
        // handleGenotypeSync.
        if (genotype != null && !body.level().isClientSide()) {
            String speciesId = body.speciesId();
            body.getEntityData().set(FaunaBase.getGenotypeData(), GeneticsNBT.save(genotype, speciesId, paletteDraws));
        }
        // Runs even when the genotype is null.
        body.recalculateStats();
    }

    public void handleGenotypeSync(CompoundTag tag) {
        // A null or empty tag leaves the current genotype and draws unchanged.
        if (tag == null || tag.isEmpty()) return;

        // Use SpeciesGeneticsConfig for consistent species resolution
        String speciesId = GeneticsNBT.getSpeciesId(tag);
        SpeciesGeneticsConfig config = SpeciesGeneticsConfigRegistry.getConfig(speciesId);

        // Unlike setGenotypeAndDraws, this never writes the synced entity data.
        this.genotype = GeneticsNBT.load(tag, config);
            
        if (tag.contains("PaletteDraws")) {
            this.paletteDraws = PaletteDraws.fromNBT(tag.getCompound("PaletteDraws"));
        } else {
            this.paletteDraws = null;
        }

        body.recalculateStats();
    }
}

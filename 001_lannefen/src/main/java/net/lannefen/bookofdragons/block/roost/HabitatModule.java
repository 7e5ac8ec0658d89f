package net.lannefen.bookofdragons.block.roost;

import net.lannefen.liberanimalium.roost.RoostModule;
import net.minecraft.nbt.CompoundTag;

/**
 * The habitat module: a single descriptor word for the roost site.
 */
public class HabitatModule implements RoostModule {

    public static final String DEFAULT = "cliff";

    private String archetype = DEFAULT;

    @Override
    public String id() {
        return "habitat";
    }

    /** The descriptor word. */
    public String archetype() {
        return archetype;
    }

    /**
     * Null or empty input falls back to "cliff", so archetype is never null or empty. Loading a
     * tag without the key therefore yields "cliff".
     */
    public void setArchetype(String archetype) {
        this.archetype = (archetype == null || archetype.isEmpty()) ? DEFAULT : archetype;
    }

    /** Whether this habitat matches the given word. */
    public boolean describes(String habitat) {
        return archetype.equals(habitat);
    }

    @Override
    public void save(CompoundTag tag) {
        tag.putString("Archetype", archetype);
    }

    @Override
    public void load(CompoundTag tag) {
        setArchetype(tag.getString("Archetype"));
    }
}

package net.lannefen.liberanimalium.body.data;

/**
 * How heavy a species is, lightest first. {@code SpeciesGameplayProfile} reads the
 * {@code body.weight} name through valueOf, and a physics sheet holds one
 * {@code weight_classes} entry per constant, keyed by its name.
 */
public enum FaunaWeightClass {
    /**
     * Declaration order is the weight order: FootDust indexes its per-class tables and the grip
     * escape row grows by ordinal, so a new class goes where its weight puts it.
     */
    FEATHER("Featherweight"),
    LIGHT("Light"),
    MEDIUM("Medium"),
    HEAVY("Heavy"),
    COLOSSAL("Colossal");

    private final String displayName;

    FaunaWeightClass(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }
}

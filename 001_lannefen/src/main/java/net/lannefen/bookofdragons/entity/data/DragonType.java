package net.lannefen.bookofdragons.entity.data;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.lannefen.bookofdragons.entity.ModEntities;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;

/**
 * The dragon species, each tied to its entity type.
 */
public enum DragonType {
    /**
     * Each lambda defers ModEntities lookups until a method asks for them. Declaration order is
     * the order of values(), which present() and the folder prefix matching follow.
     */
    NIGHTFURY(() -> ModEntities.NIGHTFURY.get()),
    DEADLY_NADDER(() -> ModEntities.DEADLYNADDER.get()),
    MONSTROUS_NIGHTMARE(() -> ModEntities.MONSTROUSNIGHTMARE.get()),
    GRONCKLE(() -> ModEntities.GRONCKLE.get()),
    HIDEOUS_ZIPPLEBACK(() -> ModEntities.HIDEOUS_ZIPPLEBACK.get()),
    SKRILL(() -> ModEntities.SKRILL.get()),
    WHISPERING_DEATH(() -> ModEntities.WHISPERING_DEATH.get()),
    TERRIBLE_TERROR(() -> ModEntities.TERRIBLE_TERROR.get()),
    HOBGOBBLER(() -> ModEntities.HOBGOBBLER.get(), true),
    SPEED_STINGER(() -> ModEntities.SPEED_STINGER.get());

    /** Whether the species is kept secret. */
    private final boolean secret;

    /** A supplier, so the entity type is only looked up when asked for. */
    @FunctionalInterface
    public interface EntityTypeSupplier { EntityType<? extends Mob> get(); }
    private final EntityTypeSupplier entityTypeSupplier;

    DragonType(EntityTypeSupplier entityTypeSupplier) {
        this(entityTypeSupplier, false);
    }

    DragonType(EntityTypeSupplier entityTypeSupplier, boolean secret) {
        this.entityTypeSupplier = entityTypeSupplier;
        this.secret = secret;
    }

    public boolean secret() {
        return secret;
    }

    public EntityType<? extends Mob> getEntityType() {
        return entityTypeSupplier.get();
    }

    /** False for a species whose entity type is not present in the running game. */
    public boolean inGame() {
        // This calls the supplier on every check. It is not cached.
        return entityTypeSupplier.get() != null;
    }

    /** Only the species the running game carries. */
    public static List<DragonType> present() {
        List<DragonType> out = new ArrayList<>();
        for (DragonType type : DragonType.values()) {
            if (type.inGame()) {
                out.add(type);
            }
        }
        return out;
    }

    /** The lower-case enum name. */
    public String getSerializedName() {
        return serializedName;
    }

    /**
     * A field initializer runs after the enum constant's name is set, so name() is ready. Example:
     * HIDEOUS_ZIPPLEBACK becomes "hideous_zippleback".
     */
    private final String serializedName = this.name().toLowerCase(Locale.ROOT);

    /** An unrecognised name falls back to the first species, never to null. */
    public static DragonType fromString(String name) {
        for (DragonType type : DragonType.values()) {
            // Case is ignored, so "NIGHTFURY" matches. A null name matches nothing and falls
            // through to NIGHTFURY.
            if (type.getSerializedName().equalsIgnoreCase(name)) {
                return type;
            }
        }
        return NIGHTFURY;
    }
}

/*
 * Holds one tamed dragon's saved snapshot: identity, owner, name, species, last position and
 * dimension, health, affection, gear flags, a genetics tag and a taming time. save() flattens it
 * into an NBT compound, and load() rebuilds an entry from that compound by calling the constructor
 * and then restoring the fields the constructor does not take. The genetics tag and taming time
 * are only filled in through their setters or by load().
 */
package net.lannefen.bookofdragons.datagen.data;

import java.util.UUID;

import net.lannefen.bookofdragons.entity.data.DragonType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

public class DragonRegistryEntry {
    private UUID dragonUUID;
    private UUID ownerUUID;
    private String customName;
    private DragonType type;
    private BlockPos lastKnownPos;
    private ResourceKey<Level> dimension;
    private long lastUpdateTime;
    private float health;
    private float maxHealth;
    private int affection;
    private boolean hasSaddle;
    private boolean hasChest;
    private CompoundTag genetics = new CompoundTag();
    private long tamedAt;

    /**
     * The constructor stamps lastUpdateTime with the current wall-clock time, leaves genetics as
     * an empty tag and leaves tamedAt at 0.
     */
    public DragonRegistryEntry(UUID dragonUUID, UUID ownerUUID, String customName,
                               DragonType type, BlockPos lastKnownPos, ResourceKey<Level> dimension,
                               float health, float maxHealth, int affection,
                               boolean hasSaddle, boolean hasChest) {
        this.dragonUUID = dragonUUID;
        this.ownerUUID = ownerUUID;
        this.customName = customName;
        this.type = type;
        this.lastKnownPos = lastKnownPos;
        this.dimension = dimension;
        this.lastUpdateTime = System.currentTimeMillis();
        this.health = health;
        this.maxHealth = maxHealth;
        this.affection = affection;
        this.hasSaddle = hasSaddle;
        this.hasChest = hasChest;
    }

    /**
     * The position is split into three int keys, and the dimension is stored as its resource
     * location string, so load() can rebuild both from primitive tags.
     */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putUUID("DragonUUID", dragonUUID);
        tag.putUUID("OwnerUUID", ownerUUID);
        tag.putString("CustomName", customName);
        tag.putString("Type", type.name());
        tag.putInt("PosX", lastKnownPos.getX());
        tag.putInt("PosY", lastKnownPos.getY());
        tag.putInt("PosZ", lastKnownPos.getZ());
        tag.putString("Dimension", dimension.location().toString());
        tag.putLong("LastUpdate", lastUpdateTime);
        tag.putFloat("Health", health);
        tag.putFloat("MaxHealth", maxHealth);
        tag.putInt("Affection", affection);
        tag.putBoolean("HasSaddle", hasSaddle);
        tag.putBoolean("HasChest", hasChest);
        tag.put("Genetics", genetics);
        tag.putLong("TamedAt", tamedAt);
        return tag;
    }

    /**
     * Missing numeric or boolean keys read back as 0 or false under the usual NBT getters, while
     * an unknown "Type" name makes DragonType.valueOf throw IllegalArgumentException.
     */
    public static DragonRegistryEntry load(CompoundTag tag) {
        UUID dragonUUID = tag.getUUID("DragonUUID");
        UUID ownerUUID = tag.getUUID("OwnerUUID");
        String customName = tag.getString("CustomName");
        DragonType type = DragonType.valueOf(tag.getString("Type"));
        BlockPos pos = new BlockPos(
            tag.getInt("PosX"),
            tag.getInt("PosY"),
            tag.getInt("PosZ")
        );
        String dimensionStr = tag.getString("Dimension");
        // The dimension key is rebuilt under Registries.DIMENSION from the saved string, for
        // example "minecraft:the_nether".
        ResourceKey<Level> dimension = ResourceKey.create(
            Registries.DIMENSION,
            ResourceLocation.parse(dimensionStr)
        );
        float health = tag.getFloat("Health");
        float maxHealth = tag.getFloat("MaxHealth");
        int affection = tag.getInt("Affection");
        boolean hasSaddle = tag.getBoolean("HasSaddle");
        boolean hasChest = tag.getBoolean("HasChest");

        DragonRegistryEntry entry = new DragonRegistryEntry(
            dragonUUID, ownerUUID, customName, type, pos, dimension,
            health, maxHealth, affection, hasSaddle, hasChest
        );
        // This must run after the constructor, which sets lastUpdateTime to the current time;
        // without it every loaded entry would look freshly updated.
        entry.lastUpdateTime = tag.getLong("LastUpdate");
        // The stored tag is assigned directly here, bypassing setGenetics and its null handling.
        entry.genetics = tag.getCompound("Genetics");
        entry.tamedAt = tag.getLong("TamedAt");
        return entry;
    }

    // Getters
    public UUID getDragonUUID() { return dragonUUID; }
    public UUID getOwnerUUID() { return ownerUUID; }
    public String getCustomName() { return customName; }
    public DragonType getType() { return type; }
    public BlockPos getLastKnownPos() { return lastKnownPos; }
    public ResourceKey<Level> getDimension() { return dimension; }
    public float getHealth() { return health; }
    public float getMaxHealth() { return maxHealth; }
    public int getAffection() { return affection; }
    public boolean hasSaddle() { return hasSaddle; }
    public boolean hasChest() { return hasChest; }
    /**
     * This returns the entry's own tag, so changes made by a caller alter what save() writes.
     */
    public CompoundTag getGenetics() { return genetics; }

    public void setGenetics(CompoundTag genetics) {
        // A null argument becomes an empty tag and any other tag is copied, so later edits to the
        // caller's tag do not reach this entry.
        this.genetics = genetics == null ? new CompoundTag() : genetics.copy();
    }

    public long getTamedAt() { return tamedAt; }
    public void setTamedAt(long tamedAt) { this.tamedAt = tamedAt; }
}

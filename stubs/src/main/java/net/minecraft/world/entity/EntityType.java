// Stand-in for Minecraft's net.minecraft.world.entity.EntityType: only what this project calls.
package net.minecraft.world.entity;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import javax.annotation.Nullable;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.entity.projectile.ThrownTrident;
import net.minecraft.world.level.Level;

public class EntityType<T extends Entity> {
    private static final Map<String, EntityType<?>> BY_ID = new HashMap<>();
    /** Tag membership by tag location; empty unless something fills it (tags come from data packs). */

    public static final EntityType<LightningBolt> LIGHTNING_BOLT =
            Builder.of(LightningBolt::new, MobCategory.MISC).noSave().sized(0.0F, 0.0F).build("minecraft:lightning_bolt");
    /**
     * These types keep the builder's default tracking range and update interval, where Minecraft's
     * registrations set their own values for each type.
     */
    public static final EntityType<Arrow> ARROW =
            Builder.<Arrow>of(Arrow::new, MobCategory.MISC).sized(0.5F, 0.5F).build("minecraft:arrow");
    public static final EntityType<ThrownTrident> TRIDENT =
            Builder.<ThrownTrident>of(ThrownTrident::new, MobCategory.MISC).sized(0.5F, 0.5F).build("minecraft:trident");
    public static final EntityType<ItemEntity> ITEM =
            Builder.<ItemEntity>of(ItemEntity::new, MobCategory.MISC).sized(0.25F, 0.25F).build("minecraft:item");
    public static final EntityType<Player> PLAYER =
            Builder.<Player>createNothing(MobCategory.MISC).noSave().sized(0.6F, 1.8F).eyeHeight(1.62F).build("minecraft:player");
    public static final EntityType<net.minecraft.world.entity.npc.Villager> VILLAGER =
            Builder.<net.minecraft.world.entity.npc.Villager>of(net.minecraft.world.entity.npc.Villager::new, MobCategory.MISC).sized(0.6F, 1.95F).build("minecraft:villager");

    static {
        // The vanilla types are in the entity type registry, as the game's own registration puts them.
        for (EntityType<?> t : java.util.List.of(LIGHTNING_BOLT, ARROW, TRIDENT, ITEM, PLAYER, VILLAGER)) {
            net.minecraft.core.Registry.register(BuiltInRegistries.ENTITY_TYPE, ResourceLocation.parse(t.id), t);
        }
    }

    private final EntityFactory<T> factory;
    private final MobCategory category;
    private final EntityDimensions dimensions;
    private final boolean fireImmune;
    private final boolean serialize;
    private final int clientTrackingRange;
    private final int updateInterval;
    private final String id;
    @Nullable private String descriptionId;
    @Nullable private Component description;

    public EntityType(EntityFactory<T> factory, MobCategory category, boolean serialize, boolean fireImmune,
                      EntityDimensions dimensions, int clientTrackingRange, int updateInterval, String id) {
        this.factory = factory;
        this.category = category;
        this.serialize = serialize;
        this.fireImmune = fireImmune;
        this.dimensions = dimensions;
        this.clientTrackingRange = clientTrackingRange;
        this.updateInterval = updateInterval;
        this.id = id;
        // Each type built with a non-empty id also goes into a static id map that byString checks
        // first; Minecraft's constructor registers nothing.
        if (id != null && !id.isEmpty()) BY_ID.put(normalise(id), this);
    }

    private static String normalise(String id) {
        return id.indexOf(':') >= 0 ? id : "minecraft:" + id;
    }

    @Nullable
    public T create(Level level) {
        return factory.create(this, level);
    }

    /** Creates one at the position (facing a random way), runs Mob#finalizeSpawn and adds it to the level; null if it could not be made. */
    @Nullable
    public T spawn(net.minecraft.server.level.ServerLevel level, net.minecraft.core.BlockPos pos, MobSpawnType reason) {
        return spawn(level, pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, reason);
    }

    /** Stand-in helper for spawn(ServerLevel, BlockPos, MobSpawnType) at an exact position. */
    @Nullable
    public T spawn(net.minecraft.server.level.ServerLevel level, double x, double y, double z, MobSpawnType reason) {
        T entity = create(level);
        if (entity == null) return null;
        entity.moveTo(x, y, z, net.minecraft.util.Mth.wrapDegrees(level.random.nextFloat() * 360.0F), 0.0F);
        if (entity instanceof Mob mob) {
            mob.yHeadRot = mob.getYRot();
            mob.yBodyRot = mob.getYRot();
            mob.finalizeSpawn(level, level.getCurrentDifficultyAt(mob.blockPosition()), reason, null);
        }
        // A refused add gives null here, and neither passengers nor an ambient sound are handled,
        // whereas Minecraft's spawn adds the entity with its passengers and returns it anyway.
        return level.addFreshEntity(entity) ? entity : null;
    }

    public static ResourceLocation getKey(EntityType<?> type) {
        ResourceLocation key = null;
        try {
            key = BuiltInRegistries.ENTITY_TYPE.getKey(type);
            if (key != null && BuiltInRegistries.ENTITY_TYPE.get(key) != type) key = null;
        } catch (RuntimeException ignored) {
            key = null;
        }
        // An unregistered type falls back to its builder id in the minecraft namespace, where
        // Minecraft's defaulted registry would give its default key.
        return key != null ? key : ResourceLocation.parse(normalise(type.id));
    }

    String getKeyString() {
        return getKey(this).toString();
    }

    public static Optional<EntityType<?>> byString(String id) {
        EntityType<?> type = BY_ID.get(normalise(id));
        if (type == null) {
            try {
                type = BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.parse(normalise(id)));
            } catch (RuntimeException ignored) {
                type = null;
            }
        }
        return Optional.ofNullable(type);
    }

    public static Optional<Entity> create(CompoundTag tag, Level level) {
        // An unknown id just gives an empty result here, with no warning logged as Minecraft does.
        return byString(tag.getString("id")).map(type -> type.create(level)).map(e -> {
            e.load(tag);
            return e;
        });
    }

    @Nullable
    public static Entity loadEntityRecursive(CompoundTag tag, Level level, Function<Entity, Entity> onLoad) {
        // An exception thrown while loading reaches the caller here, whereas Minecraft catches it,
        // logs a warning and skips the entity.
        Entity entity = create(tag, level).map(onLoad).orElse(null);
        if (entity == null) return null;
        if (tag.contains("Passengers")) {
            net.minecraft.nbt.ListTag list = tag.getList("Passengers", net.minecraft.nbt.Tag.TAG_COMPOUND);
            for (int i = 0; i < list.size(); i++) {
                Entity passenger = loadEntityRecursive(list.getCompound(i), level, onLoad);
                if (passenger != null) passenger.startRiding(entity, true);
            }
        }
        return entity;
    }

    public boolean is(TagKey<EntityType<?>> tag) {
        return BuiltInRegistries.ENTITY_TYPE.wrapAsHolder(this).is(tag);
    }

    public boolean is(EntityType<?> other) {
        return this == other;
    }

    public String getDescriptionId() {
        if (descriptionId == null) {
            ResourceLocation key = getKey(this);
            descriptionId = "entity." + key.getNamespace() + "." + key.getPath().replace('/', '.');
        }
        return descriptionId;
    }

    public Component getDescription() {
        if (description == null) description = Component.translatable(getDescriptionId());
        return description;
    }

    public MobCategory getCategory() {
        return category;
    }

    public EntityDimensions getDimensions() {
        return dimensions;
    }

    public float getWidth() {
        return dimensions.width();
    }

    public float getHeight() {
        return dimensions.height();
    }

    public boolean fireImmune() {
        return fireImmune;
    }

    public boolean canSerialize() {
        return serialize;
    }

    public int clientTrackingRange() {
        return clientTrackingRange;
    }

    public int updateInterval() {
        return updateInterval;
    }

    @Override
    public String toString() {
        return "EntityType[" + id + "]";
    }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }

    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private final MobCategory category;
        private boolean serialize = true;
        private boolean fireImmune;
        private EntityDimensions dimensions = EntityDimensions.scalable(0.6F, 1.8F);
        private int clientTrackingRange = 5;
        private int updateInterval = 3;

        private Builder(EntityFactory<T> factory, MobCategory category) {
            this.factory = factory;
            this.category = category;
        }

        public static <T extends Entity> Builder<T> of(EntityFactory<T> factory, MobCategory category) {
            return new Builder<>(factory, category);
        }

        public static <T extends Entity> Builder<T> createNothing(MobCategory category) {
            return new Builder<>((type, level) -> null, category);
        }

        public Builder<T> sized(float width, float height) {
            this.dimensions = EntityDimensions.scalable(width, height);
            return this;
        }

        public Builder<T> eyeHeight(float eyeHeight) {
            this.dimensions = this.dimensions.withEyeHeight(eyeHeight);
            return this;
        }

        public Builder<T> noSave() {
            this.serialize = false;
            return this;
        }

        public Builder<T> fireImmune() {
            this.fireImmune = true;
            return this;
        }

        public Builder<T> clientTrackingRange(int range) {
            this.clientTrackingRange = range;
            return this;
        }

        public Builder<T> updateInterval(int interval) {
            this.updateInterval = interval;
            return this;
        }

        public EntityType<T> build(String id) {
            return new EntityType<>(factory, category, serialize, fireImmune, dimensions, clientTrackingRange, updateInterval, id);
        }
    }
}

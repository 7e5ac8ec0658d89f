/*
 * Registers every entity type of the mod with one registrar under the bookofdragons namespace: ten
 * dragons, the hooligan drifter, the spike projectile and the plush toys. Each type is built
 * inside a supplier handed to the registrar, and that supplier sets the type's size, category and
 * tracking settings. Every entry is a static field, so the entries are created in declaration
 * order when the class initialises.
 */
package net.lannefen.bookofdragons.entity;

import net.lannefen.bookofdragons.entity.custom.HooliganDrifterEntity;
import net.lannefen.bookofdragons.entity.custom.dragon.DeadlynadderEntity;
import net.lannefen.bookofdragons.entity.custom.dragon.GronckleEntity;
import net.lannefen.bookofdragons.entity.custom.dragon.HideousZipplebackEntity;
import net.lannefen.bookofdragons.entity.custom.dragon.HobgobblerEntity;
import net.lannefen.bookofdragons.entity.custom.dragon.MonstrousnightmareEntity;
import net.lannefen.bookofdragons.entity.custom.dragon.NightfuryEntity;
import net.lannefen.bookofdragons.entity.custom.dragon.SkrillEntity;
import net.lannefen.bookofdragons.entity.custom.dragon.SpeedStingerEntity;
import net.lannefen.bookofdragons.entity.custom.dragon.TerribleTerrorEntity;
import net.lannefen.bookofdragons.entity.custom.dragon.WhisperingDeathEntity;
import net.lannefen.bookofdragons.entity.custom.toy.PlushEntity;
import net.lannefen.bookofdragons.entity.custom.toy.PlushKind;
import net.lannefen.bookofdragons.entity.projectile.SpikeProjectile;
import net.lannefen.liberanimalium.platform.Services;
import net.lannefen.liberanimalium.platform.registry.RegEntry;
import net.lannefen.liberanimalium.platform.registry.Registrar;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;

public class ModEntities
{
    /**
     * Client tracking range, in chunks, shared by the ten dragon types; the drifter and the spike
     * do not use it.
     */
    private static final int DRAGON_TRACKING = 16;

    /**
     * This field must stay above every entry, because the entries register through it while the
     * class initialises in declaration order. plush() reads it from inside a method, where a field
     * that is not yet initialised would still be null.
     */
    public static final Registrar<EntityType<?>> ENTITY_TYPES =
        Services.registries().create(Registries.ENTITY_TYPE, "bookofdragons");

    /**
     * Each dragon follows this shape: CREATURE category, the shared tracking range, a hitbox given
     * as width then height in blocks, and the namespaced id string passed to build. The night fury
     * is 0.9 wide and 1.8 tall.
     */
    public static final RegEntry<EntityType<NightfuryEntity>> NIGHTFURY = ENTITY_TYPES.register("nightfury",
        () -> EntityType.Builder.of(NightfuryEntity::new, MobCategory.CREATURE)
            .clientTrackingRange(DRAGON_TRACKING)
            .sized(0.9F, 1.8F)
            .build(ResourceLocation.fromNamespaceAndPath("bookofdragons", "nightfury").toString()));

    /**
     * The tallest hitbox here, 2.8 blocks high on a 1.8-block width.
     */
    public static final RegEntry<EntityType<DeadlynadderEntity>> DEADLYNADDER = ENTITY_TYPES.register("deadlynadder",
        () -> EntityType.Builder.of(DeadlynadderEntity::new, MobCategory.CREATURE)
            .clientTrackingRange(DRAGON_TRACKING)
            .sized(1.8F, 2.8F)
            .build(ResourceLocation.fromNamespaceAndPath("bookofdragons", "deadlynadder").toString()));

    public static final RegEntry<EntityType<SkrillEntity>> SKRILL = ENTITY_TYPES.register("skrill",
        () -> EntityType.Builder.of(SkrillEntity::new, MobCategory.CREATURE)
            .clientTrackingRange(DRAGON_TRACKING)
            .sized(1.8F, 2.5F)
            .build(ResourceLocation.fromNamespaceAndPath("bookofdragons", "skrill").toString()));

    public static final RegEntry<EntityType<MonstrousnightmareEntity>> MONSTROUSNIGHTMARE = ENTITY_TYPES.register("monstrousnightmare",
        () -> EntityType.Builder.of(MonstrousnightmareEntity::new, MobCategory.CREATURE)
            .clientTrackingRange(DRAGON_TRACKING)
            .sized(1.8F, 2.0F)
            .build(ResourceLocation.fromNamespaceAndPath("bookofdragons", "monstrousnightmare").toString()));

    /**
     * The gronckle and the zippleback share a square 1.8 by 1.8 hitbox.
     */
    public static final RegEntry<EntityType<GronckleEntity>> GRONCKLE = ENTITY_TYPES.register("gronckle",
        () -> EntityType.Builder.of(GronckleEntity::new, MobCategory.CREATURE)
            .clientTrackingRange(DRAGON_TRACKING)
            .sized(1.8F, 1.8F)
            .build(ResourceLocation.fromNamespaceAndPath("bookofdragons", "gronckle").toString()));

    public static final RegEntry<EntityType<HideousZipplebackEntity>> HIDEOUS_ZIPPLEBACK = ENTITY_TYPES.register("hideous_zippleback",
        () -> EntityType.Builder.of(HideousZipplebackEntity::new, MobCategory.CREATURE)
            .clientTrackingRange(DRAGON_TRACKING)
            .sized(1.8F, 1.8F)
            .build(ResourceLocation.fromNamespaceAndPath("bookofdragons", "hideous_zippleback").toString()));

    /**
     * Narrower and shorter than most dragons here, at 0.9 by 1.3 blocks.
     */
    public static final RegEntry<EntityType<WhisperingDeathEntity>> WHISPERING_DEATH = ENTITY_TYPES.register("whispering_death",
        () -> EntityType.Builder.of(WhisperingDeathEntity::new, MobCategory.CREATURE)
            .clientTrackingRange(DRAGON_TRACKING)
            .sized(0.9F, 1.3F)
            .build(ResourceLocation.fromNamespaceAndPath("bookofdragons", "whispering_death").toString()));

    /**
     * The smallest dragon hitbox, 0.33 wide and 0.7 tall.
     */
    public static final RegEntry<EntityType<TerribleTerrorEntity>> TERRIBLE_TERROR = ENTITY_TYPES.register("terrible_terror",
        () -> EntityType.Builder.of(TerribleTerrorEntity::new, MobCategory.CREATURE)
            .clientTrackingRange(DRAGON_TRACKING)
            .sized(0.33F, 0.7F)
            .build(ResourceLocation.fromNamespaceAndPath("bookofdragons", "terrible_terror").toString()));

    public static final RegEntry<EntityType<HobgobblerEntity>> HOBGOBBLER = ENTITY_TYPES.register("hobgobbler",
        () -> EntityType.Builder.of(HobgobblerEntity::new, MobCategory.CREATURE)
            .clientTrackingRange(DRAGON_TRACKING)
            .sized(0.8F, 1.1F)
            .build(ResourceLocation.fromNamespaceAndPath("bookofdragons", "hobgobbler").toString()));

    public static final RegEntry<EntityType<SpeedStingerEntity>> SPEED_STINGER = ENTITY_TYPES.register("speed_stinger",
        () -> EntityType.Builder.of(SpeedStingerEntity::new, MobCategory.CREATURE)
            .clientTrackingRange(DRAGON_TRACKING)
            .sized(0.6F, 1.5F)
            .build(ResourceLocation.fromNamespaceAndPath("bookofdragons", "speed_stinger").toString()));

    /**
     * No clientTrackingRange is set here, so this type keeps the builder's default instead of
     * DRAGON_TRACKING.
     */
    public static final RegEntry<EntityType<HooliganDrifterEntity>> HOOLIGAN_DRIFTER = ENTITY_TYPES.register("hooligan_drifter",
        () -> EntityType.Builder.of(HooliganDrifterEntity::new, MobCategory.CREATURE)
            .sized(0.6F, 1.95F)
            .build(ResourceLocation.fromNamespaceAndPath("bookofdragons", "hooligan_drifter").toString()));

    /**
     * The type argument on of is given explicitly, and the type is in the MISC category. It is
     * tracked to 4 chunks, and updateInterval(1) sends its position every tick. Unlike the other
     * entries, build receives the bare path rather than a namespaced id.
     */
    public static final RegEntry<EntityType<SpikeProjectile>> SPIKE_PROJECTILE = ENTITY_TYPES.register("spike_projectile",
        () -> EntityType.Builder.<SpikeProjectile>of(SpikeProjectile::new, MobCategory.MISC)
            .sized(0.5F, 0.5F)
            .clientTrackingRange(4)
            .updateInterval(1)
            .build("spike_projectile"));

    // plush toys; the ghast plush is only registered outside production
    public static final RegEntry<EntityType<PlushEntity>> SHEEP_PLUSH = plush(PlushKind.SHEEP);
    /**
     * Each plush type is registered through plush(), which takes its registry id and hitbox from
     * the PlushKind. A new toy therefore needs a new kind plus one line here.
     */
    public static final RegEntry<EntityType<PlushEntity>> FURY_PLUSH = plush(PlushKind.FURY);
    public static final RegEntry<EntityType<PlushEntity>> FISH_PLUSH = plush(PlushKind.FISH);
    public static final RegEntry<EntityType<PlushEntity>> STEAK_PLUSH = plush(PlushKind.STEAK);
    public static final RegEntry<EntityType<PlushEntity>> BALL_PLUSH = plush(PlushKind.BALL);
    public static final RegEntry<EntityType<PlushEntity>> TERROR_PLUSH = plush(PlushKind.TERROR);
    public static final RegEntry<EntityType<PlushEntity>> NIGHTMARE_PLUSH = plush(PlushKind.NIGHTMARE);
    public static final RegEntry<EntityType<PlushEntity>> SPEEDSTINGER_PLUSH = plush(PlushKind.STINGER);
    /**
     * This is null in production, so any code that reads GHAST_PLUSH must check for null before
     * using it.
     */
    public static final RegEntry<EntityType<PlushEntity>> GHAST_PLUSH =
        Services.platform().isProduction() ? null : plush(PlushKind.GHAST);

    /**
     * Builds one plush type: MISC category, size taken from the kind, immune to fire, tracked to 8
     * chunks and updated every tick. The kind's id serves both as the registry name and inside the
     * namespaced build id.
     */
    private static RegEntry<EntityType<PlushEntity>> plush(PlushKind kind) {
        return ENTITY_TYPES.register(kind.id(), () -> EntityType.Builder.of(PlushEntity::new, MobCategory.MISC)
            .sized(kind.width(), kind.height())
            .fireImmune()
            .clientTrackingRange(8)
            .updateInterval(1)
            .build(ResourceLocation.fromNamespaceAndPath("bookofdragons", kind.id()).toString()));
    }

    /**
     * This method has no body; calling it only forces the class to load, which runs every
     * registration above.
     */
    public static void register() {}
}

/*
 * Feeds platform world events into the fauna system: block changes, block use, explosions, damage,
 * deaths, logins, data reloads and legacy data each get their own handler, all hooked up by init.
 * Damage and death fan out to the minds of FaunaBase bodies near the affected entity through
 * forEachNearbyMind, which turns a box query into a sphere by checking squared distance. A fence
 * click while holding a lead records the player's UUID on the leashed mobs. A kill of something
 * the killer eats credits a provider through provided. Logins and data reloads push attack data
 * and DataSync data to clients.
 */
package net.lannefen.liberanimalium.event;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.lannefen.liberanimalium.attack.AttackManager;
import net.lannefen.liberanimalium.attack.entity.AttackProjectileEntity;
import net.lannefen.liberanimalium.body.WorldSense;
import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.fauna.api.AnimalHandle;
import net.lannefen.liberanimalium.fauna.api.ContainerOpened;
import net.lannefen.liberanimalium.fauna.api.Delivery;
import net.lannefen.liberanimalium.fauna.api.Hurt;
import net.lannefen.liberanimalium.fauna.api.Kind;
import net.lannefen.liberanimalium.fauna.api.Kindness;
import net.lannefen.liberanimalium.fauna.api.PoseFlag;
import net.lannefen.liberanimalium.fauna.api.RelationType;
import net.lannefen.liberanimalium.fauna.api.SpeciesProfiles;
import net.lannefen.liberanimalium.fauna.api.Witness;
import net.lannefen.liberanimalium.fauna.core.FaunaMind;
import net.lannefen.liberanimalium.fauna.core.PairSession;
import net.lannefen.liberanimalium.fauna.know.Representation;
import net.lannefen.liberanimalium.network.DataSync;
import net.lannefen.liberanimalium.network.LibraryDataSets;
import net.lannefen.liberanimalium.platform.event.CommonEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public final class FaunaWorldEvents {
    /**
     * Half-size of the cube scanned around a changed block, so a change notifies every animal
     * within 64 blocks along each axis rather than within a sphere.
     */
    private static final double ROUTE_INVALIDATE_SCAN = 64.0;
    /**
     * Half-width of the cube around the clicked fence's centre in which leashed mobs are searched.
     */
    private static final double LEAD_TIE_RANGE = 7.0;

    private FaunaWorldEvents() {
    }

    public static void init() {
        CommonEvents.TAGS_UPDATED.register(FaunaWorldEvents::onTagsUpdated);
        CommonEvents.EXPLOSION.register(FaunaWorldEvents::onExplosionDetonate);
        CommonEvents.BLOCK_PLACED.register(FaunaWorldEvents::onBlockPlaced);
        CommonEvents.BLOCK_BROKEN.register(FaunaWorldEvents::onBlockBroken);
        CommonEvents.USE_BLOCK.register(FaunaWorldEvents::onRightClickBlock);
        CommonEvents.LIVING_DIED.register(FaunaWorldEvents::onLivingDeath);
        CommonEvents.PLAYER_LOGOUT.register(FaunaWorldEvents::onPlayerLoggedOut);
        CommonEvents.LIVING_DAMAGED.register(FaunaWorldEvents::onLivingHurt);
        CommonEvents.PLAYER_LOGIN.register(FaunaWorldEvents::onPlayerLoggedIn);
        CommonEvents.DATA_RELOADED.register(FaunaWorldEvents::onDataReloaded);
        CommonEvents.LEGACY_DATA.register(FaunaWorldEvents::onLegacyData);
        LibraryDataSets.register();
    }

    /**
     * New tag contents may no longer match what WorldSense holds, so its kinds are forgotten.
     */
    public static void onTagsUpdated() {
        WorldSense.forgetKinds();
    }

    public static void onExplosionDetonate(Level level, Explosion explosion,
                                           List<BlockPos> affectedBlocks, List<Entity> affectedEntities) {
        // Only blasts whose direct source is an AttackProjectileEntity are changed; with no owner
        // nothing is removed.
        if (explosion.getDirectSourceEntity() instanceof AttackProjectileEntity breath) {
            Entity shooter = breath.getOwner();
            if (shooter != null) {
                // The list is trimmed in place, dropping the shooter and anything riding it, while
                // every other entity stays in it.
                affectedEntities.removeIf(entity ->
                        entity.is(shooter) || shooter.hasPassenger(entity));
            }
        }
    }

    /**
     * Placing and breaking share one path, because either can change what a route can pass.
     */
    public static void onBlockPlaced(LevelAccessor level, BlockPos pos) {
        notifyRoutesNear(level, pos);
    }

    public static void onBlockBroken(LevelAccessor level, BlockPos pos) {
        notifyRoutesNear(level, pos);
    }

    /**
     * Does nothing unless the accessor is a ServerLevel, and skips handles that have no mind; each
     * route gets the changed position and its own mind's age.
     */
    private static void notifyRoutesNear(LevelAccessor levelAccessor, BlockPos pos) {
        if (levelAccessor instanceof ServerLevel level) {
            AABB area = new AABB(pos).inflate(ROUTE_INVALIDATE_SCAN);
            // For a block at (0,64,0) the unit box (0,64,0)-(1,65,1) grows to
            // (-64,0,-64)-(65,129,65).
            for (Entity entity : level.getEntities((Entity) null, area,
                    e -> e instanceof AnimalHandle)) {
                AnimalHandle handle = (AnimalHandle) entity;
                if (handle.faunaMind() == null) continue;
                handle.faunaMind().route().onBlockChanged(pos, handle.faunaMind().age());
            }
            return;
        }
    }

    /**
     * The hand check only gates setting down a pet; the chest and fence branches run for whichever
     * hand the event reports, and a chest click never reaches the fence branch.
     */
    public static void onRightClickBlock(Player player, Level level, InteractionHand hand,
                                         BlockHitResult hit) {
        if (level instanceof ServerLevel serverLevel) {
            if (hand == InteractionHand.MAIN_HAND) {
                // Setting down a pet needs a sneaking main-hand click with both hands empty, and
                // this happens before the block type is looked at.
                if (player.isShiftKeyDown()
                        && player.getMainHandItem().isEmpty()
                        && player.getOffhandItem().isEmpty()) {
                    FaunaBase.setDownPet(player);
                }
            }
            if (serverLevel.getBlockState(hit.getBlockPos()).getBlock() instanceof ChestBlock) {
                noticeLoafers(serverLevel, player, hit.getBlockPos());
                return;
            }
            if (!serverLevel.getBlockState(hit.getBlockPos()).is(BlockTags.FENCES)) {
                return;
            }
            UUID id = player.getUUID();
            Vec3 at = Vec3.atCenterOf(hit.getBlockPos());
            // The search box is a 14-block cube centred on the middle of the fence block.
            for (Mob mob : serverLevel.getEntitiesOfClass(Mob.class,
                    new AABB(at.x - LEAD_TIE_RANGE, at.y - LEAD_TIE_RANGE, at.z - LEAD_TIE_RANGE,
                            at.x + LEAD_TIE_RANGE, at.y + LEAD_TIE_RANGE, at.z + LEAD_TIE_RANGE))) {
                // Only mobs whose leash holder is this exact player are tagged.
                if (mob.getLeashHolder() != player) continue;
                // Overwrites any earlier provider stored under this key on the mob.
                mob.getPersistentData().putUUID("liberanimalium:provided_by", id);
            }
        }
    }

    /**
     * Animals loafing in the one-block space above either half of the opened chest get a
     * ContainerOpened percept; creative and spectator players are ignored.
     */
    private static void noticeLoafers(ServerLevel level, Player player, BlockPos clicked) {
        if (player.isCreative() || player.isSpectator()) return;
        BlockState state = level.getBlockState(clicked);
        // The list must be mutable because the second half of a double chest may be appended.
        List<BlockPos> halves = new ArrayList<>(List.of(clicked.immutable()));
        // Reading ChestBlock.TYPE is only valid for chest states, which the caller guarantees by
        // checking the block first.
        if (state.getValue(ChestBlock.TYPE) != ChestType.SINGLE) {
            halves.add(clicked.relative(ChestBlock.getConnectedDirection(state)).immutable());
        }
        for (BlockPos chest : halves) {
            // For a chest at (10,64,5) the box is (10,65,5)-(11,66,6): exactly the block directly
            // above it.
            AABB above = new AABB(
                    chest.getX(), chest.getY() + 1, chest.getZ(),
                    chest.getX() + 1, chest.getY() + 2, chest.getZ() + 1
            );
            for (FaunaBase animal : level.getEntitiesOfClass(FaunaBase.class, above,
                    a -> a.hasFaunaPose(PoseFlag.LOAFING))) {
                FaunaMind mind = animal.faunaMind();
                if (mind == null) continue;
                mind.perception().post(animal,
                        new ContainerOpened(player.getUUID(), chest));
            }
        }
    }

    /**
     * Copies each "liberanimalium:"-prefixed entry from the legacy data into the entity's
     * persistent data. A key already present keeps its current value, and copies are stored so the
     * two tags share no objects.
     */
    public static void onLegacyData(Entity entity, CompoundTag forgeCaps, CompoundTag forgeData) {
        CompoundTag data = entity.getPersistentData();
        for (String key : forgeData.getAllKeys()) {
            if (!key.startsWith("liberanimalium:")) continue;
            if (data.contains(key)) continue;
            data.put(key, forgeData.get(key).copy());
        }
    }

    /**
     * Works out a Kind for the provider in three steps: a loaded entity is classified by the
     * killer, a remembered one is rebuilt from its representation with no tags, and anything else
     * is UNKNOWN. The Kindness percept is placed at the provider, or at the killer when the
     * provider is not loaded, and a gift is then awarded.
     */
    private static void provided(ServerLevel level, FaunaBase killer, UUID providerId) {
        FaunaMind mind = killer.faunaMind();
        if (mind == null) return;
        Entity provider = level.getEntity(providerId);
        Representation known = mind.knowledge().about(providerId);
        Kind kind = provider != null ? killer.kindOfAttacker(provider)
                : known != null
                ? new Kind(
                known.typeKey(), Set.of(), known.sameSpecies())
                : Kind.UNKNOWN;
        Vec3 at = provider != null ? provider.position() : killer.position();
        mind.perception().deliver(killer, new Kindness(providerId, kind, at, mind.age(),
                Delivery.PREY));
        killer.awardGift(providerId, Delivery.PREY);
    }

    /**
     * Works in three stages. A fauna killer that eats the dead entity is fed by its max health and
     * credits a provider. Nearby minds that can see the body note who killed it. Every nearby mind
     * then forgets the dead entity.
     */
    public static void onLivingDeath(LivingEntity dead, DamageSource source) {
        if (!(dead.level() instanceof ServerLevel serverLevel)) return;
        if (source.getEntity() instanceof FaunaBase killer
                && killer.faunaMind() != null) {
            Representation rep = killer.faunaMind().knowledge().of(dead.getUUID());
            if (rep != null && rep.relation().type() == RelationType.EATS) {
                killer.feedOnKill(dead.getMaxHealth());
                // A tethered prey credits the provider it recorded; otherwise the credit goes to
                // whoever holds its leash, and nobody is credited when that is null.
                UUID provider = rep.tethered() ? rep.providedBy()
                        : rep.leashHolder();
                if (provider != null) {
                    provided(serverLevel, killer, provider);
                }
            }
        }
        // Self-inflicted deaths and deaths without a living source skip the witness stage.
        if (source.getEntity() instanceof LivingEntity culprit
                && !culprit.getUUID().equals(dead.getUUID())) {
            forEachNearbyMind(serverLevel, dead, mind -> {
                // The culprit's own mind does not record its kill as a witnessed one.
                if (mind.handle().faunaId().equals(culprit.getUUID())) {
                    return;
                }
                if (mind.handle() instanceof FaunaBase observer) {
                    // The observer's eye position needs a clear line to where the body lies, not
                    // to the culprit.
                    if (!observer.lineOfSight(observer.eyePosition(),
                            dead.position())) return;
                    mind.knowledge().noteKilled(dead.getUUID(), culprit.getUUID(),
                            observer.kindOfAttacker(culprit), dead.position(), mind.age());
                }
            });
        }
        // Players respawn, so minds are told a dead player may come back.
        boolean mayReturn = dead instanceof Player;
        forEachNearbyMind(serverLevel, dead,
                mind -> mind.forget(dead.getUUID(), mayReturn));
    }

    public static void onPlayerLoggedOut(Player player) {
        PairSession.closeAll(player.getUUID());
    }

    /**
     * Every nearby observer except the victim gets a Witness, and a FaunaBase victim with a mind
     * gets a Hurt with the raw amount. The Hurt is placed at the attacker, or at the victim itself
     * when there is no source entity.
     */
    public static void onLivingHurt(LivingEntity entity, DamageSource source, float amount) {
        if (entity.level().isClientSide()) return;
        // A null source entity is not the victim, so damage with no source entity is still
        // witnessed, with a null attacker id.
        if (entity.level() instanceof ServerLevel serverLevel && source.getEntity() != entity) {
            Entity hitBy = source.getEntity();
            UUID victim = entity.getUUID();
            // Severity is damage relative to max health, with the divisor at least 1: 5 damage to
            // a 20-health entity gives 0.25, and to a 0.5-health entity gives 5.
            float severity = amount / Math.max(1.0F, entity.getMaxHealth());
            forEachNearbyMind(serverLevel, entity, mind -> {
                if (mind.handle().faunaId().equals(victim)) return;
                if (mind.handle() instanceof FaunaBase observer) {
                    mind.perception().deliver(mind.handle(),
                            new Witness(victim,
                                    hitBy == null ? null : hitBy.getUUID(),
                                    observer.kindOfAttacker(hitBy),
                                    entity.position(), severity, mind.age()));
                }
            });
        }
        if (!(entity instanceof FaunaBase body)) return;
        FaunaMind mind = body.faunaMind();
        if (mind == null) return;
        Entity attacker = source.getEntity();
        mind.perception().deliver(body, new Hurt(
                attacker == null ? null : attacker.getUUID(),
                body.kindOfAttacker(attacker),
                attacker == null ? body.position() : attacker.position(),
                amount, mind.age()
        ));
    }

    /**
     * Uses SpeciesProfiles.maxSightRadius() for every observer, so a mind can be reached even
     * beyond its own species' sight.
     */
    private static void forEachNearbyMind(ServerLevel level, Entity about, Consumer<FaunaMind> action) {
        forEachMindWithin(level, about, SpeciesProfiles.maxSightRadius(), action);
    }

    /**
     * The inflated bounding box gathers candidates cheaply and the squared-distance test cuts them
     * to a sphere. With radius 16 the reach is 256, so a body 12 blocks off along both x and z
     * (288) falls inside the box but is skipped. The entity passed as about is left out of the
     * query.
     */
    public static void forEachMindWithin(ServerLevel level, Entity about, double radius, Consumer<FaunaMind> action) {
        double reach = radius * radius;
        for (Entity nearby : level.getEntities(about, about.getBoundingBox().inflate(radius))) {
            if (!(nearby instanceof FaunaBase body)) continue;
            if (nearby.distanceToSqr(about) > reach) continue;
            FaunaMind mind = body.faunaMind();
            if (mind != null) {
                action.accept(mind);
            }
        }
    }

    public static void onPlayerLoggedIn(Player player) {
        if (player instanceof ServerPlayer serverPlayer) {
            sendData(serverPlayer);
        }
    }

    /**
     * Every player in the list is sent both data sets again.
     */
    public static void onDataReloaded(List<ServerPlayer> players) {
        for (ServerPlayer player : players) {
            sendData(player);
        }
    }

    private static void sendData(ServerPlayer serverPlayer) {
        AttackManager.getInstance().syncToClient(serverPlayer);
        DataSync.send(serverPlayer);
    }
}

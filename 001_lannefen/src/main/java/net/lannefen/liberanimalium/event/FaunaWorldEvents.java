/*
 * Turns server-side world events into perceptions and bookkeeping for animals that carry a
 * FaunaMind. Block changes reset the routes and pocket state of nearby animal handles. Damage and
 * deaths reach every mind within the largest species sight radius, as Witness, Hurt, kill notes
 * and forgetting. Right-clicks put down a pet, tell animals loafing on a chest that it was opened,
 * and tag leashed mobs with the player who tied them to a fence. init must run once to attach
 * every handler; login and data reloads push attack and data sets to clients.
 */
package net.lannefen.liberanimalium.event;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.attack.AttackManager;
import net.lannefen.liberanimalium.attack.entity.AttackProjectileEntity;
import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.fauna.api.AnimalHandle;
import net.lannefen.liberanimalium.fauna.api.Delivery;
import net.lannefen.liberanimalium.fauna.api.Hurt;
import net.lannefen.liberanimalium.fauna.api.Kind;
import net.lannefen.liberanimalium.fauna.api.Kindness;
import net.lannefen.liberanimalium.fauna.api.SpeciesProfiles;
import net.lannefen.liberanimalium.fauna.api.Witness;
import net.lannefen.liberanimalium.fauna.core.FaunaMind;
import net.lannefen.liberanimalium.fauna.core.PairSession;
import net.lannefen.liberanimalium.fauna.move.PocketQueue;
import net.lannefen.liberanimalium.network.DataSync;
import net.lannefen.liberanimalium.network.LibraryDataSets;
import net.lannefen.liberanimalium.platform.event.CommonEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public final class FaunaWorldEvents {
    /**
     * Half-width of the scan cube around a changed block: the one-block box grows 64 blocks each
     * way, giving a cube 129 blocks on each edge rather than a sphere.
     */
    private static final double ROUTE_INVALIDATE_SCAN = 64.0;

    private FaunaWorldEvents() {
    }

    /**
     * Each registration hooks one static handler; the server-stop hook clears the static
     * PocketQueue.
     */
    public static void init() {
        CommonEvents.TAGS_UPDATED.register(FaunaWorldEvents::onTagsUpdated);
        CommonEvents.EXPLOSION.register(FaunaWorldEvents::onExplosionDetonate);
        CommonEvents.BLOCK_PLACED.register(FaunaWorldEvents::onBlockPlaced);
        CommonEvents.BLOCK_BROKEN.register(FaunaWorldEvents::onBlockBroken);
        CommonEvents.SERVER_STOPPING.register(server -> PocketQueue.clear());
        CommonEvents.USE_BLOCK.register(FaunaWorldEvents::onRightClickBlock);
        CommonEvents.LIVING_DIED.register(FaunaWorldEvents::onLivingDeath);
        CommonEvents.PLAYER_LOGOUT.register(FaunaWorldEvents::onPlayerLoggedOut);
        CommonEvents.LIVING_DAMAGED.register(FaunaWorldEvents::onLivingHurt);
        CommonEvents.PLAYER_LOGIN.register(FaunaWorldEvents::onPlayerLoggedIn);
        CommonEvents.DATA_RELOADED.register(FaunaWorldEvents::onDataReloaded);
        CommonEvents.LEGACY_DATA.register(FaunaWorldEvents::onLegacyData);
        LibraryDataSets.register();
    }

    public static void onTagsUpdated() {
        net.lannefen.liberanimalium.body.WorldSense.forgetKinds();
    }

    /**
     * Only explosions whose direct source is an attack projectile are touched: the shooter and
     * anything riding it are removed from the affected list in place, so a breath attack spares
     * its owner and rider.
     */
    public static void onExplosionDetonate(Level level, Explosion explosion, List<BlockPos> affectedBlocks, List<Entity> affectedEntities) {
        if (explosion.getDirectSourceEntity() instanceof AttackProjectileEntity breath) {
            Entity shooter = breath.getOwner();
            if (shooter != null) {
                affectedEntities.removeIf(entity -> entity.is(shooter) || shooter.hasPassenger(entity));
            }
        }
    }

    public static void onBlockPlaced(LevelAccessor level, BlockPos pos) {
        notifyRoutesNear(level, pos, null);
    }

    /**
     * The breaker's UUID is passed only when a player broke the block; placement and other breaks
     * pass null.
     */
    public static void onBlockBroken(LevelAccessor level, BlockPos pos, @Nullable Player by) {
        notifyRoutesNear(level, pos, by == null ? null : by.getUUID());
    }

    /**
     * Only a ServerLevel is scanned, so client-side changes are ignored; handles without a mind
     * are skipped, and each route is told the mind's current age along with the position.
     */
    private static void notifyRoutesNear(LevelAccessor levelAccessor, BlockPos pos, @Nullable UUID by) {
        if (!(levelAccessor instanceof ServerLevel level)) {
            return;
        }

        AABB area = new AABB(pos).inflate(ROUTE_INVALIDATE_SCAN);
        for (Entity entity : level.getEntities((Entity) null, area, e -> e instanceof AnimalHandle)) {
            AnimalHandle handle = (AnimalHandle) entity;
            if (handle.faunaMind() == null) continue;
            handle.faunaMind().route().onBlockChanged(pos, handle.faunaMind().age());
            handle.faunaMind().pocket().blockChanged(pos, by);
        }
    }

    /**
     * The three checks run in order: the empty-handed sneak on the main hand applies to any block,
     * then a chest click returns before the fence check is reached.
     */
    public static void onRightClickBlock(Player player, Level level, InteractionHand hand, BlockHitResult hit) {
        if (!(level instanceof ServerLevel serverLevel)) {
            return;
        }

        // Requiring MAIN_HAND means the pet is put down once per click rather than once for each
        // hand.
        if (hand == InteractionHand.MAIN_HAND && player.isShiftKeyDown() && player.getMainHandItem().isEmpty() && player.getOffhandItem().isEmpty()) {
            FaunaBase.setDownPet(player);
        }

        if (serverLevel.getBlockState(hit.getBlockPos()).getBlock() instanceof net.minecraft.world.level.block.ChestBlock) {
            noticeLoafers(serverLevel, player, hit.getBlockPos());
            return;
        }

        if (!serverLevel.getBlockState(hit.getBlockPos()).is(net.minecraft.tags.BlockTags.FENCES)) {
            return;
        }

        // Any mob leashed to this player inside a cube 14 blocks wide around the fence's centre
        // gets the player's UUID stored in its persistent data.
        UUID id = player.getUUID();
        Vec3 at = Vec3.atCenterOf(hit.getBlockPos());
        for (Mob mob : serverLevel.getEntitiesOfClass(Mob.class,
                new AABB(at.x - LEAD_TIE_RANGE, at.y - LEAD_TIE_RANGE, at.z - LEAD_TIE_RANGE,
                        at.x + LEAD_TIE_RANGE, at.y + LEAD_TIE_RANGE, at.z + LEAD_TIE_RANGE))) {
            if (mob.getLeashHolder() == player) {
                mob.getPersistentData().putUUID("liberanimalium:provided_by", id);
            }
        }
    }

    /**
     * Creative and spectator players never trigger the notice. A double chest also includes its
     * other half, found through the connected direction.
     */
    private static void noticeLoafers(ServerLevel level, Player player, BlockPos clicked) {
        if (player.isCreative() || player.isSpectator()) {
            return;
        }
        BlockState state = level.getBlockState(clicked);
        List<BlockPos> halves = new ArrayList<>(List.of(clicked.immutable()));
        if (state.getValue(net.minecraft.world.level.block.ChestBlock.TYPE) != net.minecraft.world.level.block.state.properties.ChestType.SINGLE) {
            halves.add(clicked.relative(net.minecraft.world.level.block.ChestBlock.getConnectedDirection(state)).immutable());
        }
        for (BlockPos chest : halves) {
            // A one-block box directly above each half: a chest at (10,64,5) checks from (10,65,5)
            // to (11,66,6), so only animals sitting on top are found.
            AABB above = new AABB(chest.getX(), chest.getY() + 1, chest.getZ(),
                    chest.getX() + 1, chest.getY() + 2, chest.getZ() + 1);
            for (net.lannefen.liberanimalium.chassis.FaunaBase animal
                    : level.getEntitiesOfClass(net.lannefen.liberanimalium.chassis.FaunaBase.class, above,
                    a -> a.hasFaunaPose(net.lannefen.liberanimalium.fauna.api.PoseFlag.LOAFING))) {
                FaunaMind mind = animal.faunaMind();
                if (mind != null) {
                    mind.perception().post(animal,
                            new net.lannefen.liberanimalium.fauna.api.ContainerOpened(player.getUUID(), chest));
                }
            }
        }
    }

    /**
     * Legacy keys carrying the mod prefix are copied into persistent data only when absent, so
     * existing values win; copy() keeps the two compounds from sharing tag objects.
     */
    public static void onLegacyData(Entity entity, CompoundTag forgeCaps, CompoundTag forgeData) {
        CompoundTag data = entity.getPersistentData();
        for (String key : forgeData.getAllKeys()) {
            if (key.startsWith("liberanimalium:") && !data.contains(key)) {
                data.put(key, forgeData.get(key).copy());
            }
        }
    }

    /**
     * Half-width of the leash search cube around a clicked fence.
     */
    private static final double LEAD_TIE_RANGE = 7.0;

    /**
     * Credits the provider of a kill to the killer's mind as a PREY Kindness. A loaded provider is
     * classified live; otherwise the kind comes from stored knowledge with an empty set, or falls
     * back to UNKNOWN. The position is the provider's if loaded, else the killer's own.
     */
    private static void provided(ServerLevel level, net.lannefen.liberanimalium.chassis.FaunaBase killer, UUID providerId) {
        FaunaMind mind = killer.faunaMind();
        if (mind == null) return;
        Entity provider = level.getEntity(providerId);
        net.lannefen.liberanimalium.fauna.know.Representation known = mind.knowledge().about(providerId);
        Kind kind = provider != null ? killer.kindOfAttacker(provider)
                : known != null
                    ? new Kind(known.typeKey(), java.util.Set.of(), known.sameSpecies())
                    : Kind.UNKNOWN;
        Vec3 at = provider != null ? provider.position() : killer.position();
        mind.perception().deliver(killer, new Kindness(providerId, kind, at, mind.age(),
                Delivery.PREY));
    }

    /**
     * Runs in three phases: the killer eats and credits a provider, onlookers record the killing,
     * then every nearby mind forgets the dead entity.
     */
    public static void onLivingDeath(LivingEntity dead, DamageSource source) {
        if (!(dead.level() instanceof ServerLevel serverLevel)) {
            return;
        }


        if (source.getEntity() instanceof net.lannefen.liberanimalium.chassis.FaunaBase killer
                && killer.faunaMind() != null) {
            net.lannefen.liberanimalium.fauna.know.Representation rep =
                    killer.faunaMind().knowledge().of(dead.getUUID());
            // Only a victim the killer knows as food feeds it, scaled by the victim's maximum
            // health. A tethered victim credits providedBy, any other credits its leash holder.
            if (rep != null
                    && rep.relation().type() == net.lannefen.liberanimalium.fauna.api.RelationType.EATS) {
                killer.feedOnKill(dead.getMaxHealth());
                java.util.UUID provider = rep.tethered() ? rep.providedBy() : rep.leashHolder();
                if (provider != null) {
                    provided(serverLevel, killer, provider);
                }
            }
        }

        // Self-inflicted deaths and deaths with no living culprit record no killing.
        if (source.getEntity() instanceof LivingEntity culprit
                && !culprit.getUUID().equals(dead.getUUID())) {
            forEachNearbyMind(serverLevel, dead, mind -> {
                if (mind.handle().faunaId().equals(culprit.getUUID())) {
                    return; // the killer itself
                }
                AnimalHandle handle = mind.handle();
                // Only FaunaBase observers with a clear line from their eyes to the body note the
                // killing.
                if (handle instanceof net.lannefen.liberanimalium.chassis.FaunaBase observer) {
                    if (!observer.lineOfSight(observer.eyePosition(), dead.position())) {
                        return; // never saw it happen
                    }
                    mind.knowledge().noteKilled(dead.getUUID(), culprit.getUUID(),
                            observer.kindOfAttacker(culprit), dead.position(), mind.age());
                }
            });
        }

        // players respawn, so they may come back
        boolean mayReturn = dead instanceof Player;
        forEachNearbyMind(serverLevel, dead, mind -> mind.forget(dead.getUUID(), mayReturn));
    }

    public static void onPlayerLoggedOut(Player player) {
        PairSession.closeAll(player.getUUID());
    }

    /**
     * Client levels return at once. Witnesses are told first, then the victim itself if it is a
     * FaunaBase.
     */
    public static void onLivingHurt(LivingEntity entity, DamageSource source, float amount) {
        if (entity.level().isClientSide()) {
            return;
        }

        // Damage with no source entity still differs from the victim, so witnesses also hear of
        // environmental harm, with a null attacker.
        if (entity.level() instanceof ServerLevel serverLevel && source.getEntity() != entity) {
            Entity hitBy = source.getEntity();
            UUID victim = entity.getUUID();
            // Severity is damage relative to maximum health: 6 damage to a 20-health entity gives
            // 0.3. The floor of 1 keeps a zero or tiny maximum from dividing by zero or inflating
            // the value.
            float severity = amount / Math.max(1.0F, entity.getMaxHealth());
            forEachNearbyMind(serverLevel, entity, mind -> {
                if (mind.handle().faunaId().equals(victim)) {
                    return; // the victim reacts via Hurt, not Witness
                }
                AnimalHandle handle = mind.handle();
                if (handle instanceof net.lannefen.liberanimalium.chassis.FaunaBase observer) {
                    mind.perception().deliver(mind.handle(),
                            new Witness(victim, hitBy == null ? null : hitBy.getUUID(),
                                    observer.kindOfAttacker(hitBy), entity.position(),
                                    severity, mind.age(), markOf(hitBy)));
                }
            });
        }

        if (entity instanceof net.lannefen.liberanimalium.chassis.FaunaBase body) {
            FaunaMind mind = body.faunaMind();
            if (mind == null) return;
            Entity attacker = source.getEntity();
            // With no attacker, the Hurt is placed at the victim's own position.
            mind.perception().deliver(body, new Hurt(
                    attacker == null ? null : attacker.getUUID(),
                    body.kindOfAttacker(attacker),
                    attacker == null ? body.position() : attacker.position(),
                    amount, mind.age(), markOf(attacker)));
        }
    }

    /** Whatever the attacker is about to hit, if that is knowable. */
    @Nullable
    private static UUID markOf(@Nullable Entity attacker) {
        // A FaunaBase reports its weapon target and any other Mob its AI target; everything else,
        // null included, yields null.
        var mark = attacker instanceof net.lannefen.liberanimalium.chassis.FaunaBase striker
                ? striker.weaponTarget()
                : attacker instanceof net.minecraft.world.entity.Mob mob ? mob.getTarget() : null;
        return mark == null ? null : mark.getUUID();
    }

    private static void forEachNearbyMind(ServerLevel level, Entity about, Consumer<FaunaMind> action) {
        // Uses the largest sight radius over all species, so each mind inside it is reached and
        // must judge its own range.
        forEachMindWithin(level, about, SpeciesProfiles.maxSightRadius(), action);
    }

    /**
     * The box query is trimmed to a sphere by comparing squared distances, with no square root:
     * radius 16 gives reach 256. Passing about as the excluded entity keeps it out of its own
     * results, so a dead or hurt animal is never its own onlooker.
     */
    public static void forEachMindWithin(ServerLevel level, Entity about,
                                         double radius, Consumer<FaunaMind> action) {
        double reach = radius * radius;
        for (Entity nearby : level.getEntities(about, about.getBoundingBox().inflate(radius))) {
            if (nearby instanceof net.lannefen.liberanimalium.chassis.FaunaBase body
                    && nearby.distanceToSqr(about) <= reach) {
                FaunaMind mind = body.faunaMind();
                if (mind != null) {
                    action.accept(mind);
                }
            }
        }
    }

    public static void onPlayerLoggedIn(Player player) {
        if (player instanceof ServerPlayer serverPlayer) {
            sendData(serverPlayer);
        }
    }

    /**
     * Resends both data sets to each listed player after a reload, in the same order used at
     * login.
     */
    public static void onDataReloaded(List<ServerPlayer> players) {
        for (ServerPlayer player : players) {
            sendData(player);
        }
    }

    /**
     * Attack data goes out before the other data sets.
     */
    private static void sendData(ServerPlayer serverPlayer) {
        AttackManager.getInstance().syncToClient(serverPlayer);
        DataSync.send(serverPlayer);
    }
}

// Stand-in for Minecraft's net.minecraft.world.level.Level: only what this project calls.
// A flat world: blocks live sparsely in a map over a layered ground (bedrock, stone, dirt, grass up to
// groundTop, air above); entities and block entities are kept in plain maps.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;

public abstract class Level implements LevelAccessor, AutoCloseable {
    public static final ResourceKey<Level> OVERWORLD = dimensionKey("overworld");
    public static final ResourceKey<Level> NETHER = dimensionKey("the_nether");
    public static final ResourceKey<Level> END = dimensionKey("the_end");
    public static final int MAX_LEVEL_SIZE = 30000000;

    public final boolean isClientSide;
    public final RandomSource random = RandomSource.create();
    private final ResourceKey<Level> dimension;

    private long gameTime;
    private long dayTime;
    private boolean raining;
    private boolean thundering;
    private Difficulty difficulty = Difficulty.NORMAL;
    private final GameRules ownRules = new GameRules();
    private final WorldBorder worldBorder = new WorldBorder();
    private Holder<Biome> biome = net.minecraft.world.level.biome.Biomes.holder(net.minecraft.world.level.biome.Biomes.PLAINS);

    private boolean flatGround = true;
    private int groundTop = 63;
    private final Map<Long, BlockState> blocks = new HashMap<>();
    private final Map<Long, Integer> columnTop = new HashMap<>();
    private final Set<Long> lightEmitters = new HashSet<>();
    private final Map<Long, LevelChunk> chunks = new HashMap<>();
    private final Map<Long, BlockEntity> blockEntities = new LinkedHashMap<>();

    private final Map<Integer, Entity> entitiesById = new LinkedHashMap<>();
    private final Map<UUID, Entity> entitiesByUuid = new HashMap<>();

    /** Sounds played in this level, oldest first (capped), so tests can see them. */
    public final List<SoundEvent> playedSounds = new ArrayList<>();
    private int particleCount;

    protected Level(ResourceKey<Level> dimension, boolean isClientSide) {
        this.dimension = dimension;
        this.isClientSide = isClientSide;
    }

    /** A client-side (or dimension-less) level; it is the overworld. */
    protected Level(boolean isClientSide) {
        this(OVERWORLD, isClientSide);
    }

    private static ResourceKey<Level> dimensionKey(String name) {
        return ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace(name));
    }

    // ---- world shape -------------------------------------------------------------------------

    public ResourceKey<Level> dimension() { return dimension; }

    @Override
    public boolean isClientSide() { return isClientSide; }

    /**
     * These are fixed at the overworld's values for every dimension, while the game reads build
     * limits from the dimension type.
     */
    @Override
    public int getMinBuildHeight() { return -64; }

    @Override
    public int getHeight() { return 384; }

    /** Chooses the ground: flat layers up to groundTop (the grass layer), or none (a void world). */
    public void setFlatGround(boolean flat, int groundTop) {
        this.flatGround = flat;
        this.groundTop = groundTop;
    }

    public int groundTop() { return groundTop; }

    protected BlockState groundAt(int y) {
        if (!flatGround || y > groundTop || y < getMinBuildHeight()) return Blocks.AIR.defaultBlockState();
        if (y == getMinBuildHeight()) return Blocks.BEDROCK.defaultBlockState();
        if (y == groundTop) return Blocks.GRASS_BLOCK.defaultBlockState();
        if (y >= groundTop - 3) return Blocks.DIRT.defaultBlockState();
        return Blocks.STONE.defaultBlockState();
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        // Gives plain air outside the build height, where the game returns void air.
        if (isOutsideBuildHeight(pos)) return Blocks.AIR.defaultBlockState();
        BlockState set = blocks.get(pos.asLong());
        return set != null ? set : groundAt(pos.getY());
    }

    /** Stand-in helper: the blocks that differ from the generated ground, by position. */
    public Map<BlockPos, BlockState> changedBlocks() {
        Map<BlockPos, BlockState> out = new LinkedHashMap<>();
        for (Map.Entry<Long, BlockState> e : blocks.entrySet()) out.put(BlockPos.of(e.getKey()), e.getValue());
        return out;
    }

    /** Writes a state into the block store (LevelChunk.setBlockState calls this); keeps block entities in step. */
    public void storeBlockState(BlockPos pos, BlockState state) {
        long key = pos.asLong();
        BlockState old = getBlockState(pos);
        if (!isClientSide && !old.equals(state)) old.onRemove(this, pos, state, false);
        if (state.equals(groundAt(pos.getY()))) blocks.remove(key);
        else blocks.put(key, state);
        if (!state.isAir()) columnTop.merge(columnKey(pos.getX(), pos.getZ()), pos.getY(), Math::max);
        if (state.getLightEmission() > 0) lightEmitters.add(key);
        else lightEmitters.remove(key);
        if (old.getBlock() != state.getBlock()) {
            BlockEntity be = blockEntities.remove(key);
            if (be != null) be.setRemoved();
            if (state.getBlock() instanceof EntityBlock eb) {
                BlockEntity created = eb.newBlockEntity(pos.immutable(), state);
                if (created != null) setBlockEntity(created);
            }
        } else {
            BlockEntity be = blockEntities.get(key);
            if (be != null) be.setBlockState(state);
        }
    }

    private static long columnKey(int x, int z) { return ChunkPos.asLong(x, z); }

    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (isOutsideBuildHeight(pos)) return false;
        if (getChunkAt(pos).setBlockState(pos, state, (flags & Block.UPDATE_MOVE_BY_PISTON) != 0) == null) return false;
        // Only shape updates reach the six neighbours here, while the game also sends
        // neighbour-changed updates and caps how deep the updates may recurse.
        if ((flags & Block.UPDATE_KNOWN_SHAPE) == 0) {
            // Neighbours reshape themselves (a block that can no longer stand turns to air there).
            for (Direction d : Direction.values()) {
                BlockPos n = pos.relative(d);
                BlockState ns = getBlockState(n);
                BlockState updated = ns.updateShape(d.getOpposite(), state, this, n, pos);
                if (!updated.equals(ns)) setBlock(n, updated, flags & ~Block.UPDATE_NEIGHBORS);
            }
        }
        return true;
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) { return setBlock(pos, state, Block.UPDATE_ALL); }

    @Override
    public boolean removeBlock(BlockPos pos, boolean isMoving) {
        return setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL | (isMoving ? Block.UPDATE_MOVE_BY_PISTON : 0));
    }

    public boolean destroyBlock(BlockPos pos, boolean dropBlock) { return destroyBlock(pos, dropBlock, null); }

    public boolean destroyBlock(BlockPos pos, boolean dropBlock, Entity entity) {
        // dropBlock and entity are ignored: nothing drops, and no break particles, sound or game
        // event follow, as they do in the game.
        if (getBlockState(pos).isAir()) return false;
        return setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
    }

    @Override
    public int getHeight(Heightmap.Types type, int x, int z) {
        int top = columnTop.getOrDefault(columnKey(x, z), getMinBuildHeight() - 1);
        if (flatGround) top = Math.max(top, groundTop);
        top = Math.min(top, getMaxBuildHeight() - 1);
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int y = top; y >= getMinBuildHeight(); y--) {
            if (type.isOpaque().test(getBlockState(cursor.set(x, y, z)))) return y + 1;
        }
        return getMinBuildHeight();
    }

    public LevelChunk getChunkAt(BlockPos pos) { return getChunk(pos.getX() >> 4, pos.getZ() >> 4); }

    @Override
    public LevelChunk getChunk(int x, int z) {
        long key = ChunkPos.asLong(x, z);
        LevelChunk chunk = chunks.get(key);
        if (chunk == null) {
            chunk = new LevelChunk(this, new ChunkPos(x, z));
            chunks.put(key, chunk);
            chunkCreated(chunk);
            NeoForge.EVENT_BUS.post(new ChunkEvent.Load(chunk, this, true));
        }
        return chunk;
    }

    /** Stand-in hook: a chunk was first asked for here (the server level generates its structures). */
    protected void chunkCreated(LevelChunk chunk) {}

    @Override
    public boolean isLoaded(BlockPos pos) { return !isOutsideBuildHeight(pos) && hasChunkAt(pos); }

    /**
     * One biome covers every position and is chosen with setBiome, where the game looks the biome
     * up per position.
     */
    @Override
    public Holder<Biome> getBiome(BlockPos pos) { return biome; }

    public void setBiome(Holder<Biome> biome) { this.biome = biome; }

    // ---- light, time and weather -------------------------------------------------------------

    @Override
    public int getBrightness(LightLayer layer, BlockPos pos) {
        // Sky light is 15 under open sky, 14 beside it and 0 elsewhere, while the game spreads it
        // block by block, dropping as it goes.
        if (layer == LightLayer.SKY) {
            if (canSeeSky(pos)) return 15;
            for (var d : net.minecraft.core.Direction.Plane.HORIZONTAL) if (canSeeSky(pos.relative(d))) return 14;
            return 0;
        }
        // Block light falls by one per block of Manhattan distance from each emitter and passes
        // through everything, where the game stops it at opaque blocks.
        int best = 0;
        for (long key : lightEmitters) {
            BlockPos src = BlockPos.of(key);
            int level = getBlockState(src).getLightEmission() - src.distManhattan(pos);
            if (level > best) best = level;
        }
        return Math.min(15, best);
    }

    @Override
    public int getSkyDarken() {
        // Steps between 0, 3, 5 and 11, while the game derives darkness smoothly from the sun
        // angle and the rain and thunder levels.
        int darken = isDayTime() ? 0 : 11;
        if (thundering) darken = Math.max(darken, 5);
        else if (raining) darken = Math.max(darken, 3);
        return darken;
    }

    private boolean isDayTime() {
        long t = Math.floorMod(dayTime, 24000L);
        return t < 12542L || t > 23460L;
    }

    public boolean isDay() { return getSkyDarken() < 4; }

    public boolean isNight() { return !isDay(); }

    @Override
    public long getGameTime() { return gameTime; }

    @Override
    public long getDayTime() { return dayTime; }

    public void setGameTime(long gameTime) { this.gameTime = gameTime; }

    public void setDayTime(long dayTime) { this.dayTime = dayTime; }

    /** Advances game time by one tick; day time too when the daylight cycle runs. */
    protected void advanceTime() {
        gameTime++;
        if (getGameRules().getBoolean(GameRules.RULE_DAYLIGHT)) dayTime++;
    }

    public int getMoonPhase() { return (int) (Math.floorMod(dayTime / 24000L, 8L)); }

    public float getMoonBrightness() {
        float[] brightness = {1.0F, 0.75F, 0.5F, 0.25F, 0.0F, 0.25F, 0.5F, 0.75F};
        return brightness[getMoonPhase()];
    }

    public boolean isRaining() { return raining; }

    public boolean isThundering() { return raining && thundering; }

    public void setRaining(boolean raining) { this.raining = raining; }

    public void setThundering(boolean thundering) {
        this.thundering = thundering;
        if (thundering) raining = true;
    }

    public float getRainLevel(float partialTick) { return raining ? 1.0F : 0.0F; }

    public float getThunderLevel(float partialTick) { return isThundering() ? 1.0F : 0.0F; }

    public boolean isRainingAt(BlockPos pos) {
        return raining && canSeeSky(pos) && getBiome(pos).value().getPrecipitationAt(pos) == Biome.Precipitation.RAIN;
    }

    @Override
    public Difficulty getDifficulty() { return difficulty; }

    public void setDifficulty(Difficulty difficulty) { this.difficulty = difficulty; }

    public DifficultyInstance getCurrentDifficultyAt(BlockPos pos) {
        // Inhabited time is always 0 here, while the game passes the chunk's inhabited time, which
        // raises local difficulty.
        return new DifficultyInstance(getDifficulty(), getDayTime(), 0L, getMoonBrightness());
    }

    public GameRules getGameRules() { return ownRules; }

    public WorldBorder getWorldBorder() { return worldBorder; }

    @Override
    public RandomSource getRandom() { return random; }

    private DamageSources damageSources;

    public DamageSources damageSources() {
        if (damageSources == null) damageSources = new DamageSources();
        return damageSources;
    }

    @Override
    public MinecraftServer getServer() { return null; }

    public RegistryAccess registryAccess() {
        MinecraftServer server = getServer();
        return server != null ? server.registryAccess() : RegistryAccess.builtIn();
    }

    /**
     * Worked out from the column at 0, 0, while the game reads the spawn point from saved level
     * data.
     */
    public BlockPos getSharedSpawnPos() { return new BlockPos(0, getHeight(Heightmap.Types.MOTION_BLOCKING, 0, 0), 0); }

    // ---- block entities ----------------------------------------------------------------------

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) { return blockEntities.get(pos.asLong()); }

    public void setBlockEntity(BlockEntity blockEntity) {
        blockEntity.setLevel(this);
        blockEntity.clearRemoved();
        BlockEntity old = blockEntities.put(blockEntity.getBlockPos().asLong(), blockEntity);
        if (old != null && old != blockEntity) old.setRemoved();
        blockEntity.onLoad();
    }

    public void removeBlockEntity(BlockPos pos) {
        BlockEntity be = blockEntities.remove(pos.asLong());
        if (be != null) be.setRemoved();
    }

    /** Runs the ticker each ticking block entity's block hands out. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    protected void tickBlockEntities() {
        for (BlockEntity be : new ArrayList<>(blockEntities.values())) {
            if (be.isRemoved()) continue;
            BlockState state = getBlockState(be.getBlockPos());
            if (state.getBlock() instanceof EntityBlock eb) {
                BlockEntityTicker ticker = eb.getTicker(this, state, be.getType());
                if (ticker != null) ticker.tick(this, be.getBlockPos(), state, be);
            }
        }
    }

    public java.util.Collection<BlockEntity> blockEntities() { return blockEntities.values(); }

    // ---- entities ----------------------------------------------------------------------------

    /** Adds the entity unless it is removed or an EntityJoinLevelEvent listener cancels the join. */
    public boolean addFreshEntity(Entity entity) {
        return addEntity(entity, false);
    }

    /** Stand-in helper: adds an entity read back from saved data (EntityJoinLevelEvent#loadedFromDisk is true). */
    public boolean addLoadedEntity(Entity entity) {
        return addEntity(entity, true);
    }

    private boolean addEntity(Entity entity, boolean loadedFromDisk) {
        if (entity.isRemoved()) return false;
        if (entity.level() != this) entity.setLevel(this);
        if (NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this, loadedFromDisk)).isCanceled()) return false;
        // A second entity with an id or UUID already present replaces the first in the maps, while
        // the game's entity manager turns down a duplicate UUID.
        entitiesById.put(entity.getId(), entity);
        entitiesByUuid.put(entity.getUUID(), entity);
        onEntityAdded(entity);
        return true;
    }

    protected void onEntityAdded(Entity entity) { entity.onAddedToLevel(); }

    protected void onEntityRemoved(Entity entity) { entity.onRemovedFromLevel(); }

    /** Drops an entity from this level's maps (removed entities are also dropped on the next tick). */
    public void removeEntityFromLevel(Entity entity) {
        if (entitiesById.remove(entity.getId()) != null) {
            entitiesByUuid.remove(entity.getUUID());
            onEntityRemoved(entity);
            NeoForge.EVENT_BUS.post(new EntityLeaveLevelEvent(entity, this));
        }
    }

    /** Re-keys an entity whose id changed while it was in the level. */
    public void reindexEntity(Entity entity, int oldId) {
        if (entitiesById.remove(oldId) != null) entitiesById.put(entity.getId(), entity);
    }

    /** As the game's levels do for multipart bodies, a part is found by its own id too. */
    public Entity getEntity(int id) {
        Entity found = entitiesById.get(id);
        if (found != null) return found;
        for (Entity e : entitiesById.values()) {
            if (!e.isMultipartEntity() || e.getParts() == null) continue;
            for (Entity part : e.getParts()) if (part.getId() == id) return part;
        }
        return null;
    }

    public Entity getEntity(UUID uuid) { return entitiesByUuid.get(uuid); }

    public Iterable<Entity> getAllEntities() { return new ArrayList<>(entitiesById.values()); }

    public int entityCount() { return entitiesById.size(); }

    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : entitiesById.values()) {
            if (e != except && e.getBoundingBox().intersects(box) && filter.test(e)) out.add(e);
            if (e.isMultipartEntity() && e.getParts() != null) {
                for (Entity part : e.getParts()) {
                    if (part != except && part.getBoundingBox().intersects(box) && filter.test(part)) out.add(part);
                }
            }
        }
        return out;
    }

    public List<Entity> getEntities(Entity except, AABB box) { return getEntities(except, box, e -> !e.isSpectator()); }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : getEntities(null, box, type::isInstance)) {
            T t = type.cast(e);
            if (filter.test(t)) out.add(t);
        }
        return out;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) {
        return getEntitiesOfClass(type, box, e -> !e.isSpectator());
    }

    public List<? extends Player> players() {
        List<Player> out = new ArrayList<>();
        for (Entity e : entitiesById.values()) if (e instanceof Player p) out.add(p);
        return out;
    }

    public Player getPlayerByUUID(UUID uuid) {
        for (Player p : players()) if (p.getUUID().equals(uuid)) return p;
        return null;
    }

    public Player getNearestPlayer(double x, double y, double z, double maxDistance, Predicate<Entity> filter) {
        Player best = null;
        double bestSq = -1.0;
        for (Player p : players()) {
            if (filter != null && !filter.test(p)) continue;
            double d = p.distanceToSqr(x, y, z);
            if ((maxDistance < 0.0 || d < maxDistance * maxDistance) && (bestSq < 0 || d < bestSq)) {
                best = p;
                bestSq = d;
            }
        }
        return best;
    }

    public Player getNearestPlayer(double x, double y, double z, double maxDistance, boolean creativePlayers) {
        return getNearestPlayer(x, y, z, maxDistance, creativePlayers ? (Predicate<Entity>) e -> !e.isSpectator()
                : (Predicate<Entity>) e -> !e.isSpectator() && !(e instanceof Player p && p.isCreative()));
    }

    public Player getNearestPlayer(Entity entity, double maxDistance) {
        return getNearestPlayer(entity.getX(), entity.getY(), entity.getZ(), maxDistance, false);
    }

    public boolean hasNearbyAlivePlayer(double x, double y, double z, double range) {
        return getNearestPlayer(x, y, z, range, e -> !e.isSpectator()) != null;
    }

    /** Called on the server to tell clients; with no clients here an entity hears its own event. */
    public void broadcastEntityEvent(Entity entity, byte event) {}

    // ---- game events -------------------------------------------------------------------------

    public void gameEvent(Entity source, Holder<GameEvent> event, Vec3 pos) {
        gameEvent(event, pos, new GameEvent.Context(source, null));
    }

    public void gameEvent(Entity source, Holder<GameEvent> event, BlockPos pos) {
        gameEvent(event, Vec3.atCenterOf(pos), new GameEvent.Context(source, null));
    }

    public void gameEvent(Holder<GameEvent> event, BlockPos pos, GameEvent.Context context) {
        gameEvent(event, Vec3.atCenterOf(pos), context);
    }

    /**
     * Does nothing: no listener, such as a sculk sensor, hears the event, as one would on the
     * game's server level.
     */
    public void gameEvent(Holder<GameEvent> event, Vec3 pos, GameEvent.Context context) {}

    // ---- sounds, particles, explosions -------------------------------------------------------

    protected void recordSound(SoundEvent sound) {
        if (playedSounds.size() >= 1000) playedSounds.remove(0);
        playedSounds.add(sound);
    }

    @Override
    public void playSound(Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        // No player hears the sound: it is only recorded, where the game sends it to nearby
        // clients.
        recordSound(sound);
    }

    public void playSound(Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
        recordSound(sound);
    }

    public void playSound(Player except, double x, double y, double z, Holder<SoundEvent> sound, SoundSource source, float volume, float pitch) {
        recordSound(sound.value());
    }

    public void playSound(Player except, Entity entity, SoundEvent sound, SoundSource source, float volume, float pitch) {
        recordSound(sound);
    }

    public void playSeededSound(Player except, double x, double y, double z, Holder<SoundEvent> sound, SoundSource source, float volume, float pitch, long seed) {
        recordSound(sound.value());
    }

    public void playSeededSound(Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch, long seed) {
        recordSound(sound);
    }

    public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch, boolean distanceDelay) {
        recordSound(sound);
    }

    public void playLocalSound(BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch, boolean distanceDelay) {
        recordSound(sound);
    }

    @Override
    public void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
        // Particles are only counted, and none is shown.
        particleCount++;
    }

    public void addParticle(ParticleOptions particle, boolean force, double x, double y, double z, double dx, double dy, double dz) {
        particleCount++;
    }

    public void addAlwaysVisibleParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
        particleCount++;
    }

    public void addAlwaysVisibleParticle(ParticleOptions particle, boolean force, double x, double y, double z, double dx, double dy, double dz) {
        particleCount++;
    }

    public int particleCount() { return particleCount; }

    public Explosion explode(Entity source, double x, double y, double z, float radius, ExplosionInteraction interaction) {
        return explode(source, null, null, x, y, z, radius, false, interaction);
    }

    public Explosion explode(Entity source, double x, double y, double z, float radius, boolean fire, ExplosionInteraction interaction) {
        return explode(source, null, null, x, y, z, radius, fire, interaction);
    }

    public Explosion explode(Entity source, DamageSource damageSource, ExplosionDamageCalculator calculator,
                             double x, double y, double z, float radius, boolean fire, ExplosionInteraction interaction) {
        return explode(source, damageSource, calculator, x, y, z, radius, fire, interaction, true, null, null, null);
    }

    public Explosion explode(Entity source, DamageSource damageSource, ExplosionDamageCalculator calculator,
                             double x, double y, double z, float radius, boolean fire, ExplosionInteraction interaction,
                             ParticleOptions small, ParticleOptions large, Holder<SoundEvent> sound) {
        return explode(source, damageSource, calculator, x, y, z, radius, fire, interaction, true, small, large, sound);
    }

    public Explosion explode(Entity source, DamageSource damageSource, ExplosionDamageCalculator calculator,
                             double x, double y, double z, float radius, boolean fire, ExplosionInteraction interaction,
                             boolean spawnParticles, ParticleOptions small, ParticleOptions large, Holder<SoundEvent> sound) {
        // Each destroying kind decays here, while the game chooses DESTROY or DESTROY_WITH_DECAY
        // by a drop-decay game rule per source (plain DESTROY for TNT by default) and asks the
        // mob-griefing event rather than only the rule.
        Explosion.BlockInteraction blocks = switch (interaction) {
            case NONE -> Explosion.BlockInteraction.KEEP;
            case BLOCK, TNT -> Explosion.BlockInteraction.DESTROY_WITH_DECAY;
            case MOB -> getGameRules().getBoolean(GameRules.RULE_MOBGRIEFING)
                    ? Explosion.BlockInteraction.DESTROY_WITH_DECAY : Explosion.BlockInteraction.KEEP;
            case TRIGGER -> Explosion.BlockInteraction.TRIGGER_BLOCK;
        };
        // No ExplosionEvent.Start is posted, so nothing can cancel the explosion before it runs,
        // as listeners can in the game.
        Explosion explosion = new Explosion(this, source, damageSource, calculator, x, y, z, radius, fire, blocks);
        explosion.explode();
        if (!isClientSide) {
            NeoForge.EVENT_BUS.post(new ExplosionEvent.Detonate(this, explosion, explosion.getToBlow(), explosion.getHitEntities()));
            explosion.finalizeExplosion(spawnParticles);
        }
        if (sound != null) recordSound(sound.value());
        return explosion;
    }

    @Override
    public void close() {}

    public enum ExplosionInteraction {
        NONE, BLOCK, MOB, TNT, TRIGGER
    }
}

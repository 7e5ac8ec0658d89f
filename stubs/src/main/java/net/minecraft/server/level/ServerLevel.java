// Stand-in for Minecraft's net.minecraft.server.level.ServerLevel: only what this project calls.
// Ticks its entities and block entities, keeps saved data, dispatches game events to listeners.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.gameevent.GameEventListener;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.phys.Vec3;

public class ServerLevel extends Level implements ServerLevelAccessor {
    private final MinecraftServer server;
    private final long seed;
    private final DimensionDataStorage dataStorage;
    private final StructureManager structureManager = new StructureManager(this);
    private final ServerChunkCache chunkSource = new ServerChunkCache(this);
    private PoiManager poiManager;
    private final List<GameEventListener> gameEventListeners = new ArrayList<>();
    /** (entity id, event) pairs broadcast with broadcastEntityEvent, oldest first (capped). */
    public final List<int[]> broadcastEntityEvents = new ArrayList<>();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        this(server, dimension, 0L, new DimensionDataStorage());
    }

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, long seed, DimensionDataStorage dataStorage) {
        super(dimension, false);
        this.server = server;
        this.seed = seed;
        this.dataStorage = dataStorage;
        // The game's level random is not seeded from the world seed; this stub seeds it, so runs
        // with the same seed repeat.
        this.random.setSeed(seed);
    }

    @Override
    public MinecraftServer getServer() { return server; }

    @Override
    public ServerLevel getLevel() { return this; }

    public long getSeed() { return seed; }

    public DimensionDataStorage getDataStorage() { return dataStorage; }

    public ServerChunkCache getChunkSource() { return chunkSource; }

    public StructureManager structureManager() { return structureManager; }

    /** The structure step of chunk generation, once per chunk. */
    @Override
    protected void chunkCreated(net.minecraft.world.level.chunk.LevelChunk chunk) { structureManager.generate(chunk.getPos()); }

    public PoiManager getPoiManager() {
        if (poiManager == null) poiManager = new PoiManager();
        return poiManager;
    }

    /** As the game's POI tracking: a block whose state has a POI type is a point of interest while it stands. */
    @Override
    public void storeBlockState(BlockPos pos, net.minecraft.world.level.block.state.BlockState state) {
        super.storeBlockState(pos, state);
        var now = net.minecraft.world.entity.ai.village.poi.PoiTypes.forState(state);
        var had = getPoiManager().getType(pos);
        if (had.map(t -> t.value()).equals(now.map(t -> t.value()))) return;
        had.ifPresent(t -> getPoiManager().remove(pos));
        now.ifPresent(t -> getPoiManager().add(pos, t));
    }

    @Override
    public GameRules getGameRules() { return server != null ? server.getGameRules() : super.getGameRules(); }

    // ---- ticking -----------------------------------------------------------------------------

    /** One server tick: time, block entities, then every entity that is not riding (riders tick via their vehicle). */
    public void tick(BooleanSupplier hasTimeLeft) {
        chunkSource.tick(hasTimeLeft, true);
        advanceTime();
        tickBlockEntities();
        for (Entity entity : getAllEntities()) {
            if (entity.isRemoved() || entity.isPassenger()) continue;
            tickNonPassenger(entity);
        }
        for (Entity entity : getAllEntities()) {
            if (entity.isRemoved()) removeEntityFromLevel(entity);
        }
    }

    public void tickNonPassenger(Entity entity) {
        entity.setOldPosAndRot();
        if (net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.tick.EntityTickEvent.Pre(entity)).isCanceled()) return;
        entity.tick();
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.tick.EntityTickEvent.Post(entity));
        for (Entity passenger : new ArrayList<>(entity.getPassengers())) tickPassenger(entity, passenger);
    }

    private void tickPassenger(Entity vehicle, Entity passenger) {
        if (passenger.isRemoved() || passenger.getVehicle() != vehicle) {
            passenger.stopRiding();
            return;
        }
        passenger.setOldPosAndRot();
        passenger.rideTick();
        for (Entity next : new ArrayList<>(passenger.getPassengers())) tickPassenger(passenger, next);
    }

    // ---- entities and players ----------------------------------------------------------------

    @Override
    public List<ServerPlayer> players() {
        List<ServerPlayer> out = new ArrayList<>();
        for (var p : super.players()) if (p instanceof ServerPlayer sp) out.add(sp);
        return out;
    }

    public Entity getEntity(UUID uuid) { return super.getEntity(uuid); }

    public boolean addWithUUID(Entity entity) {
        if (getEntity(entity.getUUID()) != null) return false;
        return addFreshEntity(entity);
    }

    public void addFreshEntityWithPassengers(Entity entity) {
        addFreshEntity(entity);
        for (Entity p : entity.getPassengers()) addFreshEntityWithPassengers(p);
    }

    /** Adds the entity and its passengers unless one of their UUIDs is already in this level. */
    public boolean tryAddFreshEntityWithPassengers(Entity entity) {
        if (anyUuidTaken(entity)) return false;
        addFreshEntityWithPassengers(entity);
        return true;
    }

    private boolean anyUuidTaken(Entity entity) {
        if (getEntity(entity.getUUID()) != null) return true;
        for (Entity p : entity.getPassengers()) if (anyUuidTaken(p)) return true;
        return false;
    }

    /** PlayerList calls this when a player joins or changes to this level. */
    public void addNewPlayer(ServerPlayer player) { addFreshEntity(player); }

    public void removePlayerImmediately(ServerPlayer player, Entity.RemovalReason reason) {
        player.remove(reason);
        removeEntityFromLevel(player);
    }

    /**
     * The game checks its entity manager and chunk ticking state for these; in this stub every
     * position always counts as loaded and open to natural spawning.
     */
    public boolean areEntitiesLoaded(long chunkPos) { return true; }

    public boolean isNaturalSpawningAllowed(BlockPos pos) { return true; }

    public boolean isNaturalSpawningAllowed(ChunkPos pos) { return true; }

    /** The nearest recorded structure start in the tag within searchRadius chunks: its box centre. */
    public BlockPos findNearestMapStructure(TagKey<Structure> tag, BlockPos origin, int searchRadius, boolean skipKnown) {
        BlockPos best = null;
        for (net.minecraft.world.level.levelgen.structure.StructureStart start : structureManager.starts()) {
            if (!StructureManager.isIn(start, tag)) continue;
            var box = start.getBoundingBox();
            BlockPos centre = new BlockPos((box.minX() + box.maxX()) / 2, (box.minY() + box.maxY()) / 2, (box.minZ() + box.maxZ()) / 2);
            // The game asks the chunk generator's structure placements, which can find starts not
            // generated yet; this stub searches only starts already recorded, within a square of
            // searchRadius chunks, and ignores skipKnown.
            if (Math.max(Math.abs(centre.getX() - origin.getX()), Math.abs(centre.getZ() - origin.getZ())) > searchRadius * 16) continue;
            if (best == null || centre.distSqr(origin) < best.distSqr(origin)) best = centre;
        }
        return best;
    }

    @Override
    public void broadcastEntityEvent(Entity entity, byte event) {
        // The game sends an entity event packet to the tracking clients; this stub only records
        // the pair, dropping the oldest once 1000 are kept.
        if (broadcastEntityEvents.size() >= 1000) broadcastEntityEvents.remove(0);
        broadcastEntityEvents.add(new int[] {entity.getId(), event});
    }

    /**
     * The game also stores clearTime and rainTime in the level data; this stub ignores both.
     */
    public void setWeatherParameters(int clearTime, int rainTime, boolean raining, boolean thundering) {
        setRaining(raining);
        setThundering(thundering);
    }

    // ---- particles ---------------------------------------------------------------------------

    /** Returns how many players the particles were sent to. */
    public <T extends ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count,
                                                        double dx, double dy, double dz, double speed) {
        // The game sends a particle packet to each player in the level within range and counts
        // those; this stub adds the particle once, ignores count and speed, and returns every
        // player in the level.
        addParticle(particle, x, y, z, dx, dy, dz);
        return players().size();
    }

    public <T extends ParticleOptions> boolean sendParticles(ServerPlayer player, T particle, boolean force,
                                                            double x, double y, double z, int count,
                                                            double dx, double dy, double dz, double speed) {
        addParticle(particle, force, x, y, z, dx, dy, dz);
        // The game also needs the player within range (farther when force is set); this stub
        // checks only that the player is in this level.
        return player.level() == this;
    }

    // ---- game events -------------------------------------------------------------------------

    public void registerGameEventListener(GameEventListener listener) {
        if (!gameEventListeners.contains(listener)) gameEventListeners.add(listener);
    }

    public void unregisterGameEventListener(GameEventListener listener) { gameEventListeners.remove(listener); }

    public List<GameEventListener> gameEventListeners() { return gameEventListeners; }

    /** Offers the event to every registered listener whose position is within its radius. */
    @Override
    public void gameEvent(Holder<GameEvent> event, Vec3 pos, GameEvent.Context context) {
        for (GameEventListener listener : new ArrayList<>(gameEventListeners)) {
            var at = listener.getListenerSource().getPosition(this);
            if (at.isEmpty()) continue;
            double r = listener.getListenerRadius();
            if (at.get().distanceToSqr(pos) > r * r) continue;
            listener.handleGameEvent(this, event, context, pos);
        }
    }

    @Override
    public String toString() { return "ServerLevel[" + dimension().location() + "]"; }
}

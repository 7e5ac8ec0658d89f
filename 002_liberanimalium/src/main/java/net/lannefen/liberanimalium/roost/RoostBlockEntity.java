package net.lannefen.liberanimalium.roost;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.body.SpeciesAssets;
import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.fauna.core.FaunaMind;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.entity.ai.village.poi.PoiTypes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A roost block: a home that creatures claim sections of.
 *
 * <p>One controller block entity speaks for a whole roost made of several blocks. A member keeps
 * only the position of its controller and asks it for everything. A roost of one block is its own
 * controller.
 *
 * <p>This class keeps what every roost shares: the occupants and when each was last seen, who
 * placed it, its footprint, and the last conquest. Anything beyond that is a {@link RoostModule},
 * which keeps its own share of the data and the rules.
 */
public abstract class RoostBlockEntity extends BlockEntity {
    /**
     * Read only through root() by most callers, so on a member this ledger holds nothing that
     * counts while its controller is loaded.
     */
    private final RoostLedger ledger = new RoostLedger();
    private final List<RoostModule> modules = new ArrayList<>();

    // Multiblock connectivity. controllerPos == null marks this block as the controller.
    @Nullable private BlockPos controllerPos;
    /**
     * Insertion order keeps blocks() and the saved "Members" list in a stable order. Only a
     * controller keeps entries; becomeMemberOf empties it.
     */
    private final Set<BlockPos> members = new LinkedHashSet<>();

    /** Game time of the first tick after loading, or MIN_VALUE until then. */
    private long loadedAt = Long.MIN_VALUE;

    protected RoostBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    // ── Modules ───────────────────────────────────────────────────────────────

    /** Adds a module; ids must be unique. Order is the order they save in. */
    protected final void addModule(RoostModule module) {
        // Ids are the keys of the saved "Modules" compound, so two modules with one id would
        // overwrite each other's data.
        for (RoostModule present : modules) {
            if (present.id().equals(module.id())) {
                throw new IllegalArgumentException("two roost modules named " + module.id());
            }
        }
        modules.add(module);
    }

    /** The module of the given kind, or null if this roost has none. On a member, asks the controller. */
    @Nullable
    public <T extends RoostModule> T module(Class<T> type) {
        // The modules come from the root, never from this member. The first match in add order
        // wins.
        for (RoostModule module : root().modules) {
            if (type.isInstance(module)) {
                return type.cast(module);
            }
        }
        return null;
    }

    // ── Multiblock structure ──────────────────────────────────────────────────

    /** True when this block is the controller of its roost, or a block that is roost on its own. */
    public boolean isController() {
        return controllerPos == null;
    }

    /**
     * The controller of this roost: the root block that owns the ledger, modules and membership set.
     * On a controller it returns {@code this}; on a member it returns the block at {@link
     * #controllerPos}, and falls back to {@code this} if that block is not loaded or is no longer a
     * controller.
     */
    public RoostBlockEntity root() {
        // Checking isLoaded first keeps the block lookup off positions that are not loaded.
        if (controllerPos == null || level == null || !level.isLoaded(controllerPos)) {
            return this;
        }
        // Only one hop: a stale position that now names a member is not followed further, and this
        // block answers for itself.
        if (level.getBlockEntity(controllerPos) instanceof RoostBlockEntity controller && controller.isController()) {
            return controller;
        }
        return this;
    }

    /** Every block of this roost, controller first then members. */
    public List<BlockPos> blocks() {
        RoostBlockEntity root = root();
        List<BlockPos> out = new ArrayList<>();
        out.add(root.worldPosition);
        out.addAll(root.members);
        return out;
    }

    /** The number of blocks making up this roost; 1 for an unbuilt (single-block) roost. */
    public int blockCount() {
        // The root is not in its own members set, hence the +1.
        return root().members.size() + 1;
    }

    /** This block now answers to {@code controller}, and holds no more members: they answer to it. */
    void becomeMemberOf(BlockPos controller) {
        this.controllerPos = controller;
        this.members.clear();
        setChanged();
    }

    /** This block now anchors {@code others}. */
    void becomeController(Set<BlockPos> others) {
        this.controllerPos = null;
        this.members.clear();
        this.members.addAll(others);
        // The controller is counted by blocks() and blockCount() itself, so keeping it here would
        // count it twice.
        this.members.remove(worldPosition);
        setChanged();
    }

    void trimToSlots() {
        // Release the most recent occupants until the roost no longer holds more than its slots.
        List<UUID> held = ledger.occupants();
        // Walks claim order backwards, so the newest claims go first. Example: 5 occupants and 3
        // slots releases the last two.
        for (int i = held.size() - 1; i >= 0 && ledger.count() > slots(); i--) {
            release(held.get(i));
        }
    }

    // ── Occupancy ─────────────────────────────────────────────────────────────

    public List<UUID> occupants() {
        return root().ledger.occupants();
    }

    public boolean holds(UUID fauna) {
        return root().ledger.holds(fauna);
    }

    /** Whether a player put this roost in the world rather than finding it generated. */
    public boolean placedByPlayer() {
        return root().ledger.placedBy() != null;
    }

    /** The player who put this roost in the world, or null for a generated one. */
    @Nullable
    public UUID placedBy() {
        return root().ledger.placedBy();
    }

    /** Records the player who placed this block. */
    public void setPlacedBy(@Nullable UUID player) {
        // Only a single-block roost takes the placer.
        if (blockCount() != 1) {
            return;
        }
        ledger.setPlacedBy(player);
        setChanged();
    }

    /** The lowest corner of the footprint; computed from the blocks when none was set. */
    public BlockPos footprintMin() {
        RoostBlockEntity root = root();
        if (root.ledger.footprintMin() != null) {
            return root.ledger.footprintMin();
        }
        // Y always comes from the root; only X and Z span the members. Example: root (0,64,0) and
        // member (3,70,-2) give (0,64,-2).
        BlockPos min = root.worldPosition;
        for (BlockPos p : root.members) {
            min = new BlockPos(Math.min(min.getX(), p.getX()), min.getY(), Math.min(min.getZ(), p.getZ()));
        }
        return min;
    }

    /** The highest corner of the footprint; computed from the blocks when none was set. */
    public BlockPos footprintMax() {
        RoostBlockEntity root = root();
        if (root.ledger.footprintMax() != null) {
            return root.ledger.footprintMax();
        }
        BlockPos max = root.worldPosition;
        for (BlockPos p : root.members) {
            max = new BlockPos(Math.max(max.getX(), p.getX()), max.getY(), Math.max(max.getZ(), p.getZ()));
        }
        return max;
    }

    /** True once a footprint was set explicitly. */
    public boolean hasFootprint() {
        // Only the min corner is checked.
        return root().ledger.footprintMin() != null;
    }

    /** Sets the footprint of this roost. */
    public void setFootprint(BlockPos min, BlockPos max) {
        RoostBlockEntity root = root();
        root.ledger.setFootprint(min, max);
        root.setChanged();
    }

    /** How many creatures this roost may hold at once: one per block plus one, then as its modules adjust. */
    public int slots() {
        RoostBlockEntity root = root();
        // Example: 3 blocks give 4. Each module gets the previous module's result, in add order,
        // and the total is floored at 0.
        int slots = root.blockCount() + 1;
        for (RoostModule module : root.modules) {
            slots = module.slots(root, slots);
        }
        return Math.max(0, slots);
    }

    public int freeSlots() {
        // Modules may lower slots below the current count, so the difference is floored at 0.
        return Math.max(0, slots() - root().ledger.count());
    }

    // ── Matching ──────────────────────────────────────────────────────────────

    /** True when some module of this roost answers to {@code word}. */
    public boolean describedAs(String word) {
        for (RoostModule module : root().modules) {
            if (module.describes(word)) {
                return true;
            }
        }
        return false;
    }

    protected boolean acceptsHost(String host) {
        // A roost belongs to the mod that registered its block entity type.
        return host.equals(BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(getType()).getNamespace());
    }

    /** Why this creature may not claim this roost, or null when it may. */
    @Nullable
    public String refusal(FaunaBase claimant) {
        RoostBlockEntity root = root();
        if (!(root.level instanceof ServerLevel server)) {
            return "client side";
        }
        // Checks run host, then modules, then the general rule; the first refusal is the one
        // reported.
        if (!root.acceptsHost(SpeciesAssets.hostOf(claimant))) {
            return "another mod's roost";
        }
        for (RoostModule module : root.modules) {
            if (!module.accepts(root, claimant)) {
                return "refused by " + module.id();
            }
        }
        return RoostClaimRule.refusal(new RoostClaimRule.Facts(
                claimant.isBaby(),
                root.ledger.holds(claimant.faunaId()),
                freeSlots(),
                claimant.isTame(),
                placedByPlayer(),
                root.friendsWithAll(server, claimant),
                root.conqueror(server, claimant)));
    }

    /**
     * Gives a section of this roost to a creature.
     *
     * <p>The claim is recorded against the root at once, and the creature's roost position is set to
     * the controller.
     */
    public boolean claim(FaunaBase claimant) {
        RoostBlockEntity root = root();
        if (!(root.level instanceof ServerLevel server) || refusal(claimant) != null) {
            return false;
        }
        root.ledger.add(claimant.faunaId(), server.getGameTime());
        // The creature always points at the controller, even when a member was used; the heartbeat
        // also accepts member positions.
        claimant.setRoostPosition(root.worldPosition);
        for (RoostModule module : root.modules) {
            module.onClaim(root, server, claimant);
        }
        root.setChanged();
        return true;
    }

    /**
     * Drives {@code loser} out of this roost for {@code winner}. The loser is released, the conquest
     * is recorded, and a winner without a roost claims this one.
     */
    public boolean forfeit(FaunaBase loser, FaunaBase winner) {
        RoostBlockEntity root = root();
        if (!(root.level instanceof ServerLevel server) || !root.ledger.holds(loser.faunaId())) {
            return false;
        }
        root.release(loser.faunaId());
        // The loser's roost position is cleared only when it names the controller.
        if (root.worldPosition.equals(loser.getRoostPosition())) {
            loser.setRoostPosition(null);
        }
        // Recorded before the winner claims, so that claim counts as a conquest and skips the
        // tameness and friendship checks; the loser's release has already freed a slot.
        root.ledger.setConquest(winner.faunaId(), server.getGameTime());
        for (RoostModule module : root.modules) {
            module.onForfeit(root, server, loser.faunaId(), winner);
        }
        // A winner with a roost anywhere, this one or another, does not claim.
        if (winner.getRoostPosition() == null) {
            root.claim(winner);
        }
        root.setChanged();
        return true;
    }

    /** Whether the claimant conquered this roost within the last 1200 ticks. */
    private boolean conqueror(ServerLevel level, FaunaBase claimant) {
        if (!claimant.faunaId().equals(ledger.conqueror())) {
            return false;
        }
        // Inclusive window: exactly 1200 ticks after the conquest still counts.
        return level.getGameTime() - ledger.conqueredAt() <= 1200L;
    }

    public boolean release(UUID fauna) {
        RoostBlockEntity root = root();
        // Modules hear of a release only when the id was actually held, so a second release
        // notifies no one.
        if (!(root.level instanceof ServerLevel server) || !root.ledger.remove(fauna)) {
            return false;
        }
        for (RoostModule module : root.modules) {
            module.onRelease(root, server, fauna);
        }
        root.setChanged();
        return true;
    }

    public void seen(UUID fauna) {
        RoostBlockEntity root = root();
        if (root.level != null) {
            root.ledger.seen(fauna, root.level.getGameTime());
        }
    }

    private boolean friendsWithAll(ServerLevel level, FaunaBase claimant) {
        for (UUID id : ledger.occupants()) {
            // An empty roost passes. An occupant that is not loaded counts as not friendly, so the
            // claim waits.
            if (!(level.getEntity(id) instanceof FaunaBase occupant)) {
                return false; // gone, pending the heartbeat
            }
            if (!likes(claimant, occupant) || !likes(occupant, claimant)) {
                return false;
            }
        }
        return true;
    }

    private static boolean likes(FaunaBase who, FaunaBase whom) {
        FaunaMind mind = who.faunaMind();
        // Liking must reach 0.5 in both directions; a creature with no mind likes no one.
        return mind != null && mind.knowledge().social().of(whom.faunaId()).like() >= 0.5f;
    }

    // ── Interaction ───────────────────────────────────────────────────────────

    /** The player right-clicked this roost. The first module that does not pass decides the result. */
    public InteractionResult use(Player player, InteractionHand hand, ItemStack stack) {
        RoostBlockEntity root = root();
        for (RoostModule module : root.modules) {
            InteractionResult result = module.use(root, player, hand, stack);
            if (result != InteractionResult.PASS) {
                return result;
            }
        }
        return InteractionResult.PASS;
    }

    // ── Ticking ───────────────────────────────────────────────────────────────

    /** A block joined or left this roost's structure; the modules are told. */
    void blockChanged(ServerLevel level, BlockPos pos, boolean added) {
        // Uses this block's own modules, not root().
        for (RoostModule module : modules) {
            if (added) {
                module.onBlockAdded(this, level, pos);
            } else {
                module.onBlockRemoved(this, level, pos);
            }
        }
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, RoostBlockEntity roost) {
        if (level instanceof ServerLevel server) {
            roost.tick(server);
        }
    }

    private void tick(ServerLevel level) {
        long now = level.getGameTime();
        // MIN_VALUE is the not-yet-ticked mark; set once per load.
        if (loadedAt == Long.MIN_VALUE) {
            // First tick after loading: entries without a recorded sighting get the current time.
            loadedAt = now;
            ledger.stampUnseen(now);
        }

        // Runs every 200 ticks, staggered by position.
        if (Math.floorMod(now + worldPosition.hashCode(), 200) != 0) {
            return;
        }

        // Runs on members too, before the controller check, so every block of the structure
        // registers itself.
        registerPoi(level);

        if (!isController()) {
            return; // members hold no ledger; the controller speaks for the whole structure
        }

        heartbeat(level, now);
    }

    private void heartbeat(ServerLevel level, long now) {
        // occupants() returns a copy, so releasing inside this loop is allowed.
        for (UUID id : ledger.occupants()) {
            Entity entity = level.getEntity(id);
            if (entity == null) {
                continue; // not loaded; staleness is handled below
            }
            boolean left = !entity.isAlive();
            if (entity instanceof FaunaBase creature) {
                BlockPos home = creature.getRoostPosition();
                // A roost position pointing at a member block counts too.
                boolean here = home != null && (home.equals(worldPosition) || members.contains(home));
                left |= !here;
                // A tame creature may only hold a roost a player placed.
                left |= creature.isTame() && !placedByPlayer();
                // A creature whose roost position already names another place keeps it.
                if (left && here) {
                    creature.setRoostPosition(null);
                }
            }
            if (left) {
                release(id);
            } else {
                // Only loaded, living occupants that still point here get their time refreshed.
                ledger.seen(id, now);
            }
        }

        // After a short grace period since loading, release occupants not seen for a day.
        if (now - loadedAt > 200L) {
            for (UUID id : ledger.unseenSince(now - 24000L)) {
                release(id);
            }
        }

        // Modules run after the occupants have been checked.
        for (RoostModule module : modules) {
            module.onHeartbeat(this, level);
        }
    }

    private void registerPoi(ServerLevel level) {
        PoiTypes.forState(getBlockState()).ifPresent(type -> {
            PoiManager poi = level.getPoiManager();
            // Register the point of interest if the manager has none here.
            if (poi.getType(worldPosition).isEmpty()) {
                poi.add(worldPosition, type);
            }
        });
    }

    // ── Persistence ───────────────────────────────────────────────────────────

    /** Hook to adjust a loaded tag before the ledger and the modules read it. */
    protected void upgrade(CompoundTag tag) {}

    CompoundTag saveState() {
        CompoundTag tag = new CompoundTag();
        ledger.save(tag);
        CompoundTag modulesTag = new CompoundTag();
        for (RoostModule module : modules) {
            CompoundTag moduleTag = new CompoundTag();
            module.save(moduleTag);
            modulesTag.put(module.id(), moduleTag);
        }
        tag.put("Modules", modulesTag);
        return tag;
    }

    void loadState(CompoundTag tag) {
        ledger.load(tag);
        // A module with nothing saved gets an empty compound from getCompound.
        CompoundTag modulesTag = tag.getCompound("Modules");
        for (RoostModule module : modules) {
            module.load(modulesTag.getCompound(module.id()));
        }
        setChanged();
    }

    /** Adds the occupants of {@code other} that this roost does not hold yet. */
    void absorbOccupants(RoostBlockEntity other) {
        for (UUID id : other.ledger.occupants()) {
            // Nothing is added while the level is unset. Absorbed occupants get the current time
            // as their last sighting.
            if (!ledger.holds(id) && level != null) {
                ledger.add(id, level.getGameTime());
            }
        }
        setChanged();
    }

    private void saveRoost(CompoundTag tag) {
        tag.merge(saveState());
        // No "Controller" key means this block is a controller.
        if (controllerPos != null) {
            tag.putLong("Controller", controllerPos.asLong());
        }
        if (!members.isEmpty()) {
            ListTag list = new ListTag();
            for (BlockPos p : members) {
                list.add(LongTag.valueOf(p.asLong()));
            }
            tag.put("Members", list);
        }
    }

    private void loadRoost(CompoundTag tag) {
        // Runs before loadState so the ledger and modules read the adjusted tag.
        upgrade(tag);
        loadState(tag);
        this.controllerPos = tag.contains("Controller") ? BlockPos.of(tag.getLong("Controller")) : null;
        this.members.clear();
        // A missing or differently typed "Members" list yields no entries.
        for (Tag t : tag.getList("Members", Tag.TAG_LONG)) {
            members.add(BlockPos.of(((LongTag) t).getAsLong()));
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        saveRoost(tag);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        loadRoost(tag);
    }
}

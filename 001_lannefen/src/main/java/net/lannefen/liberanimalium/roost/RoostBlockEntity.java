package net.lannefen.liberanimalium.roost;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.body.SpeciesAssets;
import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.fauna.api.Relation;
import net.lannefen.liberanimalium.fauna.api.RelationType;
import net.lannefen.liberanimalium.fauna.core.FaunaMind;
import net.lannefen.liberanimalium.fauna.know.Representation;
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
 * A roost made of blocks.
 * <p>
 * A lone placed block is a complete one-block roost. Blocks can join a controller, which then holds
 * the occupants ledger and the member list for the whole structure. {@linkplain RoostModule Modules}
 * adjust capacity, admission, interaction and react to claims, releases and heartbeats.
 */
public abstract class RoostBlockEntity extends BlockEntity {
	/**
	 * Every block has its own ledger, but reads go through root(). A member's ledger only counts
	 * while its controller is unloaded or gone, because the member is then its own root.
	 */
	private final RoostLedger ledger = new RoostLedger();
	private final List<RoostModule> modules = new ArrayList<>();

	/** {@code null} for a controller; otherwise the controller this block joined. */
	@Nullable
	private BlockPos controllerPos;
	/** Controller-only: the member blocks that joined. */
	private final Set<BlockPos> members = new LinkedHashSet<>();
	/**
	 * Long.MIN_VALUE means not yet ticked since load. The first tick stamps unseen occupants and
	 * holds off the stale sweep for one heartbeat interval.
	 */
	private long loadedAt = Long.MIN_VALUE;

	protected RoostBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
		super(type, pos, state);
	}

	/** Adds a module; module ids must be unique. */
	protected final void addModule(RoostModule module) {
		// Module state is saved under its id in one compound, so two modules with the same id
		// would overwrite each other's saved data.
		for (RoostModule present : modules) {
			if (present.id().equals(module.id())) throw new IllegalArgumentException("two roost modules named " + module.id());
		}
		modules.add(module);
	}

	/** The structure's first module of the given kind, or {@code null}. */
	@Nullable
	public <T extends RoostModule> T module(Class<T> type) {
		// This searches the root's modules, not this block's, so a member answers with its
		// controller's module.
		for (RoostModule module : root().modules) {
			if (type.isInstance(module)) return type.cast(module);
		}
		return null;
	}

	public boolean isController() {
		return this.controllerPos == null;
	}

	/**
	 * The controller this block belongs to — itself when it is one, or when the controller isn't
	 * loaded or no longer is a controller.
	 */
	public RoostBlockEntity root() {
		// When the controller is unloaded or gone, the member falls back to itself, with its own
		// ledger, modules and empty member set.
		if (this.controllerPos == null || this.level == null || !this.level.isLoaded(this.controllerPos)) {
			return this;
		}
		return this.level.getBlockEntity(this.controllerPos) instanceof RoostBlockEntity c && c.isController()
			? c : this;
	}

	/** Every block of the structure, the controller first. */
	public List<BlockPos> blocks() {
		RoostBlockEntity root = this.root();
		List<BlockPos> out = new ArrayList<>();
		out.add(root.worldPosition);
		out.addAll(root.members);
		return out;
	}

	/** How many blocks make the structure. */
	public int blockCount() {
		// The + 1 is the controller itself, which becomeController() keeps out of members.
		return this.root().members.size() + 1;
	}

	void becomeMemberOf(BlockPos controller) {
		this.controllerPos = controller;
		this.members.clear();
		this.setChanged();
	}

	void becomeController(Set<BlockPos> others) {
		this.controllerPos = null;
		this.members.clear();
		this.members.addAll(others);
		this.members.remove(this.worldPosition); // never a member of itself
		this.setChanged();
	}

	public List<UUID> occupants() {
		return this.root().ledger.occupants();
	}

	public boolean holds(UUID occupant) {
		return this.root().ledger.holds(occupant);
	}

	public boolean placedByPlayer() {
		return this.root().ledger.placedBy() != null;
	}

	@Nullable
	public UUID placedBy() {
		return this.root().ledger.placedBy();
	}

	/** Records the placer; only while this is a lone block. */
	public void setPlacedBy(@Nullable UUID player) {
		// This writes this block's own ledger, so it only takes effect while the block is alone,
		// before a structure shares the root's ledger.
		if (this.blockCount() != 1) return;
		this.ledger.setPlacedBy(player);
		this.setChanged();
	}

	/**
	 * The structure's minimum corner: the stored footprint if there is one, else the bounds of its
	 * blocks at the controller's height.
	 */
	public BlockPos footprintMin() {
		RoostBlockEntity root = this.root();
		// Y is always the controller's. Only X and Z range over the members. For example,
		// controller (0,64,0) and member (-2,70,3) give a minimum of (-2,64,0).
		if (root.ledger.footprintMin() != null) return root.ledger.footprintMin();
		BlockPos min = root.worldPosition;
		for (BlockPos p : root.members) {
			min = new BlockPos(Math.min(min.getX(), p.getX()), min.getY(), Math.min(min.getZ(), p.getZ()));
		}
		return min;
	}

	public BlockPos footprintMax() {
		RoostBlockEntity root = this.root();
		if (root.ledger.footprintMax() != null) return root.ledger.footprintMax();
		BlockPos max = root.worldPosition;
		for (BlockPos p : root.members) {
			max = new BlockPos(Math.max(max.getX(), p.getX()), max.getY(), Math.max(max.getZ(), p.getZ()));
		}
		return max;
	}

	public boolean hasFootprint() {
		return this.root().ledger.footprintMin() != null;
	}

	public void setFootprint(BlockPos min, BlockPos max) {
		RoostBlockEntity root = this.root();
		root.ledger.setFootprint(min, max);
		root.setChanged();
	}

	/**
	 * Total resting spots: the block count plus a base extra, passed through every module in turn.
	 */
	public int slots() {
		RoostBlockEntity root = this.root();
		// Example: 3 blocks plus EXTRA_SLOTS 1 gives 4 before the modules adjust it. A module may
		// push the total below zero, hence the clamp.
		int slots = root.blockCount() + RoostTuning.EXTRA_SLOTS;
		for (RoostModule module : root.modules) slots = module.slots(root, slots);
		return Math.max(0, slots);
	}

	public int freeSlots() {
		// The ledger can hold more than slots() after a module shrinks capacity, so the difference
		// is clamped at 0.
		return Math.max(0, this.slots() - this.root().ledger.count());
	}

	/** Whether any module describes this roost by the given word. */
	public boolean describedAs(String alignmentId) {
		for (RoostModule module : this.root().modules) {
			if (module.describes(alignmentId)) return true;
		}
		return false;
	}

	/**
	 * Whether the given host's creatures may live in a block of this type. Defaults to the
	 * namespace of this block entity's type.
	 */
	protected boolean acceptsHost(String host) {
		return host.equals(BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(this.getType()).getNamespace());
	}

	/** Why this roost refuses the claimant, or {@code null} when it may claim it. */
	@Nullable
	public String refusal(FaunaBase claimant) {
		RoostBlockEntity root = this.root();
		if (!(root.level instanceof ServerLevel sl)) return "client side";
		if (!root.acceptsHost(SpeciesAssets.hostOf(claimant))) return "another mod's roost";
		// Modules refuse before the claim rule runs, so even a recent conqueror can be turned away
		// by a module.
		for (RoostModule module : root.modules) if (!module.accepts(root, claimant)) return "refused by " + module.id();
		return RoostClaimRule.refusal(new RoostClaimRule.Facts(
			root.ledger.holds(claimant.faunaId()),
			this.freeSlots(),
			claimant.isTame(),
			this.builtByOwnerOf(claimant),
			root.packWithAll(sl, claimant),
			root.conqueror(sl, claimant)));
	}

	/** Whether the roost was placed by the creature's owner. */
	public boolean builtByOwnerOf(FaunaBase body) {
		UUID owner = body.getOwnerUUID();
		return owner != null && owner.equals(this.placedBy());
	}

	/** Takes the claimant in when nothing refuses it. */
	public boolean claim(FaunaBase claimant) {
		RoostBlockEntity root = this.root();
		if (!(root.level instanceof ServerLevel sl)) return false;
		if (root.refusal(claimant) != null) return false;
		root.take(sl, claimant);
		return true;
	}

	/**
	 * Admits a creature on someone else's behalf, and says why not when it doesn't. Only a roost
	 * built by the creature's owner accepts an assignment.
	 */
	@Nullable
	public String assign(FaunaBase body) {
		RoostBlockEntity root = this.root();
		if (!(root.level instanceof ServerLevel sl)) return "client side";
		// Already holding counts as success, without a second take().
		if (root.ledger.holds(body.faunaId())) return null;
		if (!root.acceptsHost(SpeciesAssets.hostOf(body))) return "another mod's roost";
		// Unlike the claim rule, there is no conqueror bypass here, and the owner check applies to
		// wild creatures too.
		if (!root.builtByOwnerOf(body)) return "not built by its owner";
		if (root.freeSlots() <= 0) return "full";
		if (!root.packWithAll(sl, body)) return "held by a creature outside its pack";
		for (RoostModule module : root.modules) if (!module.accepts(root, body)) return "refused by " + module.id();
		root.take(sl, body);
		return null;
	}

	private void take(ServerLevel sl, FaunaBase claimant) {
		// The old roost lets go only if it is loaded. Otherwise its heartbeat drops the creature
		// later, once the creature's roost position no longer points there.
		BlockPos had = claimant.getRoostPosition();
		if (had != null && !had.equals(this.worldPosition) && sl.isLoaded(had)
			&& sl.getBlockEntity(had) instanceof RoostBlockEntity old) old.release(claimant.faunaId());

		this.ledger.add(claimant.faunaId(), sl.getGameTime());
		// This is the controller's position. The heartbeat also accepts member positions as home.
		claimant.setRoostPosition(this.worldPosition);
		for (RoostModule module : this.modules) module.onClaim(this, sl, claimant);
		this.setChanged();
	}

	/**
	 * The loser gives up its place, the winner is recorded as conqueror and claims the roost if it
	 * has none.
	 */
	public boolean forfeit(FaunaBase loser, FaunaBase winner) {
		RoostBlockEntity root = this.root();
		if (!(root.level instanceof ServerLevel sl) || !root.ledger.holds(loser.faunaId())) return false;
		root.release(loser.faunaId());
		if (root.worldPosition.equals(loser.getRoostPosition())) loser.setRoostPosition(null);
		// The conquest is recorded before the winner claims, so its refusal() sees it as
		// conqueror. The loser is already released, which frees its slot.
		root.ledger.setConquest(winner.faunaId(), sl.getGameTime());

		for (RoostModule module : root.modules) module.onForfeit(root, sl, loser.faunaId(), winner);

		// A winner that already has a roost is only recorded, not moved.
		if (winner.getRoostPosition() == null) root.claim(winner);
		root.setChanged();
		return true;
	}

	/** Whether the claimant won this roost within the conquest window. */
	private boolean conqueror(ServerLevel sl, FaunaBase claimant) {
		return claimant.faunaId().equals(this.ledger.conqueror())
			&& sl.getGameTime() - this.ledger.conqueredAt() <= RoostTuning.CONQUEST_WINDOW_TICKS;
	}

	public boolean release(UUID occupant) {
		RoostBlockEntity root = this.root();
		if (!(root.level instanceof ServerLevel sl) || !root.ledger.remove(occupant)) return false;
		for (RoostModule module : root.modules) module.onRelease(root, sl, occupant);
		root.setChanged();
		return true;
	}

	/** Marks an occupant as seen now. */
	public void seen(UUID occupant) {
		RoostBlockEntity root = this.root();
		if (root.level != null) root.ledger.seen(occupant, root.level.getGameTime());
	}

	/** Releases the newest occupants until the ledger fits the slots. */
	void trimToSlots() {
		List<UUID> held = this.ledger.occupants();
		// The occupants list is taken once, and count and slots are re-read each step. Releases go
		// through root(), so call this on the controller, whose ledger it reads.
		for (int i = held.size() - 1; i >= 0 && this.ledger.count() > this.slots(); i--) this.release(held.get(i));
	}

	/**
	 * Whether every occupant is loaded, of the claimant's species, and in a pack relation with the
	 * claimant both ways.
	 */
	private boolean packWithAll(ServerLevel sl, FaunaBase claimant) {
		for (UUID id : this.ledger.occupants()) {
			// An unloaded occupant blocks the claim. An empty roost admits anyone.
			if (!(sl.getEntity(id) instanceof FaunaBase occupant)) return false;
			if (!claimant.speciesId().equals(occupant.speciesId())) return false; // only one species per roost
			if (!pack(claimant, occupant) || !pack(occupant, claimant)) return false; // both must read the other as pack
		}
		return true;
	}

	/**
	 * Whether {@code who} reads {@code whom} as pack, from its representation of it or else its
	 * social band.
	 */
	private static boolean pack(FaunaBase who, FaunaBase whom) {
		FaunaMind mind = who.faunaMind();
		if (mind == null) return false;
		Representation rep = mind.knowledge().of(whom.faunaId());
		// An existing representation decides alone, even when its relation is null. The social
		// band is only asked when there is no representation.
		Relation reading = rep != null ? rep.relation() : mind.knowledge().social().band(whom.faunaId());
		return reading != null && reading.type() == RelationType.PACK;
	}

	/** Offers the interaction to every module in turn; the first that doesn't pass answers it. */
	public InteractionResult use(Player player, InteractionHand hand, ItemStack stack) {
		RoostBlockEntity root = this.root();
		// Module order is priority: the first result other than PASS ends the search.
		for (RoostModule module : root.modules) {
			InteractionResult result = module.use(root, player, hand, stack);
			if (result != InteractionResult.PASS) return result;
		}
		return InteractionResult.PASS;
	}

	/** Tells every module that a block joined or left the structure. */
	void blockChanged(ServerLevel sl, BlockPos pos, boolean added) {
		for (RoostModule module : this.modules) {
			if (added) module.onBlockAdded(this, sl, pos);
			else module.onBlockRemoved(this, sl, pos);
		}
	}

	public static void serverTick(Level level, BlockPos pos, BlockState state, RoostBlockEntity roost) {
		if (level instanceof ServerLevel sl) roost.tick(sl);
	}

	private void tick(ServerLevel sl) {
		long now = sl.getGameTime();
		if (this.loadedAt == Long.MIN_VALUE) {
			// occupants without a sighting count as seen at load time, so they aren't aged out at once
			this.loadedAt = now;
			this.ledger.stampUnseen(now);
		}
		// staggered by position so roosts don't all beat on the same tick
		if (Math.floorMod(now + this.worldPosition.hashCode(), RoostTuning.HEARTBEAT_TICKS) != 0) return;

		// every block, members included, keeps its POI registered
		this.registerPoi(sl);

		// Members keep their POI, but only a controller reviews occupants.
		if (this.isController()) this.heartbeat(sl, now);
	}

	/**
	 * Releases occupants that died, no longer call this roost home, are tame in a roost their owner
	 * didn't build, or don't share species and pack with those staying; marks the rest as seen and
	 * releases any not seen for too long.
	 */
	private void heartbeat(ServerLevel sl, long now) {
		List<FaunaBase> stayed = new ArrayList<>();
		for (UUID id : this.ledger.occupants()) {
			Entity entity = sl.getEntity(id);
			// An entity that isn't loaded is neither released nor marked seen, so it ages toward
			// STALE_TICKS.
			if (entity == null) {
				continue;
			}
			boolean left = !entity.isAlive();
			if (entity instanceof FaunaBase creature) {
				BlockPos home = creature.getRoostPosition();
				boolean here = home != null && (home.equals(this.worldPosition) || this.members.contains(home));
				left |= !here;
				left |= creature.isTame() && !this.builtByOwnerOf(creature);
				// Each creature is checked only against those kept before it, so in a mismatch the
				// one earlier in the ledger stays.
				for (FaunaBase earlier : stayed) {
					left |= !earlier.speciesId().equals(creature.speciesId())
						|| !pack(creature, earlier) || !pack(earlier, creature);
				}
				// The roost position is cleared only if it pointed at this structure, so a
				// creature that moved elsewhere keeps its new home.
				if (left && here) creature.setRoostPosition(null);
				if (!left) stayed.add(creature);
			}
			if (left) this.release(id);
			else this.ledger.seen(id, now);
		}
		// The stale sweep is skipped for the first interval after load, so stamps from
		// stampUnseen() are not judged right away.
		if (now - this.loadedAt > RoostTuning.HEARTBEAT_TICKS) {
			for (UUID id : this.ledger.unseenSince(now - RoostTuning.STALE_TICKS)) this.release(id);
		}

		for (RoostModule module : this.modules) module.onHeartbeat(this, sl);
	}

	/** Registers this block's POI if its state has a POI type and none is registered here yet. */
	private void registerPoi(ServerLevel sl) {
		PoiTypes.forState(this.getBlockState()).ifPresent(
			type -> {
				PoiManager poi = sl.getPoiManager();
				// The POI is added only where none is registered, so repeated heartbeats don't
				// register it twice.
				if (poi.getType(this.worldPosition).isEmpty()) poi.add(this.worldPosition, type);
			});
	}

	// --- persistence ---

	/** Hook to rewrite older saved keys into the current shape before loading. */
	protected void upgrade(CompoundTag tag) {}

	/** The ledger and each module's state, the modules nested under their ids. */
	CompoundTag saveState() {
		CompoundTag tag = new CompoundTag();
		this.ledger.save(tag);
		CompoundTag all = new CompoundTag();
		for (RoostModule module : this.modules) {
			CompoundTag own = new CompoundTag();
			module.save(own);
			all.put(module.id(), own);
		}
		tag.put("Modules", all);
		return tag;
	}

	void loadState(CompoundTag tag) {
		this.ledger.load(tag);
		CompoundTag all = tag.getCompound("Modules");
		// A module with no saved entry gets an empty compound from getCompound().
		for (RoostModule module : this.modules) module.load(all.getCompound(module.id()));
		this.setChanged();
	}

	/** Takes over another roost's occupants that this one doesn't hold yet. */
	void absorbOccupants(RoostBlockEntity other) {
		for (UUID id : other.ledger.occupants()) {
			// Absorbed occupants count as claimed now. Without a level, nothing is taken over.
			if (!this.ledger.holds(id) && this.level != null) this.ledger.add(id, this.level.getGameTime());
		}
		this.setChanged();
	}

	private void saveRoost(CompoundTag tag) {
		tag.merge(this.saveState());

		// A missing Controller key on load makes the block a controller, and a missing Members
		// list makes the member set empty.
		if (this.controllerPos != null) tag.putLong("Controller", this.controllerPos.asLong());
		if (!this.members.isEmpty()) {
			ListTag list = new ListTag();
			for (BlockPos p : this.members) list.add(LongTag.valueOf(p.asLong()));
			tag.put("Members", list);
		}
	}

	private void loadRoost(CompoundTag tag) {
		// upgrade() runs first, so rewritten keys reach the ledger, the modules and the structure
		// fields alike.
		this.upgrade(tag);
		this.loadState(tag);
		this.controllerPos = tag.contains("Controller") ? BlockPos.of(tag.getLong("Controller")) : null;
		this.members.clear();
		for (Tag t : tag.getList("Members", Tag.TAG_LONG)) {
			this.members.add(BlockPos.of(((LongTag) t).getAsLong()));
		}
	}

	@Override
	protected void saveAdditional(CompoundTag tag, HolderLookup.Provider reg) {
		super.saveAdditional(tag, reg);
		this.saveRoost(tag);
	}

	@Override
	protected void loadAdditional(CompoundTag tag, HolderLookup.Provider reg) {
		super.loadAdditional(tag, reg);
		this.loadRoost(tag);
	}
}

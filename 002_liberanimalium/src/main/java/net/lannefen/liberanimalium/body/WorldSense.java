package net.lannefen.liberanimalium.body;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.fauna.api.AnimalHandle;
import net.lannefen.liberanimalium.fauna.api.Kind;
import net.lannefen.liberanimalium.fauna.api.PoseFlag;
import net.lannefen.liberanimalium.fauna.api.SensedBody;
import net.lannefen.liberanimalium.fauna.api.SensedItem;
import net.lannefen.liberanimalium.fauna.api.Terrain;
import net.lannefen.liberanimalium.interop.Decks;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.TridentItem;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Senses the world around a mob on behalf of its cognition: sight, ground, water and items.
 */
public final class WorldSense {

   /** Small lift applied when converting a deck floor position to a block. */
   private static final double DECK_ROUNDING = 0.01;

   /** How far below the starting height the ground scans look. */
   private static final int GROUND_SCAN_DOWN = 8;

   /** How far above the starting height the standable scan looks. */
   private static final int STANDABLE_SCAN_UP = 8;

   private final Mob self;
   private final AnimalHandle handle;
   private final Appraisal appraisal;

   /**
    * Judges the worth of items and what other beings offer.
    */
   public interface Appraisal {

      /** How much this item is wanted, 0 for not at all. */
      float craving(ItemStack stack);

      /** Whether this item is something to eat. */
      boolean isFood(ItemStack stack);

      /** The food another being holds out, or an empty stack. */
      ItemStack heldFood(LivingEntity other);

      /** Whether this being wants to be approached and touched. */
      boolean wantsTouchFrom(LivingEntity other);

      /**
       * Wants nothing and offers nothing, so scanItems returns an empty list with it.
       */
      Appraisal NOTHING = new Appraisal() {
         @Override
         public float craving(ItemStack stack) {
            return 0F;
         }

         @Override
         public boolean isFood(ItemStack stack) {
            return false;
         }

         @Override
         public ItemStack heldFood(LivingEntity other) {
            return ItemStack.EMPTY;
         }

         @Override
         public boolean wantsTouchFrom(LivingEntity other) {
            return false;
         }
      };
   }

   public WorldSense(Mob self, AnimalHandle handle, Appraisal appraisal) {
      this.self = self;
      this.handle = handle;
      this.appraisal = appraisal;
   }

   /** Whether a collider clip between two points hits nothing. */
   public boolean lineOfSight(Vec3 from, Vec3 to) {
      var hit = self.level().clip(new ClipContext(from, to,
            ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, self));
      return hit.getType() == HitResult.Type.MISS;
   }

   /**
    * Line of sight that passes through fences and fence gates. Each hit on a fence or gate
    * restarts the clip just past the far side of that block, for at most eight passes.
    */
   public boolean sightLine(Vec3 from, Vec3 to) {
      var start = from;
      // Each pass resumes just past the fence or gate it hit, so a run of more than eight such
      // blocks reads as blocked, as does reaching the loop's end.
      for (int i = 0; i < 8; i++) {
         var hit = self.level().clip(new ClipContext(start, to, ClipContext.Block.VISUAL,
            ClipContext.Fluid.NONE, self));
         if (hit.getType() == HitResult.Type.MISS) {
            return true;
         }
         var at = hit.getBlockPos();
         var state = self.level().getBlockState(at);
         if (!state.is(BlockTags.FENCES) && !state.is(BlockTags.FENCE_GATES)) {
            return false;
         }
         // Clipping the block's box from the target back toward the start gives the point where
         // the ray leaves the block on its far side.
         var exit = new AABB(at).clip(to, start);
         if (exit.isEmpty()) {
            return false;
         }
         // The nudge of 0.001 along the ray moves the start off the exit face, so the next clip
         // does not hit the same block again.
         start = exit.get().add(to.subtract(start).normalize().scale(1.0E-3));
      }
      return false;
   }

   /** Whether the mob's own eye can see the handle's eye, computed once per tick. */
   public boolean headClear() {
      // The tick starts at Integer.MIN_VALUE so the first call always computes.
      if (headClearTick != self.tickCount) {
         headClearTick = self.tickCount;
         headClear = lineOfSight(self.getEyePosition(), handle.eyePosition());
      }
      return headClear;
   }

   private int headClearTick = Integer.MIN_VALUE;
   private boolean headClear = true;

   /** Height of a chest lid above the block's bottom. */
   private static final double CHEST_LID = 0.875;
   /** Gap kept between the lid and the body standing on it. */
   private static final double LID_CLEARANCE = 0.001;

   public Terrain terrain() {
      return new Terrain() {
         @Override
         public boolean solid(BlockPos pos) {
            return !self.level().getBlockState(pos).getCollisionShape(self.level(), pos).isEmpty();
         }

         @Override
         public boolean fluid(BlockPos pos) {
            return !self.level().getFluidState(pos).isEmpty();
         }

         @Override
         public int skyLight(BlockPos pos) {
            return self.level().getBrightness(LightLayer.SKY, pos);
         }

         @Override
         public boolean standable(BlockPos pos) {
            // True only when the nearest standable block is this exact block, so a nearby floor
            // does not count.
            return pos.equals(findStandableNear(pos));
         }

         @Override
         public float danger(Vec3 at) {
            // no danger sources are tracked
            return 0F;
         }

         /** Whether the body fits standing on the lid of a chest at this position. */
         @Override
         public boolean chestTop(BlockPos pos) {
            if (!(self.level().getBlockState(pos).getBlock() instanceof net.minecraft.world.level.block.ChestBlock)) {
               return false;
            }
            var seat = new Vec3(pos.getX() + 0.5,
               pos.getY() + CHEST_LID + LID_CLEARANCE, pos.getZ() + 0.5);
            // The body's box is moved so its position lands centred on the lid, 0.001 above its
            // height of 0.875.
            return self.level().noCollision(self,
               self.getBoundingBox().move(seat.subtract(self.position())));
         }
      };
   }

   /** Whether the body's box would be blocked at a point. */
   public boolean isBlockedAt(Vec3 point) {
      // The shift is taken from the handle's body position, so the box is tested as if moved from
      // there to the point.
      if (blockedAt(point.subtract(handle.bodyPosition()))) {
         return true;
      }
      // also test the matching spot on a deck the mob rides
      var deck = Decks.of(self);
      var place = deck == null ? null : Decks.place(deck, point);
      return place != null && blockedAt(place.subtract(handle.bodyPosition()));
   }

   /** Whether the body's box, moved by a shift, collides even after a step up. */
   private boolean blockedAt(Vec3 shift) {
      var box = self.getBoundingBox().move(shift);
      if (self.level().noCollision(self, box)) {
         return false;
      }
      // an obstacle the body can step up onto does not block
      var stepped = box.move(0, self.maxUpStep(), 0);
      // Not blocked when the same box lifted by the step height is free.
      return !self.level().noCollision(self, stepped);
   }

   /**
    * The height of dry ground with headroom near a point, scanning down from {@code fromY} plus the
    * larger of the step height and {@code maxRise}; NaN if none. On a deck the scan runs in the
    * deck's frame and the result is converted back to the world.
    */
   public double groundHeightNear(Vec3 point, double fromY, double maxRise) {
      var deck = Decks.of(self);
      var place = deck == null ? null : Decks.place(deck, new Vec3(point.x, fromY, point.z));
      if (place == null) {
         return column(point.x, point.z, fromY, maxRise);
      }
      double height = column(place.x, place.z, place.y, maxRise);
      if (Double.isNaN(height)) {
         return Double.NaN;
      }
      var ground = Decks.world(deck, new Vec3(place.x, height, place.z));
      return ground == null ? Double.NaN : ground.y;
   }

   /** Scans a block column downward for a dry floor with room for the body above it. */
   private double column(double px, double pz, double fromY, double maxRise) {
      var level = self.level();
      int x = Mth.floor(px);
      int z = Mth.floor(pz);
      // Example: fromY 64.2, step 0.6, maxRise 0 gives top 64 and bottom 56; the scan can return a
      // height up to the step height above the start.
      int top = Mth.floor(fromY + Math.max(self.maxUpStep(), maxRise));
      int bottom = Mth.floor(fromY) - GROUND_SCAN_DOWN;
      // At least one block of headroom; a body 1.3 high needs two clear blocks above the floor.
      int headroom = Math.max(1, (int) Math.ceil(self.getBbHeight()));
      var cursor = new BlockPos.MutableBlockPos();
      for (int y = top; y >= bottom; y--) {
         cursor.set(x, y - 1, z);
         if (!blocks(level, cursor) || !level.getFluidState(cursor).isEmpty()) {
            continue; // the floor must be solid and dry
         }
         boolean clear = true;
         for (int h = 0; h < headroom; h++) {
            cursor.set(x, y + h, z);
            if (blocks(level, cursor)) {
               clear = false;
               break;
            }
         }
         if (clear) {
            // The result is the whole-block y the body would stand at, the bottom of the first
            // clear block above the floor.
            return y;
         }
      }
      return Double.NaN;
   }

   /** Whether a block collides, treating open doors as passable. */
   static boolean blocks(net.minecraft.world.level.BlockGetter level, BlockPos pos) {
      var state = level.getBlockState(pos);
      // Only the open state counts; a closed door falls through to its collision shape.
      if (state.getBlock() instanceof DoorBlock && state.getValue(DoorBlock.OPEN)) {
         return false; // open doors are passable
      }
      return !state.getCollisionShape(level, pos).isEmpty();
   }

   /**
    * Open water in the column at {@code approx}: its surface, or the middle of the water when
    * diving. null when there is no water in reach or the surface is capped by a full block.
    */
   @Nullable
   public BlockPos findSwimmableNear(BlockPos approx, boolean dive) {
      var level = self.level();
      // Never less than 8 blocks down, even for a short navigation range; the scan also starts 8
      // blocks above approx.
      int reach = Math.max(8, (int) handle.navRange());
      var at = new BlockPos.MutableBlockPos(approx.getX(), approx.getY(), approx.getZ());
      int top = Integer.MIN_VALUE;
      int bottom = Integer.MIN_VALUE; // the deepest water block of the first run found
      for (int y = approx.getY() + 8; y >= approx.getY() - reach; y--) {
         at.setY(y);
         if (level.getFluidState(at).is(FluidTags.WATER)) {
            if (top == Integer.MIN_VALUE) {
               top = y;
            }
            bottom = y;
         } else if (top != Integer.MIN_VALUE) {
            // Water further down, below a dry gap, is ignored once a run has been found.
            break; // only the first continuous run of water counts
         }
      }
      if (top == Integer.MIN_VALUE) {
         return null;
      }
      at.setY(top + 1);
      // Only a full collision block caps the water; a partial block above the surface still allows
      // swimming there.
      if (level.getBlockState(at).isCollisionShapeFullBlock(level, at)) {
         return null; // the water is capped by a full block
      }
      // Integer division rounds toward zero: a run from 70 down to 63 dives to 66.
      return new BlockPos(approx.getX(), dive ? (top + bottom) / 2 : top, approx.getZ());
   }

   /**
    * The nearest block the body could stand on near {@code approx}, searched in the deck's frame
    * when the mob rides one; null if none.
    */
   @Nullable
   public BlockPos findStandableNear(BlockPos approx) {
      var deck = Decks.of(self);
      if (deck == null) {
         return standableNear(approx);
      }
      var onDeck = deckBlock(deck, approx);
      if (onDeck == null) {
         return null;
      }
      // convert the deck block back into world space
      var world = Decks.world(deck, Vec3.atBottomCenterOf(onDeck));
      // The 0.01 lift keeps a converted floor height that comes back a hair under a whole number
      // from landing in the block below.
      return world == null ? null : BlockPos.containing(world.add(0, DECK_ROUNDING, 0));
   }

   /** Whether the mob rides a deck. */
   public boolean onDeck() {
      return Decks.of(self) != null;
   }

   /** The standable deck block for a world position, or null when not on a deck. */
   @Nullable
   public BlockPos deckGoal(BlockPos world) {
      var deck = Decks.of(self);
      return deck == null ? null : deckBlock(deck, world);
   }

   /** Projects a world block into the deck's frame and finds a standable block there. */
   @Nullable
   private BlockPos deckBlock(Object deck, BlockPos world) {
      var place = Decks.place(deck, Vec3.atBottomCenterOf(world));
      return place == null ? null : standableNear(BlockPos.containing(place.add(0, DECK_ROUNDING, 0)));
   }

   @Nullable
   private BlockPos standableNear(BlockPos approx) {
      var level = self.level();
      int scanDown = Math.max(GROUND_SCAN_DOWN, (int) handle.navRange());
      var y = net.lannefen.liberanimalium.body.nav.pathfinding.VerticalScan.nearestStandableY(
         approx.getX(), approx.getY(), approx.getZ(), scanDown, STANDABLE_SCAN_UP,
         (x, yy, z) -> standableAt(level, x, yy, z), (x, yy, z) -> openAt(level, x, yy, z));
      // a flying mob high above the terrain searches again around the surface height
      if (y == null && handle.currentMode() == net.lannefen.liberanimalium.fauna.api.MoveMode.AIR) {
         int top = level.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
            approx.getX(), approx.getZ());
         // The second scan runs only when the heightmap top lies below the range the first scan
         // covered.
         if (top < approx.getY() - scanDown) {
            // Searched within STANDABLE_SCAN_UP on both sides of the surface height instead of
            // around approx.
            y = net.lannefen.liberanimalium.body.nav.pathfinding.VerticalScan.nearestStandableY(
               approx.getX(), top, approx.getZ(), STANDABLE_SCAN_UP, STANDABLE_SCAN_UP,
               (x, yy, z) -> standableAt(level, x, yy, z), (x, yy, z) -> openAt(level, x, yy, z));
         }
      }
      return y == null ? null : new BlockPos(approx.getX(), y, approx.getZ());
   }

   /**
    * How far a point sits above the ground or fluid beneath it; the full scan depth when no ground
    * is found.
    */
   public double airGapBelow(Vec3 point) {
      double support = groundHeightNear(point, point.y, 0);
      // No ground within the scan counts as a gap of GROUND_SCAN_DOWN blocks, never NaN.
      double gap = Double.isNaN(support) ? GROUND_SCAN_DOWN : Math.max(0, point.y - support);
      // a fluid above the found ground shortens the gap
      var level = self.level();
      var cursor = new BlockPos.MutableBlockPos();
      int x = Mth.floor(point.x);
      int z = Mth.floor(point.z);
      for (int y = Mth.floor(point.y); y >= Mth.floor(point.y - gap); y--) {
         cursor.set(x, y, z);
         if (!level.getFluidState(cursor).isEmpty()) {
            // The fluid block's top is taken as y + 1: a point at 70.5 over water at 68 has a gap
            // of 1.5, never more than the ground gap.
            return Math.max(0, Math.min(gap, point.y - (y + 1)));
         }
      }
      return gap;
   }

   /** Whether water lies at or just beneath {@code point} before any solid block. */
   public boolean overWater(Vec3 point) {
      var level = self.level();
      var cursor = new BlockPos.MutableBlockPos();
      int top = Mth.floor(point.y);
      // Five blocks are tested, from the point's own block down to four below.
      for (int y = top; y >= top - WATER_SCAN_DOWN; y--) {
         cursor.set(Mth.floor(point.x), y, Mth.floor(point.z));
         // Water is tested before collision, so a block that is both water and solid counts as
         // water.
         if (level.getFluidState(cursor).is(FluidTags.WATER)) {
            return true;
         }
         if (!level.getBlockState(cursor).getCollisionShape(level, cursor).isEmpty()) {
            return false; // solid ground comes first
         }
      }
      return false;
   }

   /** How many blocks below a point {@link #overWater} looks. */
   private static final int WATER_SCAN_DOWN = 4;

   /** Every living being within reach, read fresh this tick. */
   public List<SensedBody> scanNearby(double radius) {
      // Only the server senses; a client-side level yields an empty list.
      if (!(self.level() instanceof ServerLevel serverLevel)) {
         return List.of();
      }
      var senses = handle.senses();
      var eye = handle.eyePosition();
      var facing = handle.sightDirection();
      List<SensedBody> out = new java.util.ArrayList<>();
      for (var other : livingInSight(radius)) {
         var at = other.blockPosition();
         // The brighter of block and sky light at the body's block.
         int light = Math.max(serverLevel.getBrightness(LightLayer.BLOCK, at),
            serverLevel.getBrightness(LightLayer.SKY, at));
         var body = new SensedBody(
            other.getUUID(),
            kindOf(other),
            other.position(),
            other.getEyePosition(),
            other.getBbWidth(),
            other.getBbHeight(),
            other.isShiftKeyDown(),
            other instanceof AnimalHandle animal && animal.hasPose(PoseFlag.STARTLED),
            other.isInWater(),
            light,
            true,
            heldMenace(other),
            Mth.clamp(other.getArmorValue() / 20.0F, 0.0F, 1.0F),
            other instanceof TamableAnimal tame && tame.getOwnerUUID() != null,
            leashHolder(other),
            tetheredTo(other),
            providedBy(other),
            other instanceof AnimalHandle animal && animal.hasPose(PoseFlag.PLAYFUL),
            leads(other),
            other instanceof Player || other instanceof AnimalHandle,
            other instanceof Mob mob && mob.getTarget() == self
         );
         // the cheap sense test runs first; rays are cast only for bodies the senses could notice
         boolean worthTheRay = net.lannefen.liberanimalium.fauna.sense.SightSense.sees(senses, eye, facing, body);
         // Short-circuiting keeps rays from being cast for bodies the sense test rejects, or when
         // the mob's own head is blocked; such bodies are still listed, marked as unseen.
         out.add(worthTheRay && headClear() && sightLine(eye, other.getEyePosition()) ? body : body.withLineOfSight(false));
      }
      return out;
   }

   /** The sight candidates, cached for the current tick and radius. */
   private List<LivingEntity> livingInSight(double radius) {
      // Cached per tick and radius; a second call with the same radius in the same tick, such as
      // from scanItems, returns the same list without a new entity query.
      if (livingInSightTick == self.tickCount && livingInSightRadius == radius && livingInSight != null) {
         return livingInSight;
      }
      livingInSight = self.level().getEntitiesOfClass(LivingEntity.class, self.getBoundingBox().inflate(radius),
         this::isSightCandidate);
      livingInSightTick = self.tickCount;
      livingInSightRadius = radius;
      return livingInSight;
   }

   private List<LivingEntity> livingInSight;
   private int livingInSightTick = Integer.MIN_VALUE;
   private double livingInSightRadius = Double.NaN;

   private boolean isSightCandidate(LivingEntity other) {
      if (other == self || !other.isAlive()) {
         return false;
      }
      // creative and spectator players are ignored
      if (other instanceof Player player && (player.isCreative() || player.isSpectator())) {
         return false;
      }
      // incapacitated beings are not sensed
      return !(other instanceof net.lannefen.liberanimalium.fauna.api.AnimalHandle animal) || !animal.incapacitated();
   }

   /** Items worth taking on that are in sight, plus food held out and requests for touch. */
   public List<SensedItem> scanItems(double radius) {
      if (!(self.level() instanceof ServerLevel)) {
         return List.of();
      }
      List<SensedItem> out = new java.util.ArrayList<>();
      for (var entity : self.level().getEntitiesOfClass(ItemEntity.class,
            self.getBoundingBox().inflate(radius), Entity::isAlive)) {
         // items in water are skipped
         if (entity.isInWater()) {
            continue;
         }
         // skip the mob's own hoard
         var pile = entity.getPersistentData();
         // Only the hoard stamped with this mob's UUID is skipped; other mobs' hoards are sensed
         // like any item.
         if (pile.hasUUID(HOARD_TAG) && self.getUUID().equals(pile.getUUID(HOARD_TAG))) {
            continue;
         }
         var stack = entity.getItem();
         float craving = appraisal.craving(stack);
         if (craving <= 0F) {
            continue;
         }
         // The ray aims 0.25 above the item's position rather than at its base.
         if (!sightLine(handle.eyePosition(), entity.position().add(0, 0.25, 0))) {
            continue;
         }
         out.add(new SensedItem(entity.getUUID(), entity.position(),
            appraisal.isFood(stack), craving, null,
            entity.getOwner() == null ? null : entity.getOwner().getUUID()));
      }
      // keep only the 16 nearest items
      if (out.size() > 16) {
         var here = handle.bodyPosition();
         out.sort(java.util.Comparator.comparingDouble(item -> item.position().distanceToSqr(here)));
         out = new java.util.ArrayList<>(out.subList(0, 16));
      }
      // food held out and requests for touch are added as items, without a sight check
      for (var other : livingInSight(radius)) {
         // A single being can add both an offered-food entry and a touch entry, each carrying its
         // own UUID as the source.
         var offered = appraisal.heldFood(other);
         if (!offered.isEmpty()) {
            out.add(new SensedItem(other.getUUID(), other.position(), true,
               appraisal.craving(offered), other.getUUID(), null));
         }
         if (appraisal.wantsTouchFrom(other)) {
            out.add(new SensedItem(other.getUUID(), other.position(), false, 1f, other.getUUID(), null));
         }
      }
      return out;
   }

   /**
    * A body's kind: its registry key and tags, resolved once per entity type and cached, marked as
    * the mob's own kind when the types match.
    */
   public Kind kindOf(Entity other) {
      // The cache is static and shared by every mob, so stored kinds always carry false; the
      // own-kind flag is set per call.
      var base = KINDS.computeIfAbsent(other.getType(), type -> {
         var key = net.lannefen.liberanimalium.platform.registry.Regs.entityTypeKey(type);
         var tags = net.lannefen.liberanimalium.platform.registry.Regs.entityTypeHolder(type)
            .map(holder -> holder.tags()
               .map(tag -> "#" + tag.location())
               .collect(java.util.stream.Collectors.toUnmodifiableSet()))
            .orElse(java.util.Set.of());
         // A missing registry key becomes an empty type key; tag names carry a leading "#".
         return new Kind(key == null ? "" : key.toString(), tags, false);
      });
      return other.getType() == self.getType() ? new Kind(base.typeKey(), base.tags(), true) : base;
   }

   private static final java.util.Map<net.minecraft.world.entity.EntityType<?>, Kind> KINDS = new java.util.concurrent.ConcurrentHashMap<>();

   private static float heldMenace(LivingEntity other) {
      return Math.max(itemMenace(other.getMainHandItem().getItem()),
         itemMenace(other.getOffhandItem().getItem()));
   }

   private List<Kind> leads(LivingEntity other) {
      if (!(other instanceof Player player)) {
         return List.of();
      }
      var led = player.level().getEntitiesOfClass(net.minecraft.world.entity.Mob.class,
         player.getBoundingBox().inflate(LEAD_REACH),
         follower -> follower.isLeashed() && follower.getLeashHolder() == player);
      if (led.isEmpty()) {
         return List.of();
      }
      var kinds = new java.util.ArrayList<Kind>(led.size());
      for (var mob : led) {
         kinds.add(kindOf(mob));
      }
      return kinds;
   }

   /** Radius searched for mobs a player leads. */
   private static final double LEAD_REACH = 10.0;

   @Nullable
   private static UUID leashHolder(LivingEntity other) {
      // Only a player holding the leash yields a UUID; other holders give null.
      return other instanceof Mob mob && mob.isLeashed()
         ? (mob.getLeashHolder() instanceof Player player ? player.getUUID() : null) : null;
   }

   /** Whether a mob is leashed to a fence knot rather than held. */
   private static boolean tetheredTo(LivingEntity other) {
      return other instanceof Mob mob
         && mob.isLeashed()
         && mob.getLeashHolder() instanceof net.minecraft.world.entity.decoration.LeashFenceKnotEntity;
   }

   /** The UUID stored under {@link #PROVIDED_BY_KEY} in a being's persistent data, if any. */
   @Nullable
   private static UUID providedBy(LivingEntity other) {
      var data = other.getPersistentData();
      return data.hasUUID(PROVIDED_BY_KEY) ? data.getUUID(PROVIDED_BY_KEY) : null;
   }

   /**
    * Key read from a being's persistent data; its UUID is reported as the provider of the sensed
    * body.
    */
   public static final String PROVIDED_BY_KEY = "liberanimalium:provided_by";

   /** Persistent-data key marking an item pile as a mob's own hoard. */
   private static final String HOARD_TAG = "LiberAnimaliumHoard";

   private static float itemMenace(Item item) {
      if (item instanceof SwordItem || item instanceof AxeItem || item instanceof TridentItem) {
         return 0.5F;
      }
      if (item instanceof ShieldItem) {
         return 0.25F;
      }
      // Any held item other than air adds 0.15; weapons 0.5, shields 0.25, and the higher hand
      // wins.
      return item == Items.AIR ? 0 : 0.15F;
   }

   /** Clears the per-type kind cache. */
   public static void forgetKinds() {
      // Entries are rebuilt on the next kindOf for each type.
      KINDS.clear();
   }

   /** A dry block with solid ground below and room for the body. */
   private boolean standableAt(Level level, int x, int y, int z) {
      var pos = new BlockPos(x, y, z);
      if (!level.getFluidState(pos).isEmpty()) {
         return false;
      }
      var below = pos.below();
      // Any collision shape below counts as ground, not only a full block.
      if (level.getBlockState(below).getCollisionShape(level, below).isEmpty()) {
         return false;
      }
      return openAt(level, x, y, z);
   }

   /** Whether the body's box, centred on the block, collides with nothing. */
   private boolean openAt(Level level, int x, int y, int z) {
      // The box is centred on the block horizontally and its bottom placed at the block's bottom.
      var box = self.getBoundingBox().move(x + 0.5 - self.getX(), y - self.getY(), z + 0.5 - self.getZ());
      return level.noCollision(self, box);
   }

}

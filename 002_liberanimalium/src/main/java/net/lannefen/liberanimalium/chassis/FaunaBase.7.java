package net.lannefen.liberanimalium.chassis;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import mod.azure.azurelib.common.animation.AzAnimatorAccessor;
import net.lannefen.liberanimalium.anim.rig.RiggedBody;
import net.lannefen.liberanimalium.body.SpeciesAssets;
import net.lannefen.liberanimalium.body.data.CrippledFeature;
import net.lannefen.liberanimalium.body.grip.Grip;
import net.lannefen.liberanimalium.body.locomotion.ClimbEngine;
import net.lannefen.liberanimalium.body.locomotion.LocomotionMode;
import net.lannefen.liberanimalium.body.locomotion.LocomotionOrchestrator;
import net.lannefen.liberanimalium.body.locomotion.ModeChangeCause;
import net.lannefen.liberanimalium.body.locomotion.Plunge;
import net.lannefen.liberanimalium.body.locomotion.RiderSteeringSource;
import net.lannefen.liberanimalium.body.locomotion.SteeringIntent;
import net.lannefen.liberanimalium.body.locomotion.WalkEngine;
import net.lannefen.liberanimalium.body.locomotion.transition.LocomotionTransition;
import net.lannefen.liberanimalium.body.physics.PhysicsSheet;
import net.lannefen.liberanimalium.body.state.TransportMode;
import net.lannefen.liberanimalium.body.stats.FaunaProfile;
import net.lannefen.liberanimalium.body.stats.TamingStage;
import net.lannefen.liberanimalium.chassis.component.BondingLedgerComponent;
import net.lannefen.liberanimalium.chassis.component.CombatComponent;
import net.lannefen.liberanimalium.chassis.component.FaunaComponentRegistry;
import net.lannefen.liberanimalium.chassis.component.FaunaFlightRotationComponent;
import net.lannefen.liberanimalium.chassis.component.GripComponent;
import net.lannefen.liberanimalium.chassis.component.RiderInputComponent;
import net.lannefen.liberanimalium.chassis.component.ThrottleComponent;
import net.lannefen.liberanimalium.chassis.component.interaction.IFaunaInteractionHandler;
import net.lannefen.liberanimalium.fauna.api.AnimalHandle;
import net.lannefen.liberanimalium.fauna.api.Arms;
import net.lannefen.liberanimalium.fauna.api.Delivery;
import net.lannefen.liberanimalium.fauna.api.ExpressionKey;
import net.lannefen.liberanimalium.fauna.api.Gullet;
import net.lannefen.liberanimalium.fauna.api.Halter;
import net.lannefen.liberanimalium.fauna.api.MoveIntent;
import net.lannefen.liberanimalium.fauna.api.Wings;
import net.lannefen.liberanimalium.fauna.core.FaunaMind;
import net.lannefen.liberanimalium.interop.Decks;
import net.lannefen.liberanimalium.spawn.DespawnRule;
import net.lannefen.liberanimalium.spawn.SpawnSettings;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.PlayerRideableJumping;
import net.minecraft.world.entity.Saddleable;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/**
 * Базовый класс живого существа мода.
 * <p>
 * Bond/taming живут на {@link BondingLedgerComponent}; {@link TamingStage} выводится из него через {@link #stageFor}.
 */
public abstract class FaunaBase extends TamableAnimal implements AzAnimatorAccessor<UUID, FaunaBase>,
		Saddleable, PlayerRideableJumping,
		AnimalHandle, Decks.Standing, Gullet, Wings, Arms, Halter,
		RiggedBody {
	public final FaunaComponentRegistry componentRegistry;

	/**
	 * Rider-steering source: builds ground / swim / flight / climb intents from the controlling rider.
	 * Used by {@link #travelTimed} when the rider steers on this side.
	 */
	private final RiderSteeringSource riderSource = new RiderSteeringSource(this);

	/**
	 * Per-species profile; supplies which locomotion modes the species has at all.
	 */
	private FaunaProfile profile;

	/**
	 * Right-click interaction handlers — см. {@link IFaunaInteractionHandler}. Tried in order until one does not pass.
	 */
	private final List<IFaunaInteractionHandler> interactionHandlers = new ArrayList<>();

	/** The animal's mind. */
	private FaunaMind faunaMind;

	/** One-shot: the current airborne burst is a hop-launch. Cleared in {@link #travelTimed}. */
	private boolean hopLaunch;
	/** Airborne phase of a hop; cleared on landing. */
	private boolean hopAirborne;
	/** Mid-hop lock: motion keeps the launch velocity under gravity. Cleared on landing or in water/lava. */
	private boolean leaping;
	/** The current boost was entered from flight; cleared once boosting stops. */
	private boolean boostFromFlight;
	/** HOP_FALL already fired this arc. */
	private boolean hopFalling;

	/** Latest fauna intent; null = none. */
	@org.jetbrains.annotations.Nullable private MoveIntent faunaIntent;

	/**
	 * While > 0 the animal stands still on the ground unless a rider steers it.
	 */
	private int callHold;

	/**
	 * Синхронизированный held-item.
	 */
	private static final net.minecraft.network.syncher.EntityDataAccessor<net.minecraft.world.item.ItemStack>
			DATA_CARRIED_ITEM = net.minecraft.network.syncher.SynchedEntityData.defineId(FaunaBase.class,
			net.minecraft.network.syncher.EntityDataSerializers.ITEM_STACK);

	/**
	 * Synced roost anchor, if any.
	 */
	public static final net.minecraft.network.syncher.EntityDataAccessor<java.util.Optional<net.minecraft.core.BlockPos>>
			DATA_ROOST_POS = net.minecraft.network.syncher.SynchedEntityData.defineId(FaunaBase.class,
			net.minecraft.network.syncher.EntityDataSerializers.OPTIONAL_BLOCK_POS);

	// ==================== Wing-trail ====================

	/**
	 * Per-instance wing-trail manager, created on first access via {@link #getWingTrailManager}.
	 */
	private net.lannefen.liberanimalium.render.vfx.FaunaWingTrailManager wingTrailManager;

	/** Travel branch taken last tick; set in {@link #travelTimed}. */
	private String lastTravelBranch = "none";

	/** Ticks spent unwatched, for the despawn clock. */
	private int unwatchedTicks;

	/**
	 * Fall catch: an animal falling more than 6 blocks that can fly switches to flight and
	 * pitches along its fall.
	 */
	private void catchFall() {
		// No catch while grounded, at 6 blocks of fall or less, already airborne, unable to fly,
		// climbing, in water or mid-transition.
		if (onGround() || fallDistance <= 6 || getTransportMode() == TransportMode.AIRBORNE || !supportsFlying()
				|| isClimbing() || isInWater() || getLocomotionOrchestrator().isTransitionActive()) {
			return;
		}
		getLocomotionOrchestrator().requestMode(LocomotionMode.FLY, ModeChangeCause.FALL);
		// requestMode may leave the animal out of flight, for example when the transition is
		// refused. Pitch and throttle are only touched once it really flies.
		if (!isFlying()) {
			return;
		}
		// Pitch follows the velocity. Falling straight down (y = -1, horizontal 0) gives atan2(1,
		// 0) = 90°. Equal drop and drift (y = -1, horizontal 1) gives 45°. A rising velocity gives
		// a negative pitch.
		Vec3 v = getDeltaMovement();
		// Pitch along the current fall direction.
		setXRot(Mth.clamp((float) Math.toDegrees(Math.atan2(-v.y, v.horizontalDistance())), -90, 90));
		// Setting the previous pitch to the new one keeps render interpolation from sweeping from
		// the old pitch to the fall pitch over one frame.
		xRotO = getXRot();
		var throttle = componentRegistry.get(ThrottleComponent.class);
		if (throttle != null) {
			throttle.catchFall(v.length());
		}
		var dfrc = componentRegistry.get(FaunaFlightRotationComponent.class);
		if (dfrc != null && level().isClientSide()) {
			armThreeD(dfrc);
		}
	}

	/**
	 * Travel dispatch: hop bookkeeping, QTE and call freezes, riding as a passenger, being held,
	 * the fauna intent, rider steering, and finally vanilla travel.
	 */
	private void travelTimed(Vec3 travelVector) {
		lastTravelBranch = "none";
		// The hop-launch flag is read into a local and cleared at once, so a launch commits for
		// exactly one tick. The landing check below skips that tick because the animal may still
		// be on the ground as it leaves.
		boolean hopping = hopLaunch;
		hopLaunch = false;
		// Landing ends the hop.
		if (hopAirborne && !hopping && onGround()) {
			hopAirborne = false;
			leaping = false;
			express(ExpressionKey.body(ExpressionKey.Body.HOP_END));
		// HOP_FALL once, on the first tick moving down.
		} else if (hopAirborne && !hopping && !hopFalling && getDeltaMovement().y <= 0) {
			hopFalling = true;
			express(ExpressionKey.body(ExpressionKey.Body.HOP_FALL));
		}
		// Water or lava ends the mid-hop lock.
		if (leaping && (isInWater() || isInLava())) {
			leaping = false;
		}

		// QTE freeze.
		if (isQteActive()) {
			setDeltaMovement(Vec3.ZERO);
			setSpeed(0.0f);
			return;
		}
		// Call freeze — on the ground, unless a rider steers.
		if (callHold > 0 && onGround() && !steeredByRider()) {
			lastTravelBranch = "call";
			setDeltaMovement(Vec3.ZERO);
			setSpeed(0.0f);
			return;
		}

		// Riding as a passenger.
		if (isPassenger()) {
			setDeltaMovement(Vec3.ZERO);
			return;
		}
		// Held by a grip.
		if (Grip.held(this)) {
			setDeltaMovement(Vec3.ZERO);
			return;
		}

		// Fall catch runs where the physics runs: the client when a rider steers from it,
		// the server otherwise.
		boolean physicsHere = level().isClientSide() ? steeredByRider() && isControlledByLocalInstance()
				: !steeredByRider();
		if (physicsHere) {
			catchFall();
		}

		// Not rider-steered: follow the fauna intent.
		if (!steeredByRider() && faunaIntent != null && !isNoAi()) {
			lastTravelBranch = "FAUNA";
			if (hopping) {
				// Hop launch: commit the launch velocity.
				move(MoverType.SELF, getDeltaMovement());
				return;
			}
			if (leaping) {
				// Mid-hop: keep the launch velocity, with gravity applied through fall().
				Vec3 v = getDeltaMovement();
				setDeltaMovement(v.x, WalkEngine.fall(v.y), v.z);
				move(MoverType.SELF, getDeltaMovement());
				return;
			}
			driveFromFauna(faunaIntent);
			return;
		}

		if (isVehicle() && canBeControlledBy() && isControlledByLocalInstance()) { // Path — rider-directed locomotion
			LivingEntity rider = getControllingPassenger();
			if (rider == null) {
				vanillaTravel(travelVector);
				return;
			}
			var riderInput = componentRegistry.get(RiderInputComponent.class);
			if (riderInput == null) {
				vanillaTravel(travelVector);
				return;
			}
			if (isClimbing()) {
				getLocomotionOrchestrator()
						.tick(riderSource.climbIntent(rider), LocomotionOrchestrator.IntentSource.RIDER);
				return;
			}
			// A flier on the ground lands, unless boosting, mid-transition or kept aloft by a grip.
			if (isFlying() && onGround() && !isBoosting() && !getLocomotionOrchestrator().isTransitionActive()
					&& !GripComponent.keepsAloft(this)) {
				getLocomotionOrchestrator().requestMode(LocomotionMode.WALK, ModeChangeCause.LANDING);
			}
			// Flight no longer available — back to walking.
			if (isFlying() && !canFly() && !getLocomotionOrchestrator().isTransitionActive()) {
				getLocomotionOrchestrator().requestMode(LocomotionMode.WALK, ModeChangeCause.GROUNDED);
			}
			// Remember whether the current boost started in flight; cleared once boosting stops.
			if (!isBoosting()) {
				// A boost that starts in flight stays marked as from-flight for as long as the
				// boost is held. Dropping into water while still boosting therefore keeps swimming
				// and does not launch a takeoff.
				boostFromFlight = false;
			} else if (isFlying()) {
				boostFromFlight = true;
			}
			boolean canSwim = profile.hasMode(LocomotionMode.SWIM);
			boolean aquatic = getTransportMode() == TransportMode.AQUATIC;
			boolean settles = settlesOnWater();
			// Flying over water without settling is skimming, not swimming.
			boolean skimming = isFlying() && !settles && Plunge.flies(this);
			// The exit and entry rules differ. An AQUATIC animal keeps swimming until the water is
			// shallow enough to walk, while a non-aquatic one starts only when it settles on water
			// or the water is deep enough. A depth between the two keeps whichever mode is
			// current.
			boolean swimming = canSwim && !skimming
					&& (aquatic ? !shallowEnoughToWalk()
							: settles || deepEnoughToSwim());
			// A boost from the water (not carried over from flight) takes off instead of swimming.
			if (swimming && !getLocomotionOrchestrator().isTransitionActive()) {
				var orch = getLocomotionOrchestrator();
				// The && chain short-circuits, so requestTransition is only attempted when the
				// other conditions hold. Its result decides whether this tick swims.
				boolean takingOff = isBoosting() && !boostFromFlight && canFly() && !isUnderWater()
						&& orch.requestTransition(LocomotionTransition.TAKEOFF, ModeChangeCause.TAKEOFF);
				if (!takingOff) {
					if (!aquatic) // AQUATIC already is in the swim mode.
						orch.requestMode(LocomotionMode.SWIM, ModeChangeCause.SPLASH_DOWN);
					orch.tick(riderSource.swimIntent(rider), LocomotionOrchestrator.IntentSource.RIDER);
				}
			} else if (isFlying()) {
				getLocomotionOrchestrator().tick(riderSource.flightIntent(rider), LocomotionOrchestrator.IntentSource.RIDER);
			} else {
				// Leaving water on foot.
				if (aquatic && profile.hasMode(LocomotionMode.WALK) && !getLocomotionOrchestrator().isTransitionActive()) {
					getLocomotionOrchestrator().requestMode(LocomotionMode.WALK, ModeChangeCause.WATER_EXIT);
				}
				// The impulse flag is cleared here, so the pending velocity is moved by plain
				// physics for only this one tick.
				if (hasImpulse) {
					// Pending impulse (e.g. knockback): a plain move this tick instead of rider steering.
					hasImpulse = false;
					move(MoverType.SELF, getDeltaMovement());
				} else {
					SteeringIntent ground = riderSource.groundIntent(rider);
					getLocomotionOrchestrator().tick(ground, LocomotionOrchestrator.IntentSource.RIDER);
					// Steering into a climbable wall on land starts climbing.
					if (!aquatic && !getLocomotionOrchestrator().isTransitionActive()
							&& ClimbEngine.reachesFor(this, ground.forward())) {
						getLocomotionOrchestrator().requestMode(LocomotionMode.CLIMB, ModeChangeCause.CLIMB_ON);
						var climb = componentRegistry.get(ClimbEngine.class);
						// The mode request can fail, so the hold is taken only if the animal is
						// climbing now.
						if (climb != null && isClimbing()) {
							climb.takeHold(rider);
						}
					}
				}
			}
		} else { // Path — vanilla travel
			float maxSpeed = (float) getAttributeValue(Attributes.MOVEMENT_SPEED);
			// Without sprinting the speed is a fifth of the attribute: 0.3 becomes 0.06.
			float multiplier = isSprinting() ? 1.0f : 0.2f;
			setSpeed(maxSpeed * multiplier);
			lastTravelBranch = "VANILLA";
			vanillaTravel(travelVector);
		}
	}

	// ==================== Interaction ====================

	/**
	 * Right-click interaction routing:
	 * <ol>
	 *   <li><b>Client</b>: succeeds for the controlling rider, an empty hand, a tame animal or food
	 *       (SUCCESS when tame, CONSUME otherwise); fails for anything else.</li>
	 *   <li><b>Server</b>: passes for the controlling rider; then tries {@link #interactionHandlers}
	 *       in order; then falls back to the superclass.</li>
	 * </ol>
	 */
	@Override
	public InteractionResult mobInteract(net.minecraft.world.entity.player.Player player, InteractionHand hand) {
		ItemStack itemstack = player.getItemInHand(hand);
		if (level().isClientSide()) {
			// && binds tighter than ||, so this reads (is a vehicle and this player controls it)
			// or empty hand or tame or food; any one of them is enough to succeed on the client.
			boolean couldInteract = isVehicle() && player.equals(getControllingPassenger()) || itemstack.isEmpty() || isTame()
					|| isFood(itemstack);
			if (!couldInteract) {
				return InteractionResult.FAIL;
			}
			// SUCCESS swings the arm on the client and CONSUME does not, so an untamed animal
			// takes the click without the swing.
			return isTame() ? InteractionResult.SUCCESS : InteractionResult.CONSUME;
		}
		if (isVehicle() && player.equals(getControllingPassenger())) {
			// The controlling rider's click passes here, before any handler or taming logic runs.
			return InteractionResult.PASS;
		}
		for (IFaunaInteractionHandler handler : interactionHandlers) {
			net.minecraft.world.InteractionResult result = handler.handle(this, player, hand);
			// The first handler that does not PASS ends routing, so handler order decides
			// priority.
			if (result != net.minecraft.world.InteractionResult.PASS) {
				return result;
			}
		}
		// Sneaking with an empty hand is refused.
		if (player.isShiftKeyDown() && itemstack.isEmpty()) {
			return InteractionResult.FAIL;
		}
		return super.mobInteract(player, hand);
	}

	/** Routes to {@link CombatComponent#activateSecondaryAbility}. */
	public final void activateSecondaryAbility(net.minecraft.world.entity.player.Player player) {
		this.componentRegistry.get(CombatComponent.class).activateSecondaryAbility(player);
	}

	// ==================== Mounting ====================

	/**
	 * Mount gate: riding needs riding support, the mount growth stage and a living body. A tame animal
	 * also needs a saddle; on the server a tame animal must not be estranged and an untamed one must
	 * pass the courtship check, and the player is told why when refused.
	 */
	public boolean canBeMountedBy(net.minecraft.world.entity.player.Player player) {
		if (!supportsRiding()) {
			return false;
		}
		if (getGrowthStage() < mountStage() || getHealth() <= 0) {
			return false;
		}
		if (!level().isClientSide()) {
			// The estranged check comes before the saddle check, so an estranged tame animal
			// reports estrangement even without a saddle.
			if (isTame() && isEstranged()) { // server only
				Notices.tell(player, Component.translatable("liberanimalium.taming.estranged", getName()));
				return false;
			}
			// A tame animal without a saddle refuses and says why; an untamed one goes through courtship instead.
			if (isTame()) {
				if (!isSaddled()) {
					Notices.tell(player, Component.translatable("liberanimalium.needs_saddle"));
					return false;
				}
			} else {
				String blocked = rodeoBlockedBy(player);
				if (blocked != null) {
					Notices.tell(player, Component.translatable("liberanimalium.courtship.mount." + blocked));
					return false;
				}
			}
		} else if (isTame() && !isSaddled()) {
			return false;
		}
		return true;
	}

	/** True while this tame animal is estranged from its owner, as its mind knows it. */
	public boolean isEstranged() {
		if (!isTame()) {
			return false;
		}
		FaunaMind mind = faunaMind();
		return mind != null && mind.knowledge().estranged();
	}

	/** True while she refuses tack — that is, while estranged. */
	public boolean refusesTack() {
		return isEstranged();
	}

	/** Estrangement state seen on the previous check. */
	private boolean wasEstranged;

	/** On becoming estranged: shed the tack and throw the rider, once. */
	private void tickEstrangement() {
		boolean now = isEstranged();
		// This fires on the edge only: tack and rider are shed on the first call that sees
		// estrangement. wasEstranged is updated on every call, so the shed repeats only after
		// estrangement ends and starts again.
		if (now && !wasEstranged) {
			shedTack();
			throwRider();
		}
		wasEstranged = now;
	}

	/**
	 * Why an untamed animal won't let this player mount yet, or null when she will.
	 */
	@org.jetbrains.annotations.Nullable
	private String rodeoBlockedBy(net.minecraft.world.entity.player.Player player) {
		FaunaMind mind = faunaMind();
		if (mind == null) {
			// A missing mind reports the same reason as unfinished courtship.
			return "not_ready";
		}
		// Courtship with this player must have reached the mounting stage.
		if (!mind.knowledge().courtship().atMount(player.getUUID(), rideable())) {
			return "not_ready";
		}
		net.lannefen.liberanimalium.fauna.know.Representation about = mind.knowledge().about(player.getUUID());
		if (about != null && net.lannefen.liberanimalium.fauna.know.Bend.isFighting(about.relation().type())) {
			return "fighting";
		}
		if (this.isSleeping()) {
			return "asleep";
		}
		return null;
	}

	/** Bond-ledger value для player'а. */
	public int getBond(UUID playerUUID) {
		return componentRegistry.get(BondingLedgerComponent.class).getBond(playerUUID);
	}

	/** Taming stage для player'а через ledger. */
	public TamingStage stageFor(UUID playerUUID) {
		return componentRegistry.get(BondingLedgerComponent.class).stageFor(playerUUID);
	}

	/**
	 * Whether flight is unlocked for this rider.
	 * <p>
	 * Always {@code true} client-side. On the server a player rider needs the animal to be tame
	 * and owned by them; any other rider is allowed.
	 */
	public boolean isFlightUnlockedFor(@org.jetbrains.annotations.Nullable Entity rider) {
		if (level().isClientSide()) {
			return true;
		}
		if (rider instanceof Player player) {
			// isTame is checked first, so an untamed animal with no owner is refused a player
			// rider without comparing UUIDs.
			return isTame() && player.getUUID().equals(getOwnerUUID());
		}
		return true;
	}

	/** Sets one player's bond in the ledger. */
	public void setBond(UUID playerUUID, int bond) {
		componentRegistry.get(BondingLedgerComponent.class).setBond(playerUUID, bond);
	}

	/**
	 * The facts the despawn decision rests on. The verdict itself lives in
	 * {@link DespawnRule#mayDespawn}, which {@link #removeWhenFarAway} applies.
	 */
	public DespawnRule.Facts despawnFacts() {
		return new DespawnRule.Facts(
				holdsRoost(),
				isTame(),
				isPersistenceRequired(),
				isBaby(),
				componentRegistry.get(BondingLedgerComponent.class).highestBond()
						>= net.lannefen.liberanimalium.body.stats.BondLevel.TOLERANT.getMinAffection(),
				isLeashed(),
				net.lannefen.liberanimalium.fauna.core.PairSession.involves(faunaId()),
				tickCount);
	}

	/** True while a roost anchor is set. */
	public boolean holdsRoost() {
		return entityData.get(DATA_ROOST_POS).isPresent();
	}

	@Override
	public boolean removeWhenFarAway(double distanceToClosestPlayer) {
		// The distance is ignored; the verdict rests only on the facts.
		return DespawnRule.mayDespawn(despawnFacts());
	}

	/** Despawn check: counts unwatched time and discards at random odds once it is up. */
	@Override
	public void checkDespawn() {
		if (net.lannefen.liberanimalium.platform.Services.despawnEventAnswered(this)) {
			return; // an event handler answered instead
		}
		if (level().getDifficulty() == net.minecraft.world.Difficulty.PEACEFUL && shouldDespawnInPeaceful()) {
			discard();
			return;
		}
		// Persistent animals reset the unwatched clock.
		if (isPersistenceRequired() || requiresCustomPersistence()) {
			unwatchedTicks = 0;
			return;
		}
		// A negative distance means no range limit, so any player in the level counts as the
		// nearest.
		net.minecraft.world.entity.player.Player nearest = serverLevel().getNearestPlayer(getX(), getY(), getZ(), -1, null);
		if (nearest == null) {
			// With no player at all, the unwatched clock is neither advanced nor reset.
			return;
		}
		// Per-species despawn settings.
		SpawnSettings.Despawn tiers = SpawnSettings.of(SpeciesAssets.hostOf(this)).despawn();
		double distance = nearest.distanceTo(this);
		unwatchedTicks = DespawnRule.unwatched(unwatchedTicks, distance, tiers);
		if (DespawnRule.timeUp(unwatchedTicks, random.nextDouble(), tiers)
				&& removeWhenFarAway(distance * distance)) {
			discard();
		}
	}

	/**
	 * Awards a gift through the bond ledger. See
	 * {@link BondingLedgerComponent#awardGift(net.minecraft.world.entity.LivingEntity, ItemStack, Delivery)}.
	 *
	 * @return the ledger's result for the gift.
	 */
	public int awardGift(net.minecraft.world.entity.LivingEntity giver, ItemStack stack, Delivery delivery) {
		return componentRegistry.get(BondingLedgerComponent.class).awardGift(giver, stack, delivery);
	}

	/** UUID-keyed gift; 0 when there is no bond ledger. */
	public int awardGift(UUID giverId, Delivery delivery) {
		BondingLedgerComponent ledger = componentRegistry.get(BondingLedgerComponent.class);
		// A missing ledger yields 0 rather than failing.
		return ledger == null ? 0 : ledger.awardGift(giverId, delivery);
	}

	/** The synced held item. */
	public ItemStack getCarriedItem() {
		return entityData.get(DATA_CARRIED_ITEM);
	}

	/** Sets the synced held item; null becomes empty. */
	public void setCarriedItem(ItemStack stack) {
		// The synced slot never holds null; an absent item is always stored as EMPTY.
		entityData.set(DATA_CARRIED_ITEM, stack == null ? ItemStack.EMPTY : stack);
	}

	/**
	 * Wing trail manager для animal, created on first call.
	 */
	public net.lannefen.liberanimalium.render.vfx.FaunaWingTrailManager getWingTrailManager() {
		if (wingTrailManager == null) {
			wingTrailManager = new net.lannefen.liberanimalium.render.vfx.FaunaWingTrailManager(this);
		}
		return wingTrailManager;
	}

	/** Adds to one player's bond in the ledger. */
	public void addBond(UUID playerUUID, int amount) {
		componentRegistry.get(BondingLedgerComponent.class).addBond(playerUUID, amount);
	}

	// ==================== Tame override ====================

	/**
	 * {@inheritDoc}
	 * <p>
	 * Also stops the current navigation path and broadcasts entity event 7.
	 */
	@Override
	public void tame(net.minecraft.world.entity.player.Player player) {
		super.tame(player);
		// The path chosen before taming is dropped, so the animal does not keep walking it.
		navigation.stop();
		level().broadcastEntityEvent(this, (byte) 7);
	}

	/** Uses {@link FaunaBodyControl} for body rotation. */
	protected net.minecraft.world.entity.ai.control.BodyRotationControl createBodyControl() {
		return new FaunaBodyControl(this);
	}

	/**
	 * Ground navigation that can open and pass doors and float.
	 */
	@Override
	protected net.minecraft.world.entity.ai.navigation.PathNavigation createNavigation(net.minecraft.world.level.Level level) {
		net.minecraft.world.entity.ai.navigation.GroundPathNavigation nav = new net.minecraft.world.entity.ai.navigation.GroundPathNavigation(this, level);
		nav.setCanOpenDoors(true);
		nav.setCanFloat(true);
		nav.setCanPassDoors(true);
		return nav;
	}

	// ==================== Locomotion ====================

	/** Locomotion orchestrator from the component registry. */
	public LocomotionOrchestrator getLocomotionOrchestrator() {
		return componentRegistry.get(LocomotionOrchestrator.class);
	}

	/**
	 * Flight availability — delegates к {@link #isModeAvailable(LocomotionMode)} с {@link LocomotionMode#FLY}.
	 */
	public boolean canFly() {
		return isModeAvailable(LocomotionMode.FLY);
	}

	/** Whether a locomotion mode can be used right now. */
	public boolean isModeAvailable(LocomotionMode mode) {
		// The species profile must have the mode; then per-mode rules:
		//   - WALK        : всегда on.
		//   - FLY         : flight growth stage, not incapacitated, flying not crippled, not asleep.
		//   - SWIM/DIVE   : not incapacitated.
		//   - CLIMB       : not incapacitated, not asleep, physics sheet loaded with a climb entry.
		if (!profile.hasMode(mode)) {
			return false;
		}
		// The switch expression has no default, so adding a LocomotionMode constant fails to
		// compile until a rule is given for it.
		boolean trulyUnlocked = switch (mode) {
			case WALK -> true;
			case FLY -> getGrowthStage() >= flightStage() && !getSyncedIsIncapacitated()
					&& !getSyncedIsFeatureCrippled(CrippledFeature.FLYING) && !asleep();
			case SWIM, DIVE -> !getSyncedIsIncapacitated();
			case CLIMB -> !getSyncedIsIncapacitated() && !asleep() && PhysicsSheet.loaded()
					&& PhysicsSheet.of(this).climb() != null;
		};
		return trulyUnlocked;
	}

	// ==================== Body facing ====================

	/** The beast's body yaw; NaN until set. */
	private float bodyFacing = Float.NaN;
	/** Last tick that claimed the body-facing update. Compared with tickCount. */
	private int bodyFacingTick = Integer.MIN_VALUE;

	/**
	 * The value is NaN until something sets it, so readers have to handle NaN.
	 */
	public float getBodyFacing() { return this.bodyFacing; }
	public void setBodyFacing(float yaw) { this.bodyFacing = yaw; }
	/** Claims this tick's body-facing update; false if it was already claimed this tick. */
	public boolean claimBodyFacingTick() {
		// The first caller in a tick wins; later callers in the same tick get false and must not
		// write the facing.
		if (bodyFacingTick == this.tickCount) return false;
		bodyFacingTick = this.tickCount;
		return true;
	}

	// ==================== Crowd pushing — mass-proxy scaling ====================

	/**
	 * Mass proxy at which knockback stays unscaled.
	 */
	private static final double REFERENCE_MASS = 0.648;

	private static final double MOOD_RISE = 0.35;

	private static final double MOOD_SPREAD = 0.3;

	/**
	 * Mass proxy — width²·height of the bounding box.
	 */
	private static double massProxy(Entity e) {
		return e.getBbWidth() * e.getBbWidth() * e.getBbHeight();
	}

	/** Knockback scale: {@code REFERENCE_MASS / mass} clamped to [0, 1], so nothing is knocked back
	 *  harder than vanilla; 1.0 for a non-positive mass. */
	private double massDamping() {
		double mass = massProxy(this);
		// A 2×2×2 box has proxy 8, giving 0.648 / 8 = 0.081 of vanilla knockback. Any proxy at or
		// below 0.648 clamps to 1.0, so small bodies are never pushed harder than vanilla.
		return mass <= 0 ? 1.0 : Mth.clamp(REFERENCE_MASS / mass, 0.0, 1.0);
	}

	/**
	 * Knockback scaled down by {@link #massDamping}.
	 */
	@Override
	public void knockback(double strength, double x, double z) {
		super.knockback(strength * massDamping(), x, z);
	}

	/**
	 * Vanilla push, with this body keeping only its mass share of the velocity gained.
	 */
	@Override
	protected void doPush(Entity entity) {
		shareOfPush(entity, () -> super.doPush(entity));
	}

	/**
	 * Vanilla push, with this body keeping only its mass share of the velocity gained.
	 */
	@Override
	public void push(Entity entity) {
		shareOfPush(entity, () -> super.push(entity));
	}

	/** Runs the exchange and keeps only the share {@code other / (this + other)} of the velocity
	 *  this body gained from it; the rest of its own velocity is untouched. Runs the exchange
	 *  plain when the total mass is not positive. */
	private void shareOfPush(Entity other, Runnable exchange) {
		double total = massProxy(this) + massProxy(other);
		if (total <= 0) {
			exchange.run();
			return;
		}
		// With this body at proxy 8 and the other at 0.648, share = 0.648 / 8.648 ≈ 0.075. A gain
		// of 0.5 is cut to about 0.037, so a heavy body barely yields to a light one.
		double share = massProxy(other) / total;
		// The velocity must be captured before the exchange runs, or the received part cannot be
		// isolated. Only this body's velocity is rescaled; whatever the exchange did to the other
		// entity stands.
		Vec3 velBefore = getDeltaMovement();
		exchange.run();
		Vec3 received = getDeltaMovement().subtract(velBefore);
		setDeltaMovement(velBefore.add(received.scale(share)));
	}

}

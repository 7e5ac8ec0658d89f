package net.lannefen.liberanimalium.body.nav.noise;

import com.mojang.serialization.Dynamic;

import java.util.UUID;
import java.util.function.BiConsumer;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.chassis.component.IFaunaComponent;
import net.lannefen.liberanimalium.fauna.api.ContainerOpened;
import net.lannefen.liberanimalium.fauna.api.HeardSound;
import net.lannefen.liberanimalium.fauna.api.Kind;
import net.lannefen.liberanimalium.fauna.api.SoundKind;
import net.lannefen.liberanimalium.fauna.core.FaunaMind;
import net.lannefen.liberanimalium.fauna.sense.SenseTuning;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.gameevent.DynamicGameEventListener;
import net.minecraft.world.level.gameevent.EntityPositionSource;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.gameevent.PositionSource;
import net.minecraft.world.level.gameevent.vibrations.VibrationInfo;
import net.minecraft.world.level.gameevent.vibrations.VibrationSystem;
import net.minecraft.world.phys.Vec3;

/**
 * A body's hearing as a {@linkplain IFaunaComponent component} on the
 * {@link FaunaBase} chassis: a {@link VibrationSystem} whose {@link Ears} listen
 * to the {@link FaunaGameEvents#FAUNA_CAN_LISTEN listenable events} and pass
 * what is heard to the body as a {@link HeardSound}. The listener radius comes
 * from the body's hearing skill ({@link Ears#getListenerRadius}).
 */
public class FaunaNoiseListener implements IFaunaComponent, VibrationSystem {

	/**
	 * Set in onAttach and null before it, which updateDynamicGameEventListener guards against.
	 */
	private FaunaBase host;
	private Ears ears;
	/**
	 * load() can replace this whole object, so other code should read it through
	 * getVibrationData() rather than keep a reference.
	 */
	private VibrationSystem.Data vibrationData = new VibrationSystem.Data();
	private DynamicGameEventListener<VibrationSystem.Listener> dynamicListener;

	@Override
	public void onAttach(FaunaBase host) {
		this.host = host;
		this.ears = new Ears(host);
		// The listener wraps this system rather than the ears, so it reaches the data and the user
		// through the getters.
		this.dynamicListener = new DynamicGameEventListener<>(new VibrationSystem.Listener(this));
	}

	@Override
	public void serverTick() {
		// Selecting and delivering vibrations needs a server level, so a host on any other level
		// does nothing.
		if (!(host.level() instanceof ServerLevel level)) return;
		// The vibration data is ticked here directly rather than through the stock ticker.
		tickQuietly(level, vibrationData, ears);
	}

	/**
	 * Advance the vibration data: take the chosen candidate when none is
	 * travelling, count its travel time down, then deliver it to the ears.
	 */
	private static void tickQuietly(ServerLevel level, VibrationSystem.Data data, Ears ears) {
		// A new candidate is taken only when nothing is travelling. startOver then resets the
		// strategy so later ticks choose among fresh candidates.
		if (data.getCurrentVibration() == null) {
			data.getSelectionStrategy().chosenCandidate(level.getGameTime()).ifPresent(candidate -> {
				data.setCurrentVibration(candidate);
				data.setTravelTimeInTicks(ears.calculateTravelTimeInTicks(candidate.distance()));
				data.getSelectionStrategy().startOver();
			});
		}
		VibrationInfo info = data.getCurrentVibration();
		if (info == null) return;

		data.setReloadVibrationParticle(false);
		// The count drops before the check, so a travel time of 1 delivers on the same tick the
		// candidate was taken.
		data.decrementTravelTime();
		if (data.getTravelTimeInTicks() > 0) return;

		BlockPos origin = BlockPos.containing(info.pos());
		// If the ears' position cannot be resolved, the origin is used as the target and the
		// distance passed on is zero.
		BlockPos target = ears.getPositionSource().getPosition(level)
				.map(BlockPos::containing).orElse(origin);
		ears.onReceiveVibration(level, origin, info.gameEvent(),
				info.getEntity(level).orElse(null),
				info.getProjectileOwner(level).orElse(null),
				Listener.distanceBetweenInBlocks(origin, target));
		// Cleared after delivery so the next tick can select a new candidate.
		data.setCurrentVibration(null);
	}

	// -- Persistence

	@Override
	public void save(CompoundTag tag) {
		// Encoding errors are dropped. On failure the tag gets no "noise_listener" key, and the
		// next load keeps the fresh data.
		VibrationSystem.Data.CODEC.encodeStart(net.minecraft.nbt.NbtOps.INSTANCE, vibrationData)
				.resultOrPartial(e -> {})
				.ifPresent(encoded -> tag.put("noise_listener", encoded));
	}

	@Override
	public void load(CompoundTag tag) {
		// A missing entry, a non-compound entry or an unparseable one leaves the current data in
		// place.
		if (tag.contains("noise_listener", Tag.TAG_COMPOUND))
			VibrationSystem.Data.CODEC
					.parse(new Dynamic<>(NbtOps.INSTANCE, tag.getCompound("noise_listener")))
					.resultOrPartial(e -> {})
					.ifPresent(data -> vibrationData = data);
	}

	// -- VibrationSystem plumbing ------------------------------------------------

	@Override
	public VibrationSystem.Data getVibrationData() {
		return vibrationData;
	}

	@Override
	public VibrationSystem.User getVibrationUser() {
		return ears;
	}

	/** Pass the dynamic listener and the server level to {@code action}, if the host is on a server. */
	public void updateDynamicGameEventListener(
			java.util.function.BiConsumer<DynamicGameEventListener<?>, ServerLevel> action) {
		// Does nothing before onAttach or when the host is on a client level.
		if (host != null && host.level() instanceof ServerLevel level) action.accept(dynamicListener, level);
	}

	/**
	 * The ear — a {@link VibrationSystem.User} that hands what the body hears
	 * to it as a {@link HeardSound}.
	 */
	private static final class Ears implements VibrationSystem.User {

		private final FaunaBase body;
		private final PositionSource positionSource;

		Ears(FaunaBase body) {
			this.body = body;
			// Placed at eye height, so distances to this listener are measured to the body's head.
			this.positionSource = new EntityPositionSource(body, body.getEyeHeight());
		}

		@Override
		public int getListenerRadius() {
			// The loudest sound scaled by the body's ear for its hearing skill, at least one block.
			float skill = body.species().senses().hearingSkill();
			// For example, a product of 7.2 gives a radius of 8, and a product of zero or less
			// still gives 1.
			return Math.max(1, Mth.ceil(SenseTuning.maxLoudness() * SenseTuning.earOf(skill)));
		}

		@Override
		public int calculateTravelTimeInTicks(float distance) {
			// One tick per 17 blocks, with a minimum of one tick: 34 blocks take 2 ticks, 35 take
			// 3, and 0 takes 1.
			return Math.max(1, Mth.ceil(distance / 17.0F));
		}

		@Override
		public PositionSource getPositionSource() {
			return positionSource;
		}

		@Override
		public TagKey<GameEvent> getListenableEvents() {
			return FaunaGameEvents.FAUNA_CAN_LISTEN;
		}

		/** Vocal sounds are heard only when another fauna body made them; every other kind always. */
		private static boolean heardAs(SoundKind kind, @Nullable Entity source) {
			// A null source fails the instanceof test, so a vocal sound with no entity is not
			// heard.
			return kind != SoundKind.VOCAL || source instanceof FaunaBase;
		}

		@Override
		public boolean isValidVibration(Holder<GameEvent> gameEvent, GameEvent.Context emitter) {
			// Unmapped events are rejected before the source is examined.
			if (!NoiseKind.isRelevant(gameEvent)) return false;
			if (!heardAs(NoiseKind.classify(gameEvent), emitter.sourceEntity())) return false;
			Entity source = emitter.sourceEntity();
			// heardAs has already passed, so a sound with no entity reaching this line is never
			// VOCAL.
			if (source == null) return true; // an entity-less sound, like a block change
			// A body never hears itself, including its own call.
			if (source == body) return false;
			// Spectators are never heard.
			if (source.isSpectator()) return false;
			// Neither are players in creative mode.
			if (source instanceof Player player && player.isCreative()) return false;
			if (source.dampensVibrations()) return false;
			// Sneaking steps make no sound.
			if (gameEvent.is(GameEvent.STEP.key()) && source.isShiftKeyDown()) return false;
			return true;
		}

		@Override
		public boolean canReceiveVibration(ServerLevel level, BlockPos pos,
			Holder<GameEvent> gameEvent, GameEvent.Context emitter) {
			// A live, AI-driven body, and a position inside the world border.
			return !body.isNoAi() && !body.isDeadOrDying() && !body.isRemoved()
					&& level.getWorldBorder().isWithinBounds(pos);
		}

		@Override
		public void onReceiveVibration(ServerLevel level, BlockPos pos, Holder<GameEvent> gameEvent,
			@Nullable Entity sourceEntity, @Nullable Entity projectileOwner, float distance) {
			// Checked again on delivery because the body may have died while the vibration was
			// travelling.
			if (body.isDeadOrDying()) return;
			FaunaMind mind = body.faunaMind();
			if (mind == null) return;
			SoundKind kind = NoiseKind.classify(gameEvent);
			// classify is null only for events that isValidVibration rejects; such an event is
			// dropped here too.
			if (kind == null) return;

			// Attribute the sound to its source entity, else to the projectile's owner, else to the block.
			Entity source = sourceEntity != null ? sourceEntity : projectileOwner;
			// Uses where the source is at delivery, not where the sound started.
			Vec3 at = source != null ? source.position() : Vec3.atCenterOf(pos);
			UUID sourceId = source != null ? source.getUUID() : null;
			// The {@link Kind} the body takes the source to be.
			Kind made = source != null ? body.kindOf(source) : null;

			// Only a sound the body reports as heard can go on to the container-open post below.
			boolean heard = body.hear(new HeardSound(kind, at, sourceId, mind.age(), distance, made));

			// A heard container opening by a player is also posted to the mind's perception.
			if (heard && gameEvent.is(GameEvent.CONTAINER_OPEN.key()) && source instanceof Player)
				mind.perception().post(body, new ContainerOpened(sourceId, pos.immutable()));
		}
	}
}

package net.lannefen.bookofdragons.entity.custom.toy;

import java.util.List;

import javax.annotation.Nullable;

import net.lannefen.bookofdragons.config.ModClientConfig;
import net.lannefen.liberanimalium.anim.rig.DampedSpring;
import net.lannefen.liberanimalium.anim.rig.RigOnlyBody;
import net.lannefen.liberanimalium.anim.rig.RigSpec;
import net.lannefen.liberanimalium.body.grip.Grip;
import net.lannefen.liberanimalium.compat.StackData;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.DyeItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Quaternionfc;
import org.joml.Vector3f;

/**
 * One entity class for every plush; what sets the kinds apart lives in
 * {@link PlushKind}.
 *
 * <p>It has no AI and no equipment. It falls, rolls as it slides, is knocked
 * over when struck, settles into a resting pose and squeaks when it should.
 * Its orientation is simulated by whoever controls it and synced to the
 * clients, which ease the drawn orientation toward it.
 */
public class PlushEntity extends LivingEntity implements RigOnlyBody {

    /**
     * Sent to every client. Only a copy may be stored here, never the live orientation field: a
     * mutated shared instance would compare equal to itself and would not be sent again.
     */
    private static final EntityDataAccessor<Quaternionf> ORIENTATION =
            SynchedEntityData.defineId(PlushEntity.class, EntityDataSerializers.QUATERNION);
    /**
     * A dye id, or UNDYED (-1) for none. Any negative value reads as undyed.
     */
    private static final EntityDataAccessor<Byte> COLOR =
            SynchedEntityData.defineId(PlushEntity.class, EntityDataSerializers.BYTE);

    /** Acceleration down per tick. */
    private static final double GRAVITY = 0.08;

    private static final double AIR_DRAG = 0.98;
    private static final double WATER_DRAG = 0.85;

    /** Upward pull per tick while in water. */
    private static final double BUOYANCY = 0.03;

    /** Below this speed, hitting a surface stops the plush instead of bouncing it. */
    private static final double MIN_BOUNCE = 0.12;

    /** Base push of a hit, before the per-damage share and the mass are applied. */
    private static final double HIT_BASE = 0.35;

    private static final double HIT_PER_DAMAGE = 0.06;
    private static final double HIT_MAX = 1.4;
    private static final double HIT_LIFT = 0.45;

    /** Cap on the speed any hit or knockback may give it. */
    private static final double THROW_MAX = 2.0;

    /** Spin given per unit of hit speed. */
    private static final float HIT_SPIN = 0.9f;

    /** How a roll dies away in the air — on the ground it follows the motion instead. */
    private static final float SPIN_AIR_KEEP = 0.99f;

    /** How fast the orientation turns back to upright while held. */
    private static final float HELD_SETTLE = 0.3f;

    /** Below this ground speed it stops rolling and settles. */
    private static final double REST_SPEED = 0.03;

    /** How fast the orientation turns toward its resting pose, per tick — 1 snaps, 0 never. */
    private static final float SETTLE_RATE = 0.25f;

    /** How fast the drawn orientation turns toward the synced one, per client tick. */
    private static final float DRAW_FOLLOW = 0.6f;

    private static final float SQUEAK_VOLUME = 0.7f;

    private static final float SQUEAK_PITCH_SPREAD = 0.3f;

    /** Only a bounce faster than this squeaks. */
    private static final double SQUEAK_BOUNCE = 0.4;

    /** How fast a squeeze springs back (Hz). */
    private static final double SQUISH_HZ = 4.0;

    private static final double SQUISH_DAMPING = 0.3;

    /** How far a squeeze may flatten the bag. */
    private static final double SQUISH_LIMIT = 0.45;

    /** The squish of a deliberate squeeze, and of a bump. */
    private static final double SQUEEZE_KICK = 9.0;
    private static final double BUMP_KICK = 6.0;

    private static final byte SQUEEZE_EVENT = 70;
    private static final byte BUMP_EVENT = 71;
    private static final byte SQUEAK_EVENT = 72;

    private static final Vector3f UP = new Vector3f(0f, 1f, 0f);

    private static final String ORIENTATION_KEY = "Orientation";
    private static final String COLOR_KEY = "Color";

    /** Colour byte of a plush that wears no dye. */
    private static final byte UNDYED = -1;

    private final PlushKind kind;

    /** The simulated orientation, synced through {@code ORIENTATION}. */
    private final Quaternionf orientation = new Quaternionf();

    /** The roll in progress, carried between ticks as an axis-angle vector. */
    private final Vector3f spin = new Vector3f();

    /** The drawn orientation, eased toward the synced one each client tick, and its previous value. */
    private final Quaternionf drawn = new Quaternionf();
    private final Quaternionf drawnO = new Quaternionf();
    private boolean drawnSet;

    /** How far it is flattened. */
    private final DampedSpring squish = new DampedSpring();
    /** Its squish on the previous client tick — the pair that blends, as {@code drawn} does. */
    private float squishO;

    public PlushEntity(EntityType<? extends PlushEntity> type, Level level) {
        super(type, level);
        kind = PlushKind.of(type);
        getAttribute(Attributes.STEP_HEIGHT).setBaseValue(1.0);
    }

    public PlushKind kind() {
        return kind;
    }

    /** Sets its starting position and facing. */
    public void place(double x, double y, double z, float yaw) {
        setPos(x, y, z);
        // Degrees to radians (π/180), negated because Minecraft yaw turns the opposite way to a
        // positive rotation about Y.
        orientation.rotationY(-yaw * Mth.DEG_TO_RAD);
        entityData.set(ORIENTATION, new Quaternionf(orientation));
    }

    /** The dye it wears, or null for the bare texture. */
    @Nullable
    public DyeColor color() {
        byte id = entityData.get(COLOR);
        return id < 0 ? null : DyeColor.byId(id);
    }

    public void color(@Nullable DyeColor color) {
        entityData.set(COLOR, color == null ? UNDYED : (byte) color.getId());
    }

    /** The dye stored on a plush item, or null. */
    @Nullable
    public static DyeColor colorOf(ItemStack stack) {
        return StackData.has(stack, COLOR_KEY)
                ? DyeColor.byId(StackData.read(stack).getByte(COLOR_KEY))
                : null;
    }

    /** Back into an item, dye and all. */
    private ItemStack asItem() {
        ItemStack stack = new ItemStack(kind.item());
        DyeColor color = color();
        if (color != null) {
            StackData.edit(stack, tag -> tag.putByte(COLOR_KEY, (byte) color.getId()));
        }
        return stack;
    }

    /** How far the bag is squashed right now, 1 at rest. */
    public float squish(float partialTick) {
        // Blends last tick's spring value with the current one. Kicks drive the value below zero,
        // so a squeeze reads under 1.
        return 1f + Mth.lerp(partialTick, squishO, (float) squish.value());
    }

    /** Squeaks, squishes and thumps are server-broadcast so everyone sees and hears them. */
    @Override
    public void handleEntityEvent(byte id) {
        if (id == SQUEEZE_EVENT) {
            squish.kick(-SQUEEZE_KICK); // a sudden flatten that springs back
        } else if (id == BUMP_EVENT) {
            squish.kick(-BUMP_KICK); // a thump — a little crumple on the hit
        } else if (id == SQUEAK_EVENT) {
            playSqueak();
        } else {
            super.handleEntityEvent(id);
        }
    }

    /** The drawn orientation, blended between client ticks. */
    public Quaternionf orientation(float partialTick) {
        // The result goes into a new quaternion, so drawnO is left as it was for the next frame.
        return drawnO.slerp(drawn, partialTick, new Quaternionf());
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(ORIENTATION, new Quaternionf());
        builder.define(COLOR, UNDYED);
    }

    /**
     * On the client, eases the drawn orientation toward the synced one and
     * steps the squish spring.
     */
    @Override
    public void tick() {
        super.tick();
        if (!level().isClientSide) return;

        Quaternionf told = entityData.get(ORIENTATION);
        // On the first client tick, start from the synced pose so it does not swing in from the
        // identity.
        if (!drawnSet) {
            drawn.set(told);
            drawnSet = true;
        }
        drawnO.set(drawn);
        // Closes 60% of the remaining gap each tick, so after three ticks about 94% of a turn
        // shows (1 - 0.4³).
        drawn.slerp(told, DRAW_FOLLOW);
        squishO = (float) squish.value();
        // Springs back toward 0, unsquashed; 0.05 is one tick at 20 ticks per second.
        squish.step(0, 0.05, SQUISH_HZ, SQUISH_DAMPING, SQUISH_LIMIT);
    }

    /**
     * Its own physics: gravity or buoyancy, bounces off whatever it hits,
     * drag by medium, and rolling along the ground.
     */
    public void travel(Vec3 input) {
        // Only the side in control simulates; the others receive the motion and orientation by
        // sync.
        if (!isControlledByLocalInstance()) return;
        // In a hand it goes wherever the hand does.
        if (Grip.held(this)) {
            holdStill();
            return;
        }

        boolean wet = isInWater();
        // In water, gravity gives way to a net lift, so it rises 0.03 per tick before drag.
        double gravity = wet ? BUOYANCY : -GRAVITY;

        Vec3 before = getDeltaMovement().add(0, gravity, 0);
        // Stored first so the collision handling inside move zeroes this tick's motion, not last
        // tick's.
        setDeltaMovement(before);
        move(MoverType.SELF, before);

        Vec3 after = getDeltaMovement();
        double x = after.x,
                y = after.y,
                z = after.z;
        boolean struck = false;

        // A collision zeroes the blocked axis, so the bounce has to be made
        // from the motion before the move.
        if (horizontalCollision) {
            if (x == 0 && Math.abs(before.x) > MIN_BOUNCE) {
                // A blocked axis is reversed and scaled: 0.5 into a wall with restitution 0.55
                // comes back at 0.275. At MIN_BOUNCE or slower the axis stays stopped.
                x = -before.x * kind.restitution();
                struck = true;
            }
            if (z == 0 && Math.abs(before.z) > MIN_BOUNCE) {
                z = -before.z * kind.restitution();
                struck = true;
            }
        }
        if (verticalCollision && y == 0 && Math.abs(before.y) > MIN_BOUNCE) {
            y = -before.y * kind.restitution();
            struck = true;
        }

        if (struck) {
            // Volume follows impact speed, capped at 1: a hit at 0.3 plays at 0.3.
            float loud = (float) Math.min(1.0, before.length());
            level().playSound(null, getX(), getY(), getZ(), SoundEvents.WOOL_FALL, SoundSource.NEUTRAL, loud, 1f);
            // A soft thud makes no squeak; only a hard enough bounce does.
            if (before.length() > SQUEAK_BOUNCE) squeak();
            // Broadcast so every watcher's plush crumples on the bump.
            level().broadcastEntityEvent(this, BUMP_EVENT);
        }

        if (wet) {
            x *= WATER_DRAG;
            y *= WATER_DRAG;
            z *= WATER_DRAG;
        } else if (onGround()) {
            // Ground friction blends the plush's own grip with the slipperiness
            // of the block under it, so a plush on ice slides further.
            float surface = level().getBlockState(getBlockPosBelowThatAffectsMyMovement())
                    .getBlock()
                    .getFriction();
            // Maps block friction linearly: 0.6, the usual block, keeps kind.grip(), and 1.0 would
            // keep everything. The 0.995 cap means it always slows. With grip 0.70, ice at 0.98
            // keeps 0.70 + 0.38 × 0.30 / 0.4 = 0.985 per tick.
            double keep = Mth.clamp(kind.grip() + (surface - 0.6) * (1.0 - kind.grip()) / 0.4, 0.0, 0.995);
            x *= keep;
            z *= keep;
        } else {
            // Air drag, lighter plushes losing more of their speed to it.
            double keep = 1.0 - (1.0 - AIR_DRAG) / kind.mass();
            // Mass must stay above 0.02 for keep to stay positive. Mass 1 keeps 0.98, mass 0.5
            // keeps 0.96, mass 4 keeps 0.995.
            x *= keep;
            y *= keep;
            z *= keep;
        }

        setDeltaMovement(x, y, z);
        // The roll is driven by the motion after drag, so rolling slows with the sliding.
        tumble(x, z, struck);
    }

    /**
     * Roll with the ground. The axis is at right angles to where it is going
     * and the rate is the speed over the radius, so it rolls rather than skids.
     */
    private void tumble(double vx, double vz, boolean struck) {
        double speed = Math.sqrt(vx * vx + vz * vz);
        if (onGround() || struck) {
            if (speed > REST_SPEED && kind.rest() != PlushKind.Rest.FLAT) {
                // Rolling without skidding turns speed over radius radians per tick: 0.2 on a box
                // 0.9 wide gives about 0.44.
                float rate = (float) speed / (getBbWidth() * 0.5f);
                // The axis (vz, 0, -vx) lies flat and at right angles to the motion. The half-step
                // lerp eases into the new roll instead of snapping to it.
                spin.lerp(new Vector3f((float) (vz / speed) * rate, 0, (float) (-vx / speed) * rate), 0.5f);
            } else {
                // Too slow to roll, or a kind that never rolls: stop turning
                // and settle toward a resting pose.
                spin.zero();
                settle();
            }
        } else {
            // In the air the roll dies away on its own.
            spin.mul(SPIN_AIR_KEEP);
        }

        float amount = spin.length();
        // Skips tiny spins, which also keeps the axis division away from near-zero lengths.
        if (amount > 1.0e-4f) {
            // premul applies the turn about world axes, not about the body's own.
            orientation
                    .premul(new Quaternionf()
                            .rotationAxis(amount, spin.x / amount, spin.y / amount, spin.z / amount))
                    .normalize();
        }

        // Sync only when the orientation actually changed.
        if (!orientation.equals(entityData.get(ORIENTATION), 1.0e-4f)) {
            entityData.set(ORIENTATION, new Quaternionf(orientation));
        }
    }

    /** While held, stop spinning and ease back to upright. */
    private void holdStill() {
        spin.zero();
        // Each tick closes 30% of the gap to upright, the identity.
        orientation.slerp(new Quaternionf(), HELD_SETTLE).normalize();
        if (!orientation.equals(entityData.get(ORIENTATION), 1.0e-4f)) {
            entityData.set(ORIENTATION, new Quaternionf(orientation));
        }
    }

    /**
     * Turn toward a resting pose: of the body axes this kind may rest on, take
     * the one already pointing most nearly up, and ease it toward vertical.
     */
    private void settle() {
        // World up expressed in body axes, to see which body axis points most nearly up.
        Vector3f up = orientation.transformInverse(new Vector3f(UP));
        PlushKind.Rest rest = kind.rest();
        // A value of -1 drops an axis from the choice: FLAT keeps only y, and LYING drops z. Ties
        // go to x, then y. The sign picks whichever end of the axis faces up.
        float ax = rest == PlushKind.Rest.FLAT ? -1 : Math.abs(up.x);
        float ay = Math.abs(up.y);
        float az = rest == PlushKind.Rest.ANY ? Math.abs(up.z) : -1;
        Vector3f side = ax >= ay && ax >= az
                ? new Vector3f(up.x < 0 ? -1 : 1, 0, 0)
                : ay >= az ? new Vector3f(0, up.y < 0 ? -1 : 1, 0) : new Vector3f(0, 0, up.z < 0 ? -1 : 1);

        // The shortest turn from the chosen axis onto world up, applied a
        // fraction at a time.
        Quaternionf level = new Quaternionf().rotationTo(orientation.transform(side), UP);
        // At a rate of 0.25, a 90° tilt becomes 67.5°, then about 51°, losing a quarter of what is
        // left each tick.
        orientation.premul(new Quaternionf().slerp(level, SETTLE_RATE)).normalize();
    }

    /**
     * Getting hit knocks it over rather than hurting it. Only damage that
     * bypasses invulnerability removes it.
     */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Hits count only on the server, and never after removal.
        if (level().isClientSide || isRemoved()) return false;
        if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            discard();
            return true;
        }

        // Knocked over away from where the hit came from, not from where it is
        // facing. A source with no position does nothing.
        Vec3 from = source.getSourcePosition();
        // Returning false reports that the hit had no effect.
        if (from == null) return false;

        Vec3 away = new Vec3(getX() - from.x, 0, getZ() - from.z);
        // Struck from directly above or from inside it: a random flat direction keeps the
        // normalise from dividing by zero.
        if (away.lengthSqr() < 1.0e-6) {
            float turn = random.nextFloat() * Mth.TWO_PI;
            away = new Vec3(Mth.cos(turn), 0, Mth.sin(turn));
        }
        away = away.normalize();

        // Damage 5 gives 0.35 + 0.3 = 0.65, and HIT_MAX is reached at damage 17.5. Mass then
        // divides the speed: a 0.4-mass plush hit at 1.4 would get 3.5, capped at 2.0.
        double speed = Math.min(HIT_MAX, HIT_BASE + HIT_PER_DAMAGE * amount);
        speed = Math.min(THROW_MAX, speed / kind.mass());
        setDeltaMovement(
                getDeltaMovement().scale(0.5).add(away.x * speed, speed * HIT_LIFT, away.z * speed));
        hasImpulse = true; // so the new motion is sent out

        tumbleAlong(away.x, away.z, speed);
        level().playSound(null, getX(), getY(), getZ(), SoundEvents.WOOL_HIT, SoundSource.NEUTRAL, 1f, 1f);
        squeak();
        level().broadcastEntityEvent(this, BUMP_EVENT);
        return true;
    }

    /**
     * Knockback scaled by mass and capped, and it also sets the plush rolling
     * in the direction it is pushed.
     */
    @Override
    public void knockback(double strength, double x, double z) {
        // Scaled before the base call, so the push and the roll both use the capped value.
        strength = Math.min(THROW_MAX, strength / kind.mass());
        super.knockback(strength, x, z);

        double magnitude = Math.sqrt(x * x + z * z);
        if (level().isClientSide || magnitude < 1.0e-6) return;
        // Vanilla knockback pushes toward -x, -z, so the roll follows that way.
        tumbleAlong(-x / magnitude, -z / magnitude, strength);
        squeak();
        level().broadcastEntityEvent(this, BUMP_EVENT);
    }

    /**
     * Adds a roll along the push direction, with a random yaw so it does not
     * look perfectly head on.
     */
    private void tumbleAlong(double directionX, double directionZ, double speed) {
        // Uses the same axis rule as tumble, (z, 0, -x). A speed of 1.0 adds 0.9 radians, with up
        // to ±0.45 of random yaw.
        float angle = (float) speed * HIT_SPIN;
        spin.add(
                (float) directionZ * angle,
                (random.nextFloat() - 0.5f) * angle,
                (float) -directionX * angle);
    }

    /** Broadcasts a squeak event, if this kind has a voice. */
    private void squeak() {
        // Checks the id rather than the sound, so the server needs no registry lookup. Whether the
        // squeak is heard is decided by each client.
        if (kind.squeakId() != null) level().broadcastEntityEvent(this, SQUEAK_EVENT);
    }

    private void playSqueak() {
        SoundEvent squeak = kind.squeak();
        // The setting is per client, so turning squeaks off silences only that client's copy.
        if (squeak == null || !ModClientConfig.isPlushSoundsEnabled()) return;
        level().playLocalSound(
                        getX(),
                        getY(),
                        getZ(),
                        squeak,
                        SoundSource.NEUTRAL,
                        SQUEAK_VOLUME,
                        kind.squeakPitch() + (random.nextFloat() - 0.5f) * SQUEAK_PITCH_SPREAD,
                        false);
    }

    /** Falling never hurts it. */
    @Override
    public boolean causeFallDamage(float fallDistance, float multiplier, DamageSource source) {
        return false;
    }

    /** No effect applies to it. */
    @Override
    public boolean canBeAffected(MobEffectInstance effect) {
        return false;
    }

    @Override
    protected float tickHeadTurn(float yRot, float animStep) {
        return animStep; // a plush does not turn its head
    }

    /**
     * A dye recolours it, a plain click squeezes it, and shift-clicking puts it
     * back into your inventory as an item.
     */
    @Override
    public InteractionResult interact(Player player, InteractionHand hand) {
        // Shift always skips the dye branch, so a shift-click picks it up even with a dye in hand.
        // A repeat colour falls through to a squeeze and spends nothing.
        ItemStack held = player.getItemInHand(hand);
        // Dye it, if the kind is dyeable, the colour is new and there is a skin for it.
        if (kind.dyeable()
                && !player.isShiftKeyDown()
                && held.getItem() instanceof DyeItem dye
                && dye.getDyeColor() != color()
                && PlushSkins.takes(kind, dye.getDyeColor())) {
            // The client only reports success; the dye is applied and spent on the server.
            if (level().isClientSide) return InteractionResult.SUCCESS;
            color(dye.getDyeColor());
            if (!player.isCreative()) held.shrink(1);
            level().playSound(null, getX(), getY(), getZ(), SoundEvents.DYE_USE, SoundSource.NEUTRAL, 1f, 1f);
            level().broadcastEntityEvent(this, SQUEEZE_EVENT); // server → everyone's plush squishes
            return InteractionResult.SUCCESS;
        }
        if (!player.isShiftKeyDown()) {
            // A squeeze: a squeak and a squish, broadcast so every watcher sees it.
            if (!level().isClientSide) {
                squeak();
                level().broadcastEntityEvent(this, SQUEEZE_EVENT);
            }
            return InteractionResult.SUCCESS;
        }
        if (level().isClientSide) return InteractionResult.SUCCESS;

        ItemStack stack = asItem();
        // With a full inventory, the item drops at the player.
        if (!player.getInventory().add(stack)) player.drop(stack, false);
        level().playSound(null, blockPosition(), SoundEvents.ITEM_PICKUP, SoundSource.NEUTRAL, 0.8f, 1.2f);
        discard();
        return InteractionResult.SUCCESS;
    }

    /** Middle-click gives the plush item, dye and all. */
    @Override
    public ItemStack getPickResult() {
        return asItem();
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Stored as four floats; on reading, none is used unless the W key is present.
        tag.putFloat(ORIENTATION_KEY + "X", orientation.x);
        tag.putFloat(ORIENTATION_KEY + "Y", orientation.y);
        tag.putFloat(ORIENTATION_KEY + "Z", orientation.z);
        tag.putFloat(ORIENTATION_KEY + "W", orientation.w);
        // Only a dyed plush writes a colour.
        if (entityData.get(COLOR).byteValue() >= 0) tag.putByte(COLOR_KEY, entityData.get(COLOR));
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // The colour is read before the orientation check, since that check may return early.
        if (tag.contains(COLOR_KEY)) color(DyeColor.byId(tag.getByte(COLOR_KEY)));
        if (!tag.contains(ORIENTATION_KEY + "W")) return;
        // Normalised on load so stored drift cannot scale the rotation.
        orientation
                .set(
                        tag.getFloat(ORIENTATION_KEY + "X"),
                        tag.getFloat(ORIENTATION_KEY + "Y"),
                        tag.getFloat(ORIENTATION_KEY + "Z"),
                        tag.getFloat(ORIENTATION_KEY + "W"))
                .normalize();
        entityData.set(ORIENTATION, new Quaternionf(orientation));
    }

    // --- Animation ---------------------------------------------------------

    @Override
    public String animSpeciesId() {
        return kind.model();
    }

    /** The rig for this kind — empty until one is loaded. */
    @Override
    public RigSpec animRig() {
        return kind.rig();
    }

    // --- No equipment --------------------------------------------------------
    //
    // A plush has no slots. Setting one is accepted and discarded rather than
    // thrown.

    @Override
    public Iterable<ItemStack> getArmorSlots() {
        return List.of();
    }

    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return ItemStack.EMPTY;
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        // Nothing to keep it in.
    }

    @Override
    public HumanoidArm getMainArm() {
        return HumanoidArm.RIGHT;
    }
}

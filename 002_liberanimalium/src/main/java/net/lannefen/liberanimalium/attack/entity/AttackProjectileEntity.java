package net.lannefen.liberanimalium.attack.entity;

import java.util.List;

import net.lannefen.liberanimalium.attack.AttackManager;
import net.lannefen.liberanimalium.attack.data.AttackDefinition;
import net.lannefen.liberanimalium.attack.data.EmitterConfig;
import net.lannefen.liberanimalium.attack.data.ImpactConfig;
import net.lannefen.liberanimalium.attack.data.LightConfig;
import net.lannefen.liberanimalium.attack.data.ProjectileEmitter;
import net.lannefen.liberanimalium.attack.data.VisualEmitter;
import net.lannefen.liberanimalium.attack.data.impact.ExplosionImpact;
import net.lannefen.liberanimalium.attack.data.impact.ExtinguishImpact;
import net.lannefen.liberanimalium.attack.light.LightScribe;
import net.lannefen.liberanimalium.attack.movement.MovementModifier;
import net.lannefen.liberanimalium.attack.runtime.AttackInvoker;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableProjectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * A physically-flying attack — a projectile whose trajectory is shaped by its
 * {@link ProjectileEmitter}'s movement modifiers.
 * Particles trail the body along its flight; the impact burst is spawned here on hit.
 */
public class AttackProjectileEntity extends ThrowableProjectile {

    private static final EntityDataAccessor<String> DATA_ATTACK_ID =
            SynchedEntityData.defineId(AttackProjectileEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Float> DATA_CHARGE_SCALE =
            SynchedEntityData.defineId(AttackProjectileEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Integer> DATA_EMITTER_INDEX =
            SynchedEntityData.defineId(AttackProjectileEntity.class, EntityDataSerializers.INT);
    /** Fades a sliding projectile out as it skids (1 → 0). */
    private static final EntityDataAccessor<Float> DATA_SLIDE_ALPHA =
            SynchedEntityData.defineId(AttackProjectileEntity.class, EntityDataSerializers.FLOAT);
    /** The launch point relative to the owner — drawn at the same spot on every client. */
    private static final EntityDataAccessor<org.joml.Vector3f> DATA_LAUNCH_OFFSET =
            SynchedEntityData.defineId(AttackProjectileEntity.class, EntityDataSerializers.VECTOR3);

    private int flightTime = 0;
    private int delayTicks = 0;
    /** Set once the projectile has hit something; stops the flight trail. */
    private boolean hitSurface = false;
    /** Projectile slides remaining — -1 means slides are not in play. */
    private int slideBouncesRemaining = -1;
    /** Ticks spent sliding, for the lifetime cap. */
    private int slideTick = 0;
    private ResourceLocation cachedAttackId; // null until first lookup
    /** Offset between the drawn launch point and the tracked position, added to each lerp. */
    private Vec3 drawShift = Vec3.ZERO;

    private float launchSpeed; // speed at release — the impact's speed ratio is measured against it
    private float flown; // distance travelled so far, summed per tick

    public AttackProjectileEntity(EntityType<? extends ThrowableProjectile> type, Level level) {
        super(type, level);
    }

    /** Server-side: fully initializes the synced attack data at construction. */
    public AttackProjectileEntity(EntityType<? extends ThrowableProjectile> type, Level level,
                                  LivingEntity owner, ResourceLocation attackId,
                                  float chargeScale, int emitterIndex) {
        super(type, owner, level);
        entityData.set(DATA_ATTACK_ID, attackId.toString());
        entityData.set(DATA_CHARGE_SCALE, chargeScale);
        entityData.set(DATA_EMITTER_INDEX, emitterIndex);
    }

    // ── Synced data ──

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // An empty id means no attack: lookups return null and the projectile is discarded on the
        // server.
        builder.define(DATA_ATTACK_ID, "");
        builder.define(DATA_CHARGE_SCALE, 1.0F);
        builder.define(DATA_EMITTER_INDEX, 0);
        builder.define(DATA_SLIDE_ALPHA, 1.0F);
        builder.define(DATA_LAUNCH_OFFSET, new org.joml.Vector3f());
    }

    // ── Launch position (client-drawn) ──

    /** Records the current position relative to the owner, so clients draw the
     *  projectile leaving from that point (see {@link #lerpTo}). */
    public void markLaunch() {
        Entity owner = getOwner();
        if (owner == null) return;
        // Measured from the owner's feet at call time, so call this after the projectile is
        // placed.
        Vec3 offset = position().subtract(owner.position());
        entityData.set(DATA_LAUNCH_OFFSET,
                new org.joml.Vector3f((float) offset.x, (float) offset.y, (float) offset.z));
    }

    @Override
    public void onSyncedDataUpdated(net.minecraft.network.syncher.EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        // Client only, and only when the owner is known there; with no owner the projectile is
        // drawn at its tracked position.
        if (level().isClientSide() && DATA_LAUNCH_OFFSET.equals(key) && getOwner() != null) {
            org.joml.Vector3f offset = entityData.get(DATA_LAUNCH_OFFSET);
            Vec3 drawn = getOwner().position().add(offset.x(), offset.y(), offset.z());
            // Remember the shift so later tracked positions stay offset by the same amount.
            drawShift = drawn.subtract(position());
            setPos(drawn.x, drawn.y, drawn.z);
            // Previous positions are moved too, so the first rendered frame does not interpolate
            // from the tracked spot to the drawn one.
            xo = xOld = drawn.x;
            yo = yOld = drawn.y;
            zo = zOld = drawn.z;
        }
    }

    @Override
    public void lerpTo(double x, double y, double z, float yRot, float xRot, int steps) {
        // drawShift stays zero until a launch offset arrives, so without markLaunch server
        // positions pass through unchanged.
        super.lerpTo(x + drawShift.x, y + drawShift.y, z + drawShift.z, yRot, xRot, steps);
    }

    // ── Slide bounces ──

    public int getSlideBouncesRemaining() {
        return slideBouncesRemaining;
    }

    public void setSlideBouncesRemaining(int bounces) {
        // Slide time and alpha reset only on entering the slide from -1; later bounces change just
        // the count, so the fade carries across them.
        if (slideBouncesRemaining < 0) {
            slideTick = 0;
            entityData.set(DATA_SLIDE_ALPHA, 1.0F);
        }
        this.slideBouncesRemaining = bounces;
    }

    public float getSlideAlpha() {
        return entityData.get(DATA_SLIDE_ALPHA);
    }

    // ── Attack lookup ──

    private ResourceLocation attackIdLocation() {
        // An empty id is not cached, so every call re-reads the synced value until it is set.
        if (cachedAttackId == null) {
            String raw = entityData.get(DATA_ATTACK_ID);
            if (raw.isEmpty()) return null;
            cachedAttackId = ResourceLocation.parse(raw);
        }
        return cachedAttackId;
    }

    public AttackDefinition getAttackDef() {
        ResourceLocation id = attackIdLocation();
        if (id == null) return null;
        return AttackManager.getInstance().getAttack(id);
    }

    public ProjectileEmitter getProjectileEmitter() {
        AttackDefinition def = getAttackDef();
        if (def == null) return null;
        int idx = entityData.get(DATA_EMITTER_INDEX);
        // An index out of range or a non-projectile emitter yields null, which puts tick() on the
        // 60-tick fallback.
        if (idx < 0 || idx >= def.emitters().size()) return null;
        return def.emitters().get(idx) instanceof ProjectileEmitter pe ? pe : null;
    }

    public int getFlightTime() { return flightTime; }

    public void setDelayTicks(int delayTicks) { this.delayTicks = delayTicks; }

    public float getChargeScale() { return entityData.get(DATA_CHARGE_SCALE); }

    /** The attack id string (empty when unset). */
    public String getAttackId() { return entityData.get(DATA_ATTACK_ID); }

    // ── Launch ──

    /**
     * Aims the projectile toward {@code direction} at {@code speed}, adding
     * {@code carried} velocity.
     */
    public void setupTargetDirection(Vec3 direction, float speed, Vec3 carried) {
        // Only the aimed speed is recorded, not the carried velocity, so speedRatio() can exceed
        // 1: speed 1.0 with 0.5 carried forward starts at 1.5.
        launchSpeed = speed;
        Vec3 vel = direction.normalize().scale(speed).add(carried);
        setDeltaMovement(vel);
        float yaw = (float) (Mth.atan2(vel.x, vel.z) * (180.0 / Math.PI));
        float pitch = (float) (Mth.atan2(vel.y, vel.horizontalDistance()) * (180.0 / Math.PI));
        setYRot(yaw);
        setXRot(pitch);
        // Matching the previous rotation avoids an interpolated turn on the first frame.
        this.yRotO = yaw;
        this.xRotO = pitch;
    }

    // ── Tick ──

    @Override
    public void tick() {
        // super.tick() is skipped during the delay, so the projectile neither moves nor collides
        // and flightTime does not advance.
        if (delayTicks > 0) {
            delayTicks--;
            return;
        }

        super.tick();
        // The hit handling inside super.tick() may already have removed this projectile.
        if (isRemoved()) return;
        // Counted after the physics step, so movement modifiers see 1 on the first active tick.
        flightTime++;

        AttackDefinition def = getAttackDef();
        if (def == null) {
            // The client just waits; only the server removes a projectile whose attack cannot be
            // found.
            if (!level().isClientSide) discard();
            return;
        }

        if (!level().isClientSide) {
            // Set every tick so gravity stays off even if changed elsewhere or reloaded.
            setNoGravity(true); // velocity is shaped by the movement modifiers instead
            // An Extinguish impact resolves the charge as soon as it is in water.
            if (isInWater() && hasExtinguish(def)) {
                handleImpact(null);
                return;
            }

            // Distance fuse — airbursts resolve in the air once the distance is covered.
            flown += (float) position().distanceTo(new Vec3(xo, yo, zo));
            float airburst = airburstDistance(def);
            if (airburst > 0 && flown >= airburst) {
                handleImpact(null);
                return;
            }

            ProjectileEmitter pe = getProjectileEmitter();
            if (pe != null) {
                Vec3 vel = getDeltaMovement();
                // Modifiers run in list order, each receiving the previous one's output, so
                // reordering them changes the trajectory.
                for (MovementModifier mod : pe.sim().movement()) {
                    vel = mod.apply(vel, this, flightTime);
                }
                setDeltaMovement(vel);
                // Strict comparison: with lifetimeTicks 40 the projectile flies 40 ticks and is
                // discarded on tick 41.
                if (flightTime > pe.sim().lifetimeTicks()) {
                    discard();
                    return;
                }
            } else if (flightTime > 60) {
                discard(); // safety net for config-less projectiles
                return;
            }
            tickSlide(def);
            lightFlight(def);
        } else {
            spawnTrailParticles(def);
        }
    }

    /** Client-side trail from projectile-anchored visual emitters while the body is in flight. */
    private void spawnTrailParticles(AttackDefinition def) {
        // A squared speed under 0.05, about 0.22 blocks per tick, counts as stopped and draws no
        // trail.
        if (hitSurface || onGround() || getDeltaMovement().lengthSqr() < 0.05) return;

        List<EmitterConfig> emitters = def.emitters();
        Vec3 vel = getDeltaMovement();
        ResourceLocation id = attackIdLocation();
        for (int i = 0; i < emitters.size(); i++) {
            // rateTicks is clamped to 1, so a zero or negative rate emits every tick instead of
            // dividing by zero.
            if (emitters.get(i) instanceof VisualEmitter visual && visual.isProjectileAnchored()
                    && flightTime % Math.max(1, visual.emission().rateTicks()) == 0) {
                AttackInvoker.spawnVisualParticles(level(), position(), vel, id, visual, i, 1.0F,
                        getId() * -7046029254386353131L, flightTime, Vec3.ZERO);
            }
        }
    }

    // ── Light ──

    /** Lights the path of the projectile while it flies, if its light config asks for it. */
    private void lightFlight(AttackDefinition def) {
        if (def.light().isEmpty() || !def.light().get().projectile()) return;
        if (!(level() instanceof ServerLevel serverLevel)) return;

        LightConfig light = def.light().get();
        // Staggered per projectile so refreshes spread across ticks.
        if ((tickCount + getId()) % light.everyTicks() != 0) return;

        net.minecraft.world.entity.Entity owner = getOwner();
        // Falls back to the projectile's own id when the owner is gone.
        int ownerId = owner != null ? owner.getId() : getId();
        LightScribe.of(serverLevel).illuminate(serverLevel, position(),
                ownerId, getId(), light, 1.0f);
    }

    /** A projectile removed for good releases its light. */
    @Override
    public void remove(net.minecraft.world.entity.Entity.RemovalReason reason) {
        // shouldDestroy is false for unloading and dimension changes, so the light is released
        // only when the projectile is killed or discarded.
        if (reason.shouldDestroy() && level() instanceof ServerLevel serverLevel) {
            LightScribe.of(serverLevel).release(serverLevel, getId());
        }
        super.remove(reason);
    }

    @Override
    protected void onHitEntity(EntityHitResult result) {
        super.onHitEntity(result);
        if (level().isClientSide) return;

        AttackDefinition def = getAttackDef();
        if (def == null) {
            discard();
            return;
        }
        Entity target = result.getEntity();

        // The hit only counts if no block lies between the previous position and the
        // target's closest point; otherwise the projectile impacts on the blocker.
        Vec3 from = new Vec3(xo, yo, zo);
        // The ray starts at the previous tick's position, the start of this tick's movement.
        Vec3 nearest = net.lannefen.liberanimalium.chassis.component.melee.CombatReach.closestPoint(target, from);
        net.minecraft.world.phys.HitResult blocked = level().clip(new ClipContext(
                from, nearest, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        // Any block in the way ends the projectile at its own position with no damage dealt.
        if (blocked.getType() != net.minecraft.world.phys.HitResult.Type.MISS) {
            handleImpact(null);
            return;
        }
        Entity owner = getOwner();
        net.minecraft.world.damagesource.DamageSource source =
                damageSources().thrown(this, owner != null ? owner : this);
        // Damage scales with breath power only for FaunaBase owners; any other owner, or none,
        // uses 1.
        float power = (owner instanceof net.lannefen.liberanimalium.chassis.FaunaBase fb)
                ? fb.getStatSheet().breathPower() : 1.0f;
        target.hurt(source, def.collision().damage() * power);
        if (def.collision().fireSeconds() > 0) {
            net.lannefen.liberanimalium.compat.Entities.ignite(target, def.collision().fireSeconds());
        }
        handleImpact(null);
    }

    @Override
    protected void onHit(HitResult result) {
        super.onHit(result);
        hitSurface = true; // no more flight trail after a hit
        if (!level().isClientSide && result.getType() != HitResult.Type.ENTITY) {
            // Projectile.onHit dispatches entity hits to onHitEntity inside super.onHit, which
            // resolves the impact itself, so only non-entity hits are resolved here.
            handleImpact(net.lannefen.liberanimalium.interop.SubLevels.inWorld(level(), result));
        }
    }

    // ── Slide impacts ──

    /** Coasts a sliding projectile: velocity bleeds away, the alpha fades, and the
     *  slide ends on full fade or the lifetime cap. */
    private void tickSlide(AttackDefinition def) {
        if (slideBouncesRemaining < 0) return; // not sliding
        net.lannefen.liberanimalium.attack.data.impact.SlideImpact slide = firstSlide(def);
        if (slide == null) return;

        slideTick++;
        // Friction compounds each tick: 0.8 leaves 0.512 of the speed after three ticks.
        setDeltaMovement(getDeltaMovement().scale(slide.friction()));
        // A fadeRate of 0.05 empties the alpha from 1 after 20 ticks; the slide ends on whichever
        // of fade or lifetime comes first.
        float alpha = Math.max(0.0f, getSlideAlpha() - slide.fadeRate());
        entityData.set(DATA_SLIDE_ALPHA, alpha);
        if (alpha <= 0.0f || slideTick >= slide.lifetimeTicks()) discard();
    }

    private static net.lannefen.liberanimalium.attack.data.impact.SlideImpact firstSlide(AttackDefinition def) {
        for (net.lannefen.liberanimalium.attack.data.ImpactConfig ic : def.impact()) {
            if (ic instanceof net.lannefen.liberanimalium.attack.data.impact.SlideImpact s) return s;
        }
        return null;
    }

    private static boolean hasExtinguish(AttackDefinition def) {
        for (net.lannefen.liberanimalium.attack.data.ImpactConfig ic : def.impact()) {
            if (ic instanceof ExtinguishImpact) return true;
        }
        return false;
    }

    /** Current speed relative to the launch speed; 1 when no launch speed was set. */
    public float speedRatio() {
        // Example: launched at 2.0 and now moving at 0.5 gives 0.25.
        return launchSpeed > 0
                ? (float) (getDeltaMovement().length() / launchSpeed) : 1.0f;
    }

    /** The airburst distance of the first explosion impact that has one, or 0 when none does. */
    private float airburstDistance(AttackDefinition def) {
        for (ImpactConfig impact : def.impact()) {
            if (impact instanceof ExplosionImpact ex && ex.airburst().isPresent()) {
                // Only the first explosion impact that has an airburst counts; a result of 0
                // disables the fuse.
                return ex.airburst().get().distance(getChargeScale());
            }
        }
        return 0.0f;
    }

    /** The charge's normalized share of its explosion power — sizes the impact particles. */
    private float impactShare(AttackDefinition def) {
        for (ImpactConfig impact : def.impact()) {
            if (impact instanceof ExplosionImpact ex) {
                // The first explosion impact decides the share, whether or not it has an airburst.
                return ex.share(ex.power(getChargeScale(), speedRatio()));
            }
        }
        return 0.0f;
    }

    private void handleImpact(HitResult hit) {
        // Already resolved — do not resolve the impact twice.
        if (isRemoved()) return;
        AttackDefinition def = getAttackDef();
        if (def == null) {
            discard();
            return;
        }

        // Read the share before the impacts resolve.
        float share = impactShare(def);
        // A null hit, such as a fuse, water or blocked hit, resolves at the current position.
        Vec3 impactPos = hit != null ? hit.getLocation() : position();

        // The first impact that consumes the hit wins; with none consumed, the
        // projectile is discarded.
        boolean consumed = false;
        for (net.lannefen.liberanimalium.attack.data.ImpactConfig impact : def.impact()) {
            net.lannefen.liberanimalium.attack.impact.ImpactEffect effect =
                    net.lannefen.liberanimalium.attack.impact.ImpactEffect.byType(impact.type());
            // Impact types with no registered effect are skipped.
            if (effect != null && effect.apply(this, hit, impact)) {
                consumed = true;
                break;
            }
        }
        if (!consumed) discard();

        // Particles and flash appear only when the projectile ended here; an impact that consumes
        // the hit but keeps the body alive shows neither.
        if (isRemoved() && level() instanceof ServerLevel serverLevel) {
            spawnImpactParticles(serverLevel, def, attackIdLocation(), impactPos, share);
            flashImpact(serverLevel, def, impactPos);
        }
    }

    /** Shows the impact burst and flash at the current position. */
    public void showImpact(ServerLevel level, AttackDefinition def, ResourceLocation attackId) {
        spawnImpactParticles(level, def, attackId, position(), impactShare(def));
        flashImpact(level, def, position());
    }

    /** Fires the attack's impact light just off the surface, nudged back along the flight. */
    private void flashImpact(ServerLevel level, AttackDefinition def, Vec3 pos) {
        if (def.light().isEmpty() || def.light().get().impactLevel() <= 0) return;

        // Nudge back along the flight; a stationary body just flashes in place.
        Vec3 back = getDeltaMovement().lengthSqr() < 1.0E-6
                ? Vec3.ZERO : getDeltaMovement().normalize().scale(-0.5);
        net.minecraft.world.entity.Entity owner = getOwner();
        int ownerId = owner != null ? owner.getId() : getId();
        LightScribe.of(level).illuminate(level, pos.add(back),
                ownerId, getId(), def.light().get().impactFlash(), 1.0f);
    }

    private static void spawnImpactParticles(ServerLevel level, AttackDefinition def,
                                             ResourceLocation id, Vec3 pos, float share) {
        List<EmitterConfig> emitters = def.emitters();
        for (int i = 0; i < emitters.size(); i++) {
            if (emitters.get(i) instanceof VisualEmitter visual && visual.isImpactAnchored()) {
                AttackInvoker.spawnImpactParticles(level, pos, id, visual, i, share);
            }
        }
    }

    // ── Collision rules ──

    @Override
    protected boolean canHitEntity(Entity entity) {
        // The owner and any part belonging to the owner are never hit.
        if (entity == getOwner()) return false;
        if (net.lannefen.liberanimalium.platform.part.Parts.isPart(entity)
                && net.lannefen.liberanimalium.platform.part.Parts.parentOf(entity) == getOwner()) return false;

        // Entities the owner counts as friendly are not hit.
        Entity struck = net.lannefen.liberanimalium.platform.part.Parts.isPart(entity)
                ? net.lannefen.liberanimalium.platform.part.Parts.parentOf(entity) : entity;
        if (net.lannefen.liberanimalium.chassis.FaunaBase.isFriendlyFire(getOwner(), struck)) return false;

        // No entity hits during the first couple of ticks of flight.
        if (tickCount < 2) return false;

        // Ticks 0 and 1 are excluded above; tickCount only advances once the delay has passed.
        return super.canHitEntity(entity);
    }

    // ── Rendering / persistence ──

    @Override public boolean displayFireAnimation() { return false; }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putString("AttackId", entityData.get(DATA_ATTACK_ID));
        tag.putFloat("ChargeScale", entityData.get(DATA_CHARGE_SCALE));
        tag.putInt("EmitterIndex", entityData.get(DATA_EMITTER_INDEX));
        tag.putInt("FlightTime", flightTime);
        tag.putFloat("Flown", flown);
        tag.putInt("SlideBouncesRemaining", slideBouncesRemaining);
        tag.putInt("SlideTick", slideTick);
        tag.putFloat("SlideAlpha", entityData.get(DATA_SLIDE_ALPHA));
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        entityData.set(DATA_ATTACK_ID, tag.getString("AttackId"));
        // The id may have changed, so the parsed cache must be rebuilt on the next lookup.
        cachedAttackId = null;
        entityData.set(DATA_CHARGE_SCALE, tag.getFloat("ChargeScale"));
        entityData.set(DATA_EMITTER_INDEX, tag.getInt("EmitterIndex"));
        flightTime = tag.getInt("FlightTime");
        flown = tag.getFloat("Flown");
        // Absent keys read as -1 (not sliding) and full alpha; other missing ints read as 0.
        slideBouncesRemaining = tag.contains("SlideBouncesRemaining")
                ? tag.getInt("SlideBouncesRemaining") : -1;
        slideTick = tag.getInt("SlideTick");
        entityData.set(DATA_SLIDE_ALPHA, tag.contains("SlideAlpha") ? tag.getFloat("SlideAlpha") : 1.0f);
    }
}

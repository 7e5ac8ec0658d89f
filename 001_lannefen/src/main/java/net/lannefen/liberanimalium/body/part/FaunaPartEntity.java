package net.lannefen.liberanimalium.body.part;

import net.lannefen.liberanimalium.body.PartSpec;
import net.lannefen.liberanimalium.body.StuckArrows;
import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.chassis.component.FaunaMultipartComponent;
import net.lannefen.liberanimalium.platform.part.PartBody;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A bone of a {@link FaunaBase}, as seen by the rest of the game. Every question an attacker or the server asks of
 * "this thing" (targets it, rides it, hurts it, saves it) is answered through {@link #getParent()}, so the part is
 * just the doorway; all the real behaviour stays on the animal.
 *
 * <p>What the part adds is its {@link PartSpec}: a damage multiplier, a reference shape, and a size the chassis
 * rescales as the animal grows. How far along the config ladder the part stood the last time it was placed
 * ({@link Rung}) is kept here, and the owning chassis component is told whenever the part moves or resizes.</p>
 */
public class FaunaPartEntity extends PartBody<FaunaBase> {

    /**
     * How far along the part's config ladder resolved a shape the last time it was placed.
     */
    public enum Rung {
        NONE, REPORT, FALLBACK, MODEL
    }

    public final String partName;
    /** The part's reference shape. */
    private final PartSpec spec;

    private EntityDimensions size;

    /** The box's real axis widths -- Minecraft's {@link EntityDimensions} is a square AABB, but a reference part need not be. */
    private float boxWidth, boxHeight;

    /** The multiplier the chassis has applied. */
    private float scale = 1f;

    /** The rung this part stood at the last placement -- read by the owning component after a placing call. */
    private Rung rung = Rung.NONE;

    /** The chassis component that placed this part, published so it can flip the union dirty. Null before attach. */
    @Nullable
    private FaunaMultipartComponent owner;

    public FaunaPartEntity(FaunaBase parent, PartSpec spec, float scale) {
        super(parent);
        this.partName = spec.name();
        this.spec = spec;
        // No owner is set yet here, so the first resize notifies nobody.
        resize(scale);
    }

    /** This part's reference shape. */
    public PartSpec spec() {
        return spec;
    }

    /** This part's damage multiplier, carried from its {@link PartSpec}. */
    public float getDamageMultiplier() {
        return spec.damage();
    }

    /** Whether this part is a headshot part. */
    public boolean isHead() {
        return spec.head();
    }

    /** The rung this part stood at the last placement. */
    public Rung rung() {
        return rung;
    }

    /**
     * Re-sizes this part to match a new scale: its reference shape size times {@code scale}, floored so a small animal
     * never yields a degenerate, unpickable hitbox. Notifies the owning chassis component so it re-unions the box.
     */
    public void resize(float scale) {
        this.scale = scale;
        // Each axis is floored at 0.5. For example, a spec width of 0.4 at scale 0.5 gives 0.2,
        // which is raised to 0.5.
        float w = Math.max(0.5f, spec.width() * scale);
        float h = Math.max(0.5f, spec.height() * scale);
        this.size = EntityDimensions.scalable(w, h);
        this.boxWidth = w;
        this.boxHeight = h;
        // This must run after size is set, because getDimensions returns size.
        refreshDimensions();
        if (owner != null) owner.markUnionDirty();
    }

    /** Publishes the owning component so this part can flip its union dirty when it moves or resizes. */
    public void own(FaunaMultipartComponent component) {
        this.owner = component;
    }

    /** The multiplier last applied by {@link #resize}. */
    public float scale() {
        return scale;
    }

    /**
     * Places the part at {@code point} (the bone's own pose, from the model) and gives its box the bone's
     * {@link PartSpec#stretch() stretch}: the bone's entity position is true, but its hitbox bulges toward
     * {@code stretchTo} by that fraction -- the cow's muzzle -- so what you click (and what an arrow stops in) is the
     * visible nose rather than the rotation centre between the eyes.
     */
    public void place(Vec3 point, @Nullable Vec3 stretchTo, @NotNull Rung placedAt) {
        // The previous position is copied into both old-position fields before moving, so
        // interpolation runs from the last placement to this one rather than jumping.
        this.xo = this.getX();
        this.yo = this.getY();
        this.zo = this.getZ();
        this.xOld = this.xo;
        this.yOld = this.yo;
        this.zOld = this.zo;
        this.rung = placedAt;
        double cx = point.x;
        // The entity position sits at the bottom of its box, so it is lowered by half the height
        // to centre the box on the bone. For example, a point at y 70.0 with a box height of 1.0
        // gives y 69.5, and the box spans 69.5 to 70.5.
        double cy = point.y - boxHeight / 2.0;
        double cz = point.z;
        this.setPos(cx, cy, cz);
        var box = size.makeBoundingBox(cx, cy, cz);
        if (stretchTo != null) {
            // This is the stretch target, a fraction of the way from the bone toward stretchTo.
            // For example, with x 0, a target x of 2 and a stretch of 0.25, tx is 0.5.
            double tx = point.x + (stretchTo.x - point.x) * spec.stretch();
            double ty = point.y + (stretchTo.y - point.y) * spec.stretch();
            double tz = point.z + (stretchTo.z - point.z) * spec.stretch();
            double hw = boxWidth / 2.0;
            double hh = boxHeight / 2.0;
            // The box is the union of the plain box and a same-sized box centred on the target, so
            // it grows toward the target and never shrinks.
            box = new AABB(
                    Math.min(box.minX, tx - hw),
                    Math.min(box.minY, ty - hh),
                    Math.min(box.minZ, tz - hw),
                    Math.max(box.maxX, tx + hw),
                    Math.max(box.maxY, ty + hh),
                    Math.max(box.maxZ, tz + hw));
        }

        // This must come after setPos, which rebuilds the plain box from the dimensions and would
        // drop the stretch.
        this.setBoundingBox(box);
        if (owner != null) owner.markUnionDirty();
    }

    /** This bone's hit region -- derived from the box the {@link #place} move set. */
    public Vec3 centre() {
        // With a stretch applied, this centre lies between the bone point and the stretch target,
        // not on the bone itself.
        return this.getBoundingBox().getCenter();
    }

    @Override
    public boolean isPickable() {
        FaunaBase parent = getParent();
        // A part without a parent stays pickable.
        return parent == null || parent.isPickable();
    }

    @Override
    public boolean skipAttackInteraction(@NotNull Entity attacker) {
        FaunaBase parent = getParent();
        return parent != null && parent.skipAttackInteraction(attacker);
    }

    @Override
    public Entity getRootVehicle() {
        Entity parent = getParent();
        // The part reports the animal's root vehicle, so it counts as part of the same riding
        // chain.
        return parent == null ? this : parent.getRootVehicle();
    }

    @Override
    public boolean canBeCollidedWith() {
        FaunaBase parent = getParent();
        //Solid only on the bones a rider may stand on, and only while the animal reports being stood on.
        return spec.walkable() && parent != null && parent.stoodOn();
    }

    @Override
    public boolean startRiding(@NotNull Entity mount, boolean force) {
        Entity parent = getParent();
        return parent != null && parent.startRiding(mount, force);
    }

    @Override
    public void addPassenger(@NotNull Entity passenger) {
        Entity parent = getParent();
        // Passengers are forced onto the animal instead; a part never carries riders itself, as
        // canAddPassenger shows.
        if (parent != null)
            passenger.startRiding(parent, true);
        else
            super.addPassenger(passenger);
    }

    @Override
    protected boolean canAddPassenger(@NotNull Entity passenger) {
        return false;
    }

    @Override
    public net.minecraft.world.InteractionResult interact(@NotNull Player player, @NotNull InteractionHand hand) {
        Entity parent = getParent();
        return parent == null ? net.minecraft.world.InteractionResult.PASS : parent.interact(player, hand);
    }

    @Override
    public net.minecraft.world.InteractionResult interactAt(@NotNull Player player, @NotNull Vec3 vec,
                                                            @NotNull InteractionHand hand) {
        Entity parent = getParent();
        return parent == null ? net.minecraft.world.InteractionResult.PASS : parent.interactAt(player, vec, hand);
    }

    @Override
    public boolean hurt(@NotNull DamageSource source, float amount) {
        // On the client, no damage is applied; the call only reports whether the hit would land.
        if (level().isClientSide) return !isInvulnerableTo(source);
        if (isInvulnerableTo(source)) return false;
        FaunaBase parent = getParent();
        if (parent == null) return false;
        //The hit is routed to the animal while arrows stick in this part's bone; the damage is scaled by the
        //part's multiplier for this kind of source.
        return StuckArrows.through(spec.bone(), () -> parent.hurtThrough(this, source, amount * spec.damageFrom(source)));
    }

    /**
     * Converts a point given relative to this part into one relative to the animal, by offsetting it with the
     * part's position minus the animal's. Without a parent the point is returned unchanged.
     */
    public Vec3 onBody(Vec3 local) {
        var parent = getParent();
        // For example, a local point (0,1,0) on a part at (2,0,0) whose animal stands at (0,0,0)
        // becomes (2,1,0).
        return parent == null ? local : local.add(position()).subtract(parent.position());
    }

    @Override
    public boolean is(@NotNull Entity entity) {
        // The animal and its part compare as the same entity.
        return this == entity || getParent() == entity;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    protected void readAdditionalSaveData(@NotNull net.minecraft.nbt.CompoundTag tag) {
    }

    @Override
    protected void addAdditionalSaveData(@NotNull net.minecraft.nbt.CompoundTag tag) {
    }

    @Override
    public @NotNull EntityDimensions getDimensions(@NotNull Pose pose) {
        return size;
    }

    @Override
    public boolean shouldBeSaved() {
        // Parts are never written on their own; the save calls hand off to the animal instead.
        return false;
    }

    @Override
    public boolean saveAsPassenger(@NotNull net.minecraft.nbt.CompoundTag tag) {
        FaunaBase parent = getParent();
        return parent != null && parent.saveAsPassenger(tag);
    }

    @Override
    public boolean save(@NotNull net.minecraft.nbt.CompoundTag tag) {
        FaunaBase parent = getParent();
        return parent != null && parent.save(tag);
    }

    @Override
    public @NotNull net.minecraft.nbt.CompoundTag saveWithoutId(@NotNull net.minecraft.nbt.CompoundTag tag) {
        FaunaBase parent = getParent();
        return parent == null ? tag : parent.saveWithoutId(tag);
    }

    @Override
    public void remove(@NotNull RemovalReason reason) {
        FaunaBase parent = getParent();
        // Removing a part on the server removes the whole animal. The isRemoved check skips an
        // animal that is already gone.
        if (parent != null && !parent.isRemoved() && !this.level().isClientSide()) {
            parent.remove(reason);
        }
        super.remove(reason);
    }
}

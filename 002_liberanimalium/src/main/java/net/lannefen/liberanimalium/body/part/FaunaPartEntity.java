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
 * A body part of a generic mob — the {@link PartBody}.
 * <p>
 * The part is a thin wrapper over one {@link PartSpec}, which supplies its name, bone, collider
 * size, stretch, damage multiplier and whether it can be stood on. Interaction, riding and damage
 * are forwarded to the parent mob. A part is never saved.
 */
public class FaunaPartEntity extends PartBody<FaunaBase> {

    public final String partName;

    /** The spec this part takes its name, bone, size, stretch, and weight from. */
    private final PartSpec spec;

    private EntityDimensions size;
    private float boxWidth;
    private float boxHeight;

    /** Which placement rung was used for this part on the last write. */
    public enum Rung { NONE, REPORT, FALLBACK, MODEL }

    /** The mob's scale this part's collider is sized against. */
    private float scale = 1f;

    /** The component to notify when this part moves or resizes, so it can refresh its union box. */
    private @Nullable FaunaMultipartComponent owner;

    /** The rung answered on the most recent {@link #place}. */
    private Rung rung = Rung.NONE;

    public FaunaPartEntity(FaunaBase parent, PartSpec spec, float scale) {
        super(parent);
        this.partName = spec.name();
        this.spec = spec;
        resize(scale);
    }

    /** The spec this part was built from. */
    public PartSpec spec() { return spec; }

    /** Damage multiplier applied to incoming hits on this part. */
    public float getDamageMultiplier() { return spec.damage(); }

    /** Whether this part is the anatomical head. */
    public boolean isHead() { return spec.head(); }

    /** The rung answered on the last write. */
    public Rung rung() { return rung; }

    /**
     * Resize the collider for the given scale. Width and height are clamped to a floor of 0.5,
     * and the owner's union box is marked dirty.
     */
    public void resize(float scale) {
        this.scale = scale;
        // Floor each side at 0.5. A 0.3-wide spec at scale 1 still gets a 0.5 collider.
        float w = Math.max(0.5f, spec.width() * scale);
        float h = Math.max(0.5f, spec.height() * scale);
        this.size = EntityDimensions.scalable(w, h);
        this.boxWidth = w;
        this.boxHeight = h;
        // This must follow the size assignment, because getDimensions returns size.
        this.refreshDimensions();
        // No owner is set while the constructor runs, so the first sizing notifies nobody.
        if (owner != null) owner.markUnionDirty();
    }

    /** Name the owner so later moves and resizes can mark its union box dirty. */
    public void own(FaunaMultipartComponent owner) {
        this.owner = owner;
    }

    /** The scale this part was sized against. */
    public float scale() { return scale; }

    /**
     * Centre this part on {@code core} (world space). When {@code toward} is given, the box is
     * extended towards it by {@code spec.stretch()} of the distance, keeping the part's half-size
     * around the stretched point.
     */
    public void place(Vec3 core, Vec3 toward, Rung rungAnswered) {
        // Copy the current position into the previous-tick fields before moving, so interpolation
        // runs from where the part was to the new spot rather than from a stale one.
        xo = getX();
        yo = getY();
        zo = getZ();
        xOld = xo;
        yOld = yo;
        zOld = zo;
        this.rung = rungAnswered;

        double cx = core.x;
        // setPos takes the foot point and core is the centre, so drop by half the height: a 2-high
        // box at core y 10 stands at y 9.
        double cy = core.y - boxHeight / 2.0;
        double cz = core.z;
        setPos(cx, cy, cz);

        AABB box = size.makeBoundingBox(cx, cy, cz);
        if (toward != null) {
            // The stretched point lies spec.stretch() of the way to toward. With stretch 0.5, core
            // x 0 and toward x 4, tx is 2.
            double tx = core.x + (toward.x - core.x) * spec.stretch();
            double ty = core.y + (toward.y - core.y) * spec.stretch();
            double tz = core.z + (toward.z - core.z) * spec.stretch();
            double hx = boxWidth / 2.0;
            double hy = boxHeight / 2.0;
            // The box only grows, covering both the core box and a same-size box around the
            // stretched point. Width serves for both x and z.
            box = new AABB(
                    Math.min(box.minX, tx - hx), Math.min(box.minY, ty - hy), Math.min(box.minZ, tz - hx),
                    Math.max(box.maxX, tx + hx), Math.max(box.maxY, ty + hy), Math.max(box.maxZ, tz + hx));
        }
        setBoundingBox(box);
        if (owner != null) owner.markUnionDirty();
    }

    /** Where this part sits in the world. */
    public Vec3 centre() {
        // After a stretch this is the centre of the grown box, which sits nearer toward than core
        // does.
        return getBoundingBox().getCenter();
    }

    @Override
    public boolean isPickable() {
        return true;
    }

    @Override
    public Entity getRootVehicle() {
        Entity parent = getParent();
        // Report the parent's root so the part and its mob share one riding tree.
        return parent == null ? this : parent.getRootVehicle();
    }

    /**
     * A part is solid for collision only if its spec marks it walkable and the parent is
     * currently stood on.
     */
    @Override
    public boolean canBeCollidedWith() {
        FaunaBase parent = getParent();
        // This is false without a parent, even for walkable specs.
        return spec.walkable() && parent != null && parent.stoodOn();
    }

    /** A part asked to ride a vehicle puts the owning mob on it instead. */
    @Override
    public boolean startRiding(@NotNull Entity entity, boolean force) {
        Entity parent = getParent();
        return parent != null ? parent.startRiding(entity, force) : false;
    }

    /** A passenger added to the part is redirected to ride the parent. */
    @Override
    public void addPassenger(@NotNull Entity passenger) {
        Entity parent = getParent();
        if (parent != null) {
            passenger.startRiding(parent, true);
        } else {
            super.addPassenger(passenger);
        }
    }

    @Override
    protected boolean canAddPassenger(@NotNull Entity passenger) {
        // Nothing is added as a passenger of the part itself. addPassenger sends riders to the
        // parent instead.
        return false;
    }

    /** Right-clicking a part is right-clicking the mob; PASS when there is no parent. */
    @Override
    public InteractionResult interact(@NotNull Player player, @NotNull InteractionHand hand) {
        Entity parent = getParent();
        if (parent == null) {
            return InteractionResult.PASS;
        }
        return parent.interact(player, hand);
    }

    @Override
    public InteractionResult interactAt(@NotNull Player player, @NotNull Vec3 vec, @NotNull InteractionHand hand) {
        Entity parent = getParent();
        if (parent == null) {
            return InteractionResult.PASS;
        }
        return parent.interactAt(player, vec, hand);
    }

    /**
     * A hit on the part is routed to the parent through {@link FaunaBase#hurtThrough}, scaled by
     * this part's damage multiplier. A part without a parent drops the hit.
     */
    @Override
    public boolean hurt(@NotNull DamageSource damageSource, float damage) {
        // The client applies no damage and only reports whether the source could hurt this part.
        if (this.level().isClientSide) {
            return !isInvulnerableTo(damageSource);
        }
        if (isInvulnerableTo(damageSource)) {
            return false;
        }

        // Example: a hit of 4 on a part with multiplier 1.5 reaches the parent as 6.
        var parentEntity = getParent();
        if (parentEntity == null) {
            return false;
        }
        // Run the routed hit with this part's bone as the stuck-arrow context.
        return StuckArrows.through(spec.bone(),
                () -> parentEntity.hurtThrough(this, damageSource, damage * spec.damage()));
    }

    @Override
    public boolean is(@NotNull Entity other) {
        // The part counts as the same entity as its parent in identity checks.
        return this == other || getParent() == other;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // no synced data
    }

    @Override
    protected void readAdditionalSaveData(@NotNull CompoundTag nbt) {
        // no — part entities never persist.
    }

    @Override
    protected void addAdditionalSaveData(@NotNull CompoundTag nbt) {
        // no — part entities never persist.
    }

    @Override
    public @NotNull EntityDimensions getDimensions(@NotNull Pose pose) {
        return this.size;
    }

    @Override
    public boolean shouldBeSaved() {
        // The part is never written out, which matches the empty save hooks.
        return false;
    }
}

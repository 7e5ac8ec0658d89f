package net.lannefen.bookofdragons.entity.projectile;

import net.lannefen.bookofdragons.entity.ModEntities;
import net.lannefen.liberanimalium.platform.part.Parts;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * A spike fired from the shooter's eye. Flight is {@link AbstractArrow}'s; this adds a particle
 * trail and keeps the spike from hitting its own shooter's body.
 */
public class SpikeProjectile extends AbstractArrow {

    /** For the registry factory. */
    public SpikeProjectile(EntityType<? extends AbstractArrow> entityType, Level level) {
        super(entityType, level);
    }

    public SpikeProjectile(Level level, LivingEntity shooter) {
        super(ModEntities.SPIKE_PROJECTILE.get(), level);
        // The spike starts 0.1 below the shooter's eye height.
        this.setPos(shooter.getX(), shooter.getEyeY() - 0.1F, shooter.getZ());
        // The owner is needed by canHitEntity to spare the shooter's own body.
        this.setOwner(shooter);
        // Spikes fired by players may be picked up.
        if (shooter instanceof Player) {
            // Other shooters keep AbstractArrow's default pickup rule.
            this.pickup = Pickup.ALLOWED;
        }
    }

    @Override
    public void tick() {
        super.tick();
        // Crit particles trail the spike on the client while it flies.
        if (this.level().isClientSide() && !this.inGround) {
            Vec3 v = this.getDeltaMovement();
            // The particle spawns half a tick's motion behind the spike and drifts backward at
            // 0.15 of its speed. Example: at 2 blocks per tick along x, it appears 1 block behind
            // and drifts at -0.3.
            this.level().addParticle(ParticleTypes.CRIT,
                    this.getX() - v.x * 0.5, this.getY() - v.y * 0.5, this.getZ() - v.z * 0.5,
                    -v.x * 0.15, -v.y * 0.15, -v.z * 0.15);
        }
    }

    protected ItemStack getPickupItem() {
        return this.getDefaultPickupItem();
    }

    protected ItemStack getDefaultPickupItem() {
        return new ItemStack(Items.ARROW);
    }

    /**
     * Never hits the owner's own body: the owner, its parts, or anything sharing its root vehicle.
     */
    @Override
    protected boolean canHitEntity(Entity target) {
        Entity owner = this.getOwner();
        // Bodies are compared by identity. Two parts of one dragon, or a rider and its mount,
        // count as the same body. With no owner, the usual hit rules apply.
        if (owner != null && bodyOf(target) == bodyOf(owner)) {
            return false;
        }
        return super.canHitEntity(target);
    }

    /** The whole entity a part belongs to, then that entity's root vehicle. */
    private static Entity bodyOf(Entity entity) {
        // A part with no parent counts as its own whole.
        Entity whole = Parts.isPart(entity) && Parts.parentOf(entity) != null ? Parts.parentOf(entity) : entity;
        // The root vehicle joins everything riding together, so a mount never hits its rider and
        // the reverse.
        return whole.getRootVehicle();
    }
}

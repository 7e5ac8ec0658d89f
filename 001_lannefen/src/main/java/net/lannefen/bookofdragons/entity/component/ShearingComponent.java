/*
 * Shears a dragon for scales on the server: it drops one or two copies of the dragon's scale item,
 * wears the shears, plays feedback and starts a random cooldown. The cooldown lives in the
 * dragon's synced entity data, counts down one per server tick, and is saved and loaded under one
 * key.
 */
package net.lannefen.bookofdragons.entity.component;

import net.lannefen.bookofdragons.entity.base.dragon.DragonBase;
import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.chassis.component.IFaunaComponent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class ShearingComponent implements IFaunaComponent {
    protected DragonBase dragon;
    
    @Override
    public void onAttach(FaunaBase host) {this.dragon = (DragonBase) host;}

    @Override
    public void serverTick() {
        // Stops at zero and never goes negative. Every decrement writes the entity data, so
        // clients follow the countdown.
        if (getShearingCooldownTicks() > 0) setShearingCooldownTicks(getShearingCooldownTicks() - 1);
    }
	
	@Override
	public void save(net.minecraft.nbt.CompoundTag tag) {
		tag.putInt("ShearingCooldown", getShearingCooldownTicks());
	}

	@Override
	public void load(net.minecraft.nbt.CompoundTag tag) {
		// When the key is missing, the current cooldown is kept rather than reset.
		if (tag.contains("ShearingCooldown")) {
			setShearingCooldownTicks(tag.getInt("ShearingCooldown"));
		}
	}
    
    public void shearForScales(Player player, InteractionHand hand) {
        ItemStack shears = player.getItemInHand(hand);
        ItemStack scalesItem = getScaleItem();
        
        // A dragon with no scale item yields nothing and starts no cooldown.
        if (scalesItem.isEmpty()) return;
        
        // nextInt(2) gives 0 or 1, so one or two scales drop.
        int scaleCount = 1 + dragon.getRandom().nextInt(2);
        ItemStack scaleDrop = scalesItem.copy();
        scaleDrop.setCount(scaleCount);
        
        // Every effect, including the cooldown, happens only in a server level; on the client this
        // method changes nothing.
        if (dragon.level() instanceof net.minecraft.server.level.ServerLevel serverLevel) {
            dragon.spawnAtLocation(scaleDrop);
            
            // Durability loss ranges from 28 to 36 inclusive.
            int durabilityDamage = 28 + dragon.getRandom().nextInt(9);
            net.lannefen.liberanimalium.compat.Entities.damageHeld(shears, durabilityDamage, player, hand);

            dragon.level().playSound(null, dragon.blockPosition(), net.minecraft.sounds.SoundEvents.SHEEP_SHEAR, dragon.getSoundSource(), 1.0F, 2.0F);
            serverLevel.sendParticles(net.minecraft.core.particles.ParticleTypes.CRIT, dragon.getX(), dragon.getY() + 1.0D, dragon.getZ(), 5, 0.5D, 0.5D, 0.5D, 0.1D);
            dragon.kept(player.getUUID(), net.lannefen.liberanimalium.fauna.know.Courtship.Act.TOUCH, 1.0F);

            // Tell clients the dragon has been sheared.
            dragon.level().broadcastEntityEvent(dragon, (byte) 7);
            
            // The cooldown ranges from 6000 to 12000 ticks inclusive, which is 5–10 minutes at 20
            // ticks per second.
            int cooldownTicks = 6000 + dragon.getRandom().nextInt(6001);
            setShearingCooldownTicks(cooldownTicks);
        }
    }
    
    public ItemStack getScaleItem() {
        return dragon.getScaleItem();
    }
    
    public int getShearingCooldownTicks() {
        return dragon.getEntityData().get(DragonBase.getShearingCooldownTicksData()).intValue();
    }
    
    public void setShearingCooldownTicks(int ticks) {
        dragon.getEntityData().set(DragonBase.getShearingCooldownTicksData(), ticks);
    }
}

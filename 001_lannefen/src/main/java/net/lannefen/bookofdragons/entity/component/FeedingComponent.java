package net.lannefen.bookofdragons.entity.component;

import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.chassis.component.CarryComponent;
import net.lannefen.liberanimalium.chassis.component.IFaunaComponent;
import net.minecraft.world.entity.item.ItemEntity;

/**
 * Runs one meal at a time: either a dropped item entity or the dragon's carried item. A bite locks
 * for EatWindow.ticks, then SWALLOW_TICKS more block the next bite.
 */
public class FeedingComponent implements IFaunaComponent {
    private ItemEntity eatingItem = null;
    private int eatingTicks = 0;
    /** The lock after an eating animation plays out. */
    private static final int SWALLOW_TICKS = 6;
    private int swallowTicks = 0;
    private boolean eatingCarried; // current meal is the carried item, not a gift
    protected FaunaBase dragon;
    
    public void onAttach(FaunaBase host) {this.dragon = host;}

    @Override
    public void serverTick() {
        tickEating();
    }
	
	@Override
	public void save(net.minecraft.nbt.CompoundTag tag) {
		// Only eatingTicks is stored. After a load with no item and eatingCarried false, the next
		// tick's null-item check clears it.
		tag.putInt("EatingTicks", eatingTicks);
	}

	@Override
	public void load(net.minecraft.nbt.CompoundTag tag) {
		if (tag.contains("EatingTicks")) {
			eatingTicks = tag.getInt("EatingTicks");
		}
	}
    
    public void startEating(ItemEntity foodItem) {
        // A bite already in progress locks out further
        // feeds until its animation plays out — and so
        // does the swallow, so a meal never chains.
        if (foodItem == null || !foodItem.isAlive() || isEating() || swallowTicks > 0) return;
        
        this.eatingItem = foodItem;
        // The bite's own animation, read from the rig —
        // the eating is as slow as the art takes.
        this.eatingTicks = EatWindow.ticks(dragon.speciesId());
        dragon.express(net.lannefen.liberanimalium.fauna.api.ExpressionKey.body(
				net.lannefen.liberanimalium.fauna.api.ExpressionKey.Body.EAT_BITE));
    }

    /** Eat the carried item — the mouth closes and it is swallowed at the bite's end. */
    public void startEatingCarried() {
        // This is the same lock as startEating: no new bite while one runs or while the swallow
        // counts down.
        if (isEating() || swallowTicks > 0 || dragon.getCarriedItem().isEmpty()) return;
        // Clearing the dropped item keeps a stale one from being eaten at the end of this bite.
        this.eatingItem = null;
        this.eatingCarried = true;
        this.eatingTicks = EatWindow.ticks(dragon.speciesId());
        dragon.express(net.lannefen.liberanimalium.fauna.api.ExpressionKey.body(
				net.lannefen.liberanimalium.fauna.api.ExpressionKey.Body.EAT_BITE));
    }
    
    public void tickEating() {
        // The swallow counts down only once the bite is over, so the two locks run one after the
        // other.
        if (eatingTicks <= 0) {
            if (swallowTicks > 0) swallowTicks--;
            return;
        }

        // The carried branch always returns here, so the dropped-item checks below apply only to
        // item entities.
        if (eatingCarried) {
            // Something else took the meal out of its mouth mid-chew — the bite is spoiled.
            if (dragon.getCarriedItem().isEmpty()) {
                eatingCarried = false;
                eatingTicks = 0;
                return;
            }
            if (--eatingTicks <= 0) {
                consumeCarried();
                swallowTicks = SWALLOW_TICKS;
            }
            return;
        }

        // The item is gone before the bite ended. The bite is dropped with no swallow lock and
        // nothing is eaten.
        if (eatingItem == null || !eatingItem.isAlive()) {
            eatingItem = null;
            eatingTicks = 0;
            return;
        }
        
        // Count down to the swallow, the clip's length
        if (--eatingTicks <= 0) {
            consumeFood();
            swallowTicks = SWALLOW_TICKS;
        }
    }
    
    public void consumeFood() {
        // Checked again because this method is public and can run outside tickEating.
        if (eatingItem == null || !eatingItem.isAlive()) {
            eatingItem = null;
            return;
        }
        
        net.minecraft.world.item.ItemStack stack = eatingItem.getItem();
        
        // Handle gift logic for taming
        if (eatingItem.getOwner() instanceof net.minecraft.world.entity.LivingEntity giver) {
            dragon.awardGift(giver, stack, net.lannefen.liberanimalium.fauna.api.Delivery.DROPPED);

            // And tell the mind what a kind hand just did, so the heart remembers it too.
            net.lannefen.liberanimalium.fauna.core.FaunaMind mind = dragon.faunaMind();
            if (mind != null && !dragon.level().isClientSide()) {
                mind.perception().deliver(dragon, new net.lannefen.liberanimalium.fauna.api.Kindness(
                        giver.getUUID(), dragon.kindOfAttacker(giver), giver.position(),
                        mind.age(), net.lannefen.liberanimalium.fauna.api.Delivery.DROPPED,
                        dragon.cravingFor(stack), dragon.relishFor(stack)));
            }
            
            // Heart particles scale with the giver's bond
            if (!dragon.level().isClientSide()) {
                int currentAffection = dragon.getBond(giver.getUUID());
                // Bond 200 gives 5 hearts. Any bond below 80, including a negative one, gives 1.
                int particleCount = Math.max(1, currentAffection / 40);
                if (dragon.level() instanceof net.minecraft.server.level.ServerLevel serverLevel) {
                    net.minecraft.world.phys.Vec3 at = dragon.moodPoint();
                    double spread = net.lannefen.liberanimalium.chassis.FaunaBase.moodSpread();
                    serverLevel.sendParticles(net.minecraft.core.particles.ParticleTypes.HEART, 
                            at.x, at.y, at.z, 
                            particleCount, 
                            spread, spread, spread, 
                            0.1);
                }
            }
        }
        
        if (dragon.getNeedsSystem() != null) {
            dragon.getNeedsSystem().eat(stack);
        }
        
        // Sound effect
        dragon.playSound(net.minecraft.sounds.SoundEvents.GENERIC_EAT, 1.0f, 1.0f);
        
        // Consume one item
        stack.shrink(1);
        // One item per bite. The rest of a stack stays on the ground and needs a new startEating.
        if (stack.isEmpty()) {
            eatingItem.discard(); // Remove it entirely
        }
        
        // Cleared even when items remain, so a bite never carries over to the next one.
        eatingItem = null;
    }

    /** Swallow the carried item. */
    private void consumeCarried() {
        // Cleared first, so the carried meal ends even when the stack is already empty.
        eatingCarried = false;
        net.minecraft.world.item.ItemStack stack = dragon.getCarriedItem();
        if (stack.isEmpty()) return;

        if (dragon.getNeedsSystem() != null) {
            dragon.getNeedsSystem().eat(stack);
        }
        dragon.playSound(net.minecraft.sounds.SoundEvents.GENERIC_EAT, 1.0f, 1.0f);

        // CarryComponent's swallowed() is preferred. Without that component the carried slot is
        // emptied directly.
        CarryComponent carry = dragon.componentRegistry.get(CarryComponent.class);
        if (carry != null) carry.swallowed();
        else dragon.setCarriedItem(net.minecraft.world.item.ItemStack.EMPTY);
    }

    public boolean isEating() {
        return eatingTicks > 0;
    }
}

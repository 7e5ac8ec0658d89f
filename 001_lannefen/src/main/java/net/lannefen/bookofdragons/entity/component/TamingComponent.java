package net.lannefen.bookofdragons.entity.component;

import net.lannefen.bookofdragons.entity.base.dragon.DragonBase;
import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.chassis.component.CommandComponent;
import net.lannefen.liberanimalium.chassis.component.IFaunaComponent;
import net.lannefen.liberanimalium.chassis.component.command.Modifier;
import net.lannefen.liberanimalium.chassis.component.command.Stance;

public class TamingComponent implements IFaunaComponent {
    protected FaunaBase dragon;
    
    @Override
    public void onAttach(FaunaBase host) {this.dragon = host;}
	
	private DragonBase body() {
		return (DragonBase) this.dragon;
	}

    @Override
    public void serverTick() {
        // While the ritual is awaited but not completed, the ritual timer counts down each tick.
        // The ritual fails once the timer has run out.
        if (body().isAwaitingTamingRitual() && !body().isTamingRitualCompleted()) {
            int timer = body().getTamingRitualTimer();
            if (timer > 0) {
                body().setTamingRitualTimer(timer - 1);
            } else {
                failTamingRitual();
            }
        }
    }
	
	@Override
	public void save(net.minecraft.nbt.CompoundTag tag) {
		tag.putBoolean("AwaitingTamingRitual", body().isAwaitingTamingRitual());
		tag.putInt("TamingRitualTimer", body().getTamingRitualTimer());
		tag.putBoolean("TamingRitualCompleted", body().isTamingRitualCompleted());
	}

	@Override
	public void load(net.minecraft.nbt.CompoundTag tag) {
		// Keyed on the completed flag. A tag without it leaves all three fields as they are.
		if (tag.contains("TamingRitualCompleted")) {
			body().setAwaitingTamingRitual(tag.getBoolean("AwaitingTamingRitual"));
			body().setTamingRitualTimer(tag.getInt("TamingRitualTimer"));
			body().setTamingRitualCompleted(tag.getBoolean("TamingRitualCompleted"));
		}
	}
    
    public void failTamingRitual() {
        // Reset the ritual state, drop the owner and set the dragon free on the ground.
        body().setAwaitingTamingRitual(false);
        body().setTamingRitualTimer(0);
        // CommandComponent must be attached. The call below has no null check.
        dragon.setOwnerUUID(null);
        dragon.componentRegistry.get(CommandComponent.class).setCommandForced(Stance.FREE, Modifier.GROUND);
    }
}

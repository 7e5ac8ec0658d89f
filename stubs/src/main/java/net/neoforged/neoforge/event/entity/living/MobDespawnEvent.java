// Stand-in for NeoForge's net.neoforged.neoforge.event.entity.living.MobDespawnEvent: lets listeners force or forbid a despawn check.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.entity.Mob;

public class MobDespawnEvent extends LivingEvent {
    public enum Result {
        ALLOW,
        DEFAULT,
        DENY
    }

    private Result result = Result.DEFAULT;

    /**
     * Takes only the mob; NeoForge's constructor also takes the level.
     */
    public MobDespawnEvent(Mob mob) {
        super(mob);
    }

    @Override
    public Mob getEntity() {
        return (Mob) super.getEntity();
    }

    public Result getResult() {
        return result;
    }

    public void setResult(Result result) {
        this.result = result;
    }
}

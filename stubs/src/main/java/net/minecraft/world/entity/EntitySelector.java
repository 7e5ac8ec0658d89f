// Stand-in for Minecraft's net.minecraft.world.entity.EntitySelector: only what this project calls.
package net.minecraft.world.entity;

import java.util.function.Predicate;

import net.minecraft.world.entity.player.Player;

public final class EntitySelector {
    public static final Predicate<Entity> ENTITY_STILL_ALIVE = Entity::isAlive;
    public static final Predicate<Entity> NO_SPECTATORS = e -> !e.isSpectator();
    public static final Predicate<Entity> LIVING_ENTITY_STILL_ALIVE = e -> e.isAlive() && e instanceof LivingEntity;
    public static final Predicate<Entity> NO_CREATIVE_OR_SPECTATOR =
            e -> !(e instanceof Player p) || (!p.isSpectator() && !p.isCreative());

    private EntitySelector() {
    }

    public static Predicate<Entity> pushableBy(Entity pusher) {
        // Team collision rules play no part here, unlike Minecraft, which consults them; instead a
        // player here never pushes another player.
        return e -> e.isPushable() && e != pusher && !pusher.isPassengerOfSameVehicle(e)
                && !e.isSpectator() && (!(pusher instanceof Player) || !(e instanceof Player));
    }
}

// Stand-in for Minecraft's net.minecraft.advancements.critereon.ContextAwarePredicate: only what this project calls.
package net.minecraft.advancements.critereon;

import java.util.function.Predicate;

import net.minecraft.world.entity.Entity;

/** A condition on the player an advancement criterion is checked for. */
public class ContextAwarePredicate {
    public static final ContextAwarePredicate ANY = new ContextAwarePredicate(e -> true);

    private final Predicate<Entity> test;

    public ContextAwarePredicate(Predicate<Entity> test) { this.test = test; }

    public boolean matches(Entity entity) { return test.test(entity); }
}

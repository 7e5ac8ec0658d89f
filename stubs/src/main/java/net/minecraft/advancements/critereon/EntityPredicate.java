// Stand-in for the host API type net.minecraft.advancements.critereon.EntityPredicate (skeleton; no registry serves it).
package net.minecraft.advancements.critereon;

public class EntityPredicate {
}

// Stand-in for the host API type net.minecraft.advancements.critereon.SimpleCriterionTrigger (skeleton; no registry serves it).
package net.minecraft.advancements.critereon;

public class SimpleCriterionTrigger {
}

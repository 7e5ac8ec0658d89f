// Stand-in for the host API type net.minecraft.advancements.CriterionTrigger (skeleton; no registry serves it).
package net.minecraft.advancements;

public class CriterionTrigger {
}

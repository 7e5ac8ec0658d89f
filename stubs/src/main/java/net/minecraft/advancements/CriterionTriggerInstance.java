// Stand-in for Minecraft's net.minecraft.advancements.CriterionTriggerInstance: only what this project calls.
package net.minecraft.advancements;

public interface CriterionTriggerInstance {
}

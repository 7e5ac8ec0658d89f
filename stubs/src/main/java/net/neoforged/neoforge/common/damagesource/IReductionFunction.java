// Stand-in for NeoForge's net.neoforged.neoforge.common.damagesource.IReductionFunction: adjusts one damage reduction.
package net.neoforged.neoforge.common.damagesource;

@FunctionalInterface
public interface IReductionFunction {
    float modify(DamageContainer container, float reductionIn);
}

// Stand-in for the host API type net.neoforged.neoforge.common.damagesource.DamageContainer (skeleton; no registry serves it).
package net.neoforged.neoforge.common.damagesource;

public class DamageContainer {
    public static class Reduction {
    }
}

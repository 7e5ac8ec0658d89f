// Stand-in for the host API type net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent (skeleton; no registry serves it).
package net.neoforged.neoforge.event.entity;

public class RegisterSpawnPlacementsEvent {
    public static class Operation {
    }
}

// Stand-in for the host API type net.neoforged.neoforge.event.level.ExplosionEvent (skeleton; no registry serves it).
package net.neoforged.neoforge.event.level;

public class ExplosionEvent {
    public static class Detonate {
    }
}

// Stand-in for the host API type net.neoforged.neoforge.event.entity.living.MobEffectEvent (skeleton; no registry serves it).
package net.neoforged.neoforge.event.entity.living;

public class MobEffectEvent {
    public static class Added {
    }
    public static class Applicable {
        public static class Result {
        }
    }
    public static class Expired {
    }
    public static class Remove {
    }
}

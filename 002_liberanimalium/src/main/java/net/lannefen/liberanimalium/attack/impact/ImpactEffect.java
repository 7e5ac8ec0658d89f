/*
 * Maps impact type names to the effect that runs when an attack projectile lands. REGISTRY is
 * filled once with four built-ins, byType looks effects up by name, and register adds or replaces
 * entries later.
 */
package net.lannefen.liberanimalium.attack.impact;

import java.util.LinkedHashMap;
import java.util.Map;

import net.lannefen.liberanimalium.attack.data.ImpactConfig;
import net.lannefen.liberanimalium.attack.entity.AttackProjectileEntity;
import net.lannefen.liberanimalium.attack.impact.builtin.ExplosionEffect;
import net.lannefen.liberanimalium.attack.impact.builtin.ExtinguishEffect;
import net.lannefen.liberanimalium.attack.impact.builtin.NoneEffect;
import net.lannefen.liberanimalium.attack.impact.builtin.SlideEffect;
import net.minecraft.world.phys.HitResult;

public interface ImpactEffect {
    // hit may be null.
    boolean apply(AttackProjectileEntity projectile, HitResult hit, ImpactConfig config);

    /**
     * A LinkedHashMap keeps insertion order, so the built-ins iterate first and later
     * registrations follow them.
     */
    Map<String, ImpactEffect> REGISTRY = init();

    private static Map<String, ImpactEffect> init() {
        LinkedHashMap<String, ImpactEffect> registry = new LinkedHashMap<>();
        registry.put("explosion", new ExplosionEffect());
        registry.put("extinguish", new ExtinguishEffect());
        registry.put("slide", new SlideEffect());
        registry.put("none", new NoneEffect());
        return registry;
    }

    static ImpactEffect byType(String type) {
        // An unknown name gives null.
        return REGISTRY.get(type);
    }

    static void register(String type, ImpactEffect effect) {
        // Registering a name that already exists replaces its effect, built-ins included.
        REGISTRY.put(type, effect);
    }
}

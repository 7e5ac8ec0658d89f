// Stand-in for Minecraft's net.minecraft.server.Bootstrap: only what this project calls.
// Fills the built-in registries by loading the classes whose static fields register vanilla content.
package net.minecraft.server;

public final class Bootstrap {
    private static volatile boolean done;

    private static final String[] CONTENT = {
            "net.minecraft.sounds.SoundEvents",
            "net.minecraft.world.level.material.Fluids",
            "net.minecraft.world.level.block.Blocks",
            "net.minecraft.world.item.Items",
            "net.minecraft.world.effect.MobEffects",
            "net.minecraft.core.particles.ParticleTypes",
            "net.minecraft.world.entity.ai.attributes.Attributes",
            "net.minecraft.world.entity.EntityType",
            "net.minecraft.world.level.gameevent.GameEvent",
            "net.minecraft.world.entity.ai.village.poi.PoiTypes",
    };

    private Bootstrap() {}

    public static synchronized void bootStrap() {
        if (done) return;
        done = true;
        for (String name : CONTENT) {
            try {
                Class.forName(name, true, Bootstrap.class.getClassLoader());
            } catch (ClassNotFoundException ignored) {
                // a content class this stand-in does not have
            }
        }
    }

    public static boolean isBootstrapped() { return done; }
}

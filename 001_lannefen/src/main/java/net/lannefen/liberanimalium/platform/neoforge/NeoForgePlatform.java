/*
 * Answers the Platform queries by asking NeoForge's loader state directly, keeping nothing between
 * calls.
 */
package net.lannefen.liberanimalium.platform.neoforge;

import java.nio.file.Path;

import net.lannefen.liberanimalium.platform.Platform;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.FMLPaths;

/**
 * NeoForge's environment answers, read from FML on each call.
 */
final class NeoForgePlatform implements Platform {
    @Override
    public boolean isClient() {
        // This is the physical side, so it is true in a client install even while that client
        // hosts an integrated server.
        return FMLEnvironment.dist.isClient();
    }

    @Override
    public boolean isProduction() {
        return FMLEnvironment.production;
    }

    @Override
    public Path configDir() {
        return FMLPaths.CONFIGDIR.get();
    }

    @Override
    public Path gameDir() {
        return FMLPaths.GAMEDIR.get();
    }
}

// Stand-in for FML's net.neoforged.fml.loading.FMLEnvironment: the side the host runs as.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public final class FMLEnvironment {
    // The stand-in launcher runs a client with an integrated server; it may set DEDICATED_SERVER.
    public static Dist dist = Dist.CLIENT;
    public static boolean production = false;

    private FMLEnvironment() {
    }
}

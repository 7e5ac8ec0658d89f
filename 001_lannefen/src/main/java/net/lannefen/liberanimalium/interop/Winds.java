package net.lannefen.liberanimalium.interop;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import net.lannefen.liberanimalium.config.WindSettings;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Reads the wind from Living Wind, if it is installed. Its API is reached only by name, through
 * method handles that are looked up once per side, on first use. A missing API reads as calm, and
 * a side whose calls throw is switched off so that it does not keep throwing.
 */
public final class Winds {

    // How much of the wind's speed is handed on as air speed.
    private static final double AIR_SPEED = 0.12;

    /** Whether the Living Wind API class can be found at all; checked once. */
    private static Boolean present;

    private static boolean serverLooked;
    private static MethodHandle serverAt;
    private static MethodHandle snapshotX;
    private static MethodHandle snapshotZ;
    private static MethodHandle snapshotStrength;

    private static boolean clientLooked;
    private static MethodHandle clientReady;
    private static MethodHandle clientX;
    private static MethodHandle clientZ;
    private static MethodHandle clientStrength;

    private Winds() {
    }

    public static boolean present() {
        Boolean known = present;
        if (known == null) {
            try {
                // initialize=false loads the class without running its static initialiser, so this
                // probe has no side effects in the API.
                Class.forName("com.macatmovie.livingwind.api.WindApi", false, Winds.class.getClassLoader());
                known = true;
            } catch (ClassNotFoundException | LinkageError absent) {
                known = false;
            }
            present = known;
        }
        return known;
    }

    /** The horizontal wind vector at a point, scaled by the configured share. Where there is no
     * wind it is {@link Vec3#ZERO}. */
    public static Vec3 at(Level level, double x, double y, double z) {
        Vec3 raw = rawAt(level, x, y, z);
        // Every calm path in rawAt returns the Vec3.ZERO constant itself, so the identity test
        // skips the scaling. A computed zero vector is still scaled, which leaves it zero. The
        // share is chosen from the wind's horizontal speed.
        return raw == Vec3.ZERO ? raw : raw.scale(WindSettings.share(raw.horizontalDistance()));
    }

    /** The horizontal wind vector before the configured share is applied. */
    private static Vec3 rawAt(Level level, double x, double y, double z) {
        if (level == null) {
            return Vec3.ZERO;
        }
        try {
            if (level.isClientSide()) {
                if (!clientLooked) {
                    lookClient();
                }
                // Only read the wind once the client has a wind state at all.
                if (clientX != null && (boolean) clientReady.invoke()) {
                    // The float casts set the call's return type to match the handles' (double,
                    // double, double)float signature.
                    return new Vec3((float) clientX.invoke(x, y, z), 0.0, (float) clientZ.invoke(x, y, z));
                }
                return Vec3.ZERO;
            }
            // A level that is neither client side nor a ServerLevel reads as calm.
            if (!(level instanceof ServerLevel server)) {
                return Vec3.ZERO;
            }
            if (!serverLooked) {
                lookServer();
            }
            if (serverAt == null) {
                return Vec3.ZERO;
            }
            Object wind = serverAt.invoke(server, BlockPos.containing(x, y, z));
            // The getters were adapted to take Object, so the snapshot can be passed without
            // knowing its type here.
            return new Vec3((float) snapshotX.invoke(wind), 0.0, (float) snapshotZ.invoke(wind));
        } catch (Throwable broken) {
            off(level.isClientSide());
            return Vec3.ZERO;
        }
    }

    /** The wind as air speed: {@link #at} scaled down by {@link #AIR_SPEED}. */
    public static Vec3 air(Level level, double x, double y, double z) {
        // Example: wind (4, 0, 2) after the share gives an air speed of (0.48, 0, 0.24).
        return at(level, x, y, z).scale(AIR_SPEED);
    }

    /** The wind strength at a point, scaled by the configured share. */
    public static float strength(Level level, double x, double y, double z) {
        float raw = rawStrength(level, x, y, z);
        // Zero, negative and NaN strengths all fail the > test and come out as 0.
        return raw > 0.0F ? (float) (raw * WindSettings.share(raw)) : 0.0F;
    }

    /** The wind strength before the configured share is applied. */
    public static float rawStrength(Level level, double x, double y, double z) {
        if (level == null) {
            return 0.0F;
        }
        try {
            if (level.isClientSide()) {
                if (!clientLooked) {
                    lookClient();
                }
                // Only read the strength once the client has a wind state at all.
                if (clientStrength != null && (boolean) clientReady.invoke()) {
                    return (float) clientStrength.invoke(x, y, z);
                }
                return 0.0F;
            }
            if (!(level instanceof ServerLevel server)) {
                return 0.0F;
            }
            if (!serverLooked) {
                lookServer();
            }
            if (serverAt == null) {
                return 0.0F;
            }
            // A non-null serverAt means all three snapshot getters were found, because any failed
            // lookup clears serverAt.
            return (float) snapshotStrength.invoke(serverAt.invoke(server, BlockPos.containing(x, y, z)));
        } catch (Throwable broken) {
            off(level.isClientSide());
            return 0.0F;
        }
    }

    // Synchronized so that a second thread finds the look either done or not started.
    private static synchronized void lookServer() {
        // Second check, inside the lock: a thread that waited here finds the lookup already done.
        if (serverLooked) {
            return;
        }
        try {
            MethodHandles.Lookup lookup = MethodHandles.publicLookup();
            // This form of forName uses this class's loader and initialises the API class. Only
            // present() avoids initialising it.
            Class<?> api = Class.forName("com.macatmovie.livingwind.api.WindApi");
            Class<?> snapshot = Class.forName("com.macatmovie.livingwind.wind.WindSnapshot");
            // The return type is widened to Object so the snapshot type never has to be named at
            // compile time.
            serverAt = lookup.findStatic(api, "getAt",
                            MethodType.methodType(snapshot, ServerLevel.class, BlockPos.class))
                    .asType(MethodType.methodType(Object.class, ServerLevel.class, BlockPos.class));
            snapshotX = getter(lookup, snapshot, "windX");
            snapshotZ = getter(lookup, snapshot, "windZ");
            snapshotStrength = getter(lookup, snapshot, "strength");
        } catch (ReflectiveOperationException | LinkageError | RuntimeException absent) {
            // Clearing serverAt alone is enough, because every reader checks only serverAt before
            // using the other handles.
            serverAt = null;
        }
        // This is set even after a failure, so a failed lookup is never retried.
        serverLooked = true;
    }

    private static synchronized void lookClient() {
        if (clientLooked) {
            return;
        }
        try {
            MethodHandles.Lookup lookup = MethodHandles.publicLookup();
            Class<?> api = Class.forName("com.macatmovie.livingwind.api.ClientWindApi");
            MethodType at = MethodType.methodType(float.class, double.class, double.class, double.class);
            clientReady = lookup.findStatic(api, "hasWindState", MethodType.methodType(boolean.class));
            clientX = lookup.findStatic(api, "windXAt", at);
            clientZ = lookup.findStatic(api, "windZAt", at);
            clientStrength = lookup.findStatic(api, "strengthAt", at);
        } catch (ReflectiveOperationException | LinkageError | RuntimeException absent) {
            // clientReady is left as it is; readers test clientX or clientStrength before they
            // call it.
            clientX = null;
            clientStrength = null;
        }
        clientLooked = true;
    }

    private static MethodHandle getter(MethodHandles.Lookup lookup, Class<?> owner, String name)
            throws ReflectiveOperationException {
        // Finds a no-argument float method and adapts it to take its receiver as Object.
        return lookup.findVirtual(owner, name, MethodType.methodType(float.class))
                .asType(MethodType.methodType(float.class, Object.class));
    }

    // Switches off only the given side's handles; the other side and the presence answer stay.
    private static void off(boolean client) {
        // The looked flags stay set, so a side switched off here is never looked up again.
        if (client) {
            clientX = null;
            clientStrength = null;
        } else {
            serverAt = null;
        }
    }
}

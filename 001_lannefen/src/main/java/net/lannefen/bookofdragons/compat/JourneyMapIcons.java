package net.lannefen.bookofdragons.compat;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.lannefen.bookofdragons.entity.base.dragon.DragonBase;
import net.lannefen.liberanimalium.platform.Logs;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;

import org.slf4j.Logger;

/**
 * Gives dragons the book's icons on the JourneyMap radar. The JourneyMap API is reached
 * through reflection only, so the mod works with or without JourneyMap installed.
 */
public final class JourneyMapIcons {

    private static final Logger LOGGER = Logs.get();

    /** Entity registry path → texture name under bookofdragons:textures/gui/, where they differ. */
    private static final Map<String, String> NAMES = Map.of(
            "nightfury", "night_fury",
            "monstrousnightmare", "monstrous_nightmare",
            "deadlynadder", "deadly_nadder");

    /**
     * Filled lazily by onRadar with one icon per dragon type, so the registry lookup runs once per
     * type.
     */
    private static final Map<EntityType<?>, ResourceLocation> ICONS = new ConcurrentHashMap<>();

    /**
     * Set only by init. onRadar is subscribed only after all three resolve, so they are non-null
     * whenever it runs.
     */
    private static Method wrapped;
    private static Method reference;
    private static Method setIcon;

    private JourneyMapIcons() {
    }

    /** Subscribes to the radar update event if the JourneyMap API is present; does nothing otherwise. */
    public static void init() {
        final Object event;
        final Method subscribe;
        try {
            final Class<?> registry = Class.forName(
                    "journeymap.api.v2.common.event.ClientEventRegistry");
            event = registry.getField("ENTITY_RADAR_UPDATE_EVENT").get(null);
            subscribe = Class.forName("journeymap.api.v2.common.event.impl.Event")
                    .getMethod("subscribe", String.class, Consumer.class);
            wrapped = Class.forName(
                            "journeymap.api.v2.client.event.EntityRadarUpdateEvent")
                    .getMethod("getWrappedEntity");
            final Class<?> wrappedEntity = Class.forName(
                    "journeymap.api.v2.client.entity.WrappedEntity");
            reference = wrappedEntity.getMethod("getEntityRef");
            setIcon = wrappedEntity.getMethod("setEntityIconLocation", ResourceLocation.class);
        } catch (final ClassNotFoundException absent) {
            // No JourneyMap on the classpath is the normal case, so this returns without logging.
            return;
        } catch (ReflectiveOperationException | LinkageError | RuntimeException broken) {
            // The classes exist but a member differs; warn once and leave the radar untouched.
            LOGGER.warn("[JourneyMap] the radar API is not as expected; dragons keep JourneyMap's own icons: {}",
                    broken.toString());
            return;
        }
        try {
            // Typed as Consumer<Object> because the event class is known only through reflection.
            final Consumer<Object> onRadar = JourneyMapIcons::onRadar;
            subscribe.invoke(event, "bookofdragons", onRadar);
            LOGGER.debug("[JourneyMap] dragons take the book's icons on the radar");
        } catch (ReflectiveOperationException | RuntimeException broken) {
            LOGGER.warn("[JourneyMap] the radar did not take the dragons' icons: {}", broken.toString());
        }
    }

    /** Called for each entity on the radar; sets the cached icon when the entity is a dragon. */
    private static void onRadar(final Object radarEvent) {
        try {
            final Object entity = wrapped.invoke(radarEvent);
            // The radar holds its entity through a WeakReference. An entity that has already been
            // collected gives null and is skipped.
            final Object held = (entity == null)
                    ? null : ((WeakReference<?>) reference.invoke(entity)).get();
            if (!(held instanceof DragonBase dragon)) return;
            setIcon.invoke(entity, ICONS.computeIfAbsent(dragon.getType(), JourneyMapIcons::icon));
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            // a failed icon must not disturb the radar
        }
    }

    /** Icon texture for a dragon type: bookofdragons:textures/gui/<name>.png. */
    private static ResourceLocation icon(final EntityType<?> type) {
        final String id = BuiltInRegistries.ENTITY_TYPE.getKey(type).getPath();
        // For example, the path nightfury maps to textures/gui/night_fury.png. Paths with no entry
        // in NAMES are used unchanged.
        return ResourceLocation.fromNamespaceAndPath("bookofdragons",
                "textures/gui/" + NAMES.getOrDefault(id, id) + ".png");
    }
}

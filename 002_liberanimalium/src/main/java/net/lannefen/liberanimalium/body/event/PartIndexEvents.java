package net.lannefen.liberanimalium.body.event;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.lannefen.liberanimalium.body.PartIndex;
import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.chassis.component.FaunaMultipartComponent;
import net.lannefen.liberanimalium.platform.event.CommonEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

/**
 * Keeps the level's {@link PartIndex} in step with the loaded entities: each
 * {@link FaunaBase} with parts is added when it joins the world and removed
 * when it leaves.
 */
public final class PartIndexEvents {
    private PartIndexEvents() {}

    public static void init() {
        CommonEvents.ENTITY_JOIN.register(PartIndexEvents::onJoin);
        CommonEvents.ENTITY_LEAVE.register(PartIndexEvents::onLeave);
    }

    public static void onJoin(Entity entity, Level level, boolean loadedFromDisk) {
        if (!(entity instanceof FaunaBase body)) return;
        var multipart = body.componentRegistry.get(FaunaMultipartComponent.class);
        // Bodies with no parts never enter the index.
        if (multipart == null || multipart.parts().length == 0) return;

        index(level).add(multipart);
    }

    public static void onLeave(Entity entity, Level level) {
        if (!(entity instanceof FaunaBase body)) return;
        var multipart = body.componentRegistry.get(FaunaMultipartComponent.class);
        // No part-count check on leave, so a body is removed even if its part count changed after
        // joining.
        if (multipart == null) return;

        index(level).remove(multipart);
    }

    /** One index per level, kept here: nothing gives a level a PartIndex of its own. */
    private static final Map<Level, PartIndex> INDEXES = Collections.synchronizedMap(new WeakHashMap<>());

    public static PartIndex index(Level level) {
        return INDEXES.computeIfAbsent(level, l -> new PartIndex());
    }
}

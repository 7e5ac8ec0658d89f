package net.lannefen.liberanimalium.body.grip.client;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.chassis.component.GripComponent;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;

/**
 * Передаёт полученную клиентом область захвата в {@link GripComponent} тела.
 */
public final class GripDeckReplay
{
    private GripDeckReplay() { }

    /**
     * Находит тело по идентификатору в клиентском мире и передаёт область его компоненту захвата.
     */
    public static void apply(int bodyId, final @Nullable AABB part)
    {
        // Before a client world exists, the area is dropped rather than stored.
        if (Minecraft.getInstance().level == null) return;
        final Entity entity = Minecraft.getInstance().level.getEntity(bodyId);
        // Unknown ids and entities that are not FaunaBase are ignored.
        if (entity instanceof FaunaBase body) {
            final GripComponent grip = body.grip();
            // A null area is passed on as is.
            if (grip != null) grip.acceptDeck(part);
            return;
        }
    }
}

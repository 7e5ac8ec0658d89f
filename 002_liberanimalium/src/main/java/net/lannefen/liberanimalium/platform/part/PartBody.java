/*
 * NeoForge base class for entity parts, plus the static part lookups: a part is recognised by
 * instanceof, its parent comes from the part itself, and multipart queries go to the entity's own
 * methods.
 */
package net.lannefen.liberanimalium.platform.part;

import javax.annotation.Nullable;

import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.entity.PartEntity;

/**
 * NeoForge-side base for entity parts; also holds the part lookups that
 * {@link Parts} forwards to.
 */
public abstract class PartBody<T extends Entity> extends PartEntity<T> {

    protected PartBody(T parent) {
        super(parent);
    }

    static boolean isPart(Entity entity) {
        return entity instanceof PartEntity;
    }

    static Entity parentOf(Entity part) {
        // Callers check isPart first, because a whole entity would fail this cast.
        return ((PartEntity<?>) (Object) part).getParent();
    }

    static boolean isMultipart(Entity entity) {
        return entity.isMultipartEntity();
    }

    @Nullable
    static Entity[] partsOf(Entity entity) {
        // The double cast through Object retypes the part array as Entity[].
        return (Entity[]) (Object) entity.getParts();
    }

}

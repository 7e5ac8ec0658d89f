/*
 * Contract an entity implements so expression events can drive it: clip and voice playback,
 * position and level, and its event table. The wash and bone-spot hooks default to doing nothing
 * and returning null.
 */
package net.lannefen.liberanimalium.anim.api;

import net.lannefen.liberanimalium.anim.event.EventTable;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public interface AnimatedBody
{
    String animSpeciesId();

    String animClipPrefix();

    boolean hasClip(String name);

    void playClip(String layer, String fullClip);

    void playVoice(String key);

    Vec3 animPosition();

    default void animWash(int count)
    {
    }

    default Vec3 animBoneSpot(String bone)
    {
        return null;
    }

    Level animLevel();

    EventTable animEvents();
}

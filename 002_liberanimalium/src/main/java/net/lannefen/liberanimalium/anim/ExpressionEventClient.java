/*
 * Turns expression keys into played animation event rows on the client, keeping one
 * ExpressionSchedule per entity id. A key arrives from a network message through accept or from
 * local code through fireLocal. It goes to that entity's schedule with the current game time, and
 * any key the schedule returns as due has its row looked up and played on the body. tick plays
 * keys the schedule reports as due at a later time. forget and clear drop schedules.
 */
package net.lannefen.liberanimalium.anim;

import java.util.HashMap;
import java.util.Map;

import net.lannefen.liberanimalium.anim.api.AnimatedBody;
import net.lannefen.liberanimalium.anim.event.EventRow;
import net.lannefen.liberanimalium.anim.event.EventTable;
import net.lannefen.liberanimalium.anim.event.ExpressionPlayer;
import net.lannefen.liberanimalium.anim.event.ExpressionSchedule;
import net.lannefen.liberanimalium.network.FaunaExpressionEventMessage;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;

public final class ExpressionEventClient
{
    private ExpressionEventClient()
    { }

    /**
     * Entries are created lazily by accept and fireLocal and removed only by forget or clear.
     */
    private static final Map<Integer, ExpressionSchedule> SCHEDULES = new HashMap<>();

    public static void clear()
    {
        SCHEDULES.clear();
    }

    public static void accept(FaunaExpressionEventMessage msg)
    {
        Minecraft client = Minecraft.getInstance();
        // With no client world, or an id that does not resolve to an AnimatedBody, the message is
        // dropped and no schedule is created.
        if (client.level == null)
            return;
        Entity entity = client.level.getEntity(msg.entityId());
        if (!(entity instanceof AnimatedBody body))
            return;

        EventTable table = tableFor(body);
        ExpressionSchedule schedule = SCHEDULES.computeIfAbsent(msg.entityId(), id -> new ExpressionSchedule());
        // The schedule may return null, meaning nothing plays now, or a key that need not equal
        // the one sent. That is why the row is looked up by due.
        String due = schedule.accept(msg.key(), client.level.getGameTime(), table);
        if (due == null)
            return;

        EventRow row = table.row(due);
        if (row != null)
            ExpressionPlayer.play(body, row);
    }

    /**
     * tick never creates a schedule, so an entity that has never received a key costs one map
     * lookup.
     */
    public static void tick(AnimatedBody body, int entityId, long gameTime)
    {
        ExpressionSchedule schedule = SCHEDULES.get(entityId);
        if (schedule == null)
            return;
        EventTable table = tableFor(body);
        for (String key : schedule.due(gameTime, table))
        {
            EventRow row = table.row(key);
            if (row != null)
                ExpressionPlayer.play(body, row);
        }
    }

    /**
     * Same path as accept, but the caller supplies the body and time directly, with no world
     * lookup.
     */
    public static void fireLocal(AnimatedBody body, int entityId, String key, long gameTime)
    {
        EventTable table = tableFor(body);
        ExpressionSchedule schedule = SCHEDULES.computeIfAbsent(entityId, id -> new ExpressionSchedule());
        String due = schedule.accept(key, gameTime, table);
        if (due == null)
            return;
        EventRow row = table.row(due);
        if (row != null)
            ExpressionPlayer.play(body, row);
    }

    public static void forget(int entityId)
    {
        SCHEDULES.remove(entityId);
    }

    private static EventTable tableFor(AnimatedBody body)
    {
        return body.animEvents();
    }
}

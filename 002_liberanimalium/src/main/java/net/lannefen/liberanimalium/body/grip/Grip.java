package net.lannefen.liberanimalium.body.grip;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/// Static helpers for entities that carry the grip attachment ([Held]).
public final class Grip {
    private Grip() {}

    /// The fauna holding this entity, or null when nobody holds it.
    ///
    /// @param entity the entity being gripped
    /// @return the holding fauna, or null if ungripped
    @Nullable
    public static FaunaBase holderOf(Entity entity) {
        return entity instanceof Held held ? held.liberanimalium$holder() : null;
    }

    /// Starts the thrown flight. For up to 100 ticks, the entity's horizontal
    /// speed is kept from falling below drag times its previous speed.
    ///
    /// @param entity the thrown entity
    /// @param drag   factor on the horizontal flight
    public static void thrown(Entity entity, float drag) {
        if (entity instanceof Held held) {
            Held.Pin pin = held.liberanimalium$pin();
            // The flight lasts at most 100 ticks. fly counts this down and clears it on any ending
            // condition.
            pin.thrown = GripTuning.THROWN_TICKS;
            pin.drag = drag;
            // The horizontal speed at the throw is the baseline that the first tick's floor is
            // taken from.
            pin.flyX = entity.getDeltaMovement().x;
            pin.flyZ = entity.getDeltaMovement().z;
        }
    }

    /// One tick of thrown flight. Any of the following ends it: a non-living
    /// entity, the ground, a wall, water, lava, riding or elytra flight.
    private static void fly(Entity entity, Held.Pin pin) {
        if (pin.thrown <= 0) {
            return;
        }
        // A non-living entity ends the flight at once, which also makes the cast to living below
        // usable.
        if (!(entity instanceof LivingEntity living) || entity.onGround() || entity.horizontalCollision
                || entity.isInWater() || entity.isInLava() || entity.isPassenger()
                || living.isFallFlying()) {
            pin.thrown = 0;
            return;
        }
        pin.thrown--;
        // The vertical part of the baseline is zero, so only horizontal speed sets the floor and
        // gravity is left alone.
        Vec3 kept = thrownVelocity(entity.getDeltaMovement(), new Vec3(pin.flyX, 0.0, pin.flyZ), pin.drag);
        entity.setDeltaMovement(kept);
        // The kept speed becomes the next baseline, so the floor compounds. With drag 0.9 and
        // speed 1 it goes 0.9, then 0.81, and so on.
        pin.flyX = kept.x;
        pin.flyZ = kept.z;
    }

    /// Scales the horizontal part of `now` up to at least drag times the
    /// horizontal speed of `before`. Vertical motion is untouched, and
    /// near-zero motion passes through unchanged.
    static Vec3 thrownVelocity(Vec3 now, Vec3 before, double drag) {
        double wanted = Math.sqrt(before.x * before.x + before.z * before.z) * drag;
        double level = Math.sqrt(now.x * now.x + now.z * now.z);
        // Near-zero motion is passed through to avoid dividing by it. A zero baseline gives wanted
        // 0, so it also passes through.
        if (level >= wanted || level < 1.0E-9) {
            return now;
        }
        // Example: now at speed 0.5, before at 1.0, drag 0.9. Wanted is 0.9, so back is 1.8.
        double back = wanted / level;
        return new Vec3(now.x * back, now.y, now.z * back);
    }

    /// Whether a fauna holds this entity.
    ///
    /// @param entity the entity being gripped
    /// @return true while a fauna holds it
    public static boolean held(Entity entity) {
        return holderOf(entity) != null;
    }

    /// Pins a held entity to its recorded pose. When nobody holds it, the
    /// thrown flight continues instead. A server-side player keeps its own
    /// position and only has its motion and rotation set.
    ///
    /// @param entity a grip attachment carrier; others are ignored
    public static void pin(Entity entity) {
        if (!(entity instanceof Held held)) {
            return;
        }
        if (held.liberanimalium$holder() == null) {
            fly(entity, held.liberanimalium$pin());
            return;
        }
        Held.Pin pin = held.liberanimalium$pin();
        // A holder with no placed pose leaves the entity untouched this tick.
        if (!pin.placed) {
            return;
        }
        // A server-side player has its position written elsewhere. Here only its motion, fall
        // state and body yaw are set.
        boolean placesItself = entity instanceof Player && !entity.level().isClientSide();
        if (!placesItself) {
            entity.setPos(pin.x, pin.y, pin.z);
            // Both previous-position fields take the pinned previous pose, so render interpolation
            // runs between pinned poses instead of from where physics left the entity.
            entity.xo = entity.xOld = pin.xO;
            entity.yo = entity.yOld = pin.yO;
            entity.zo = entity.zOld = pin.zO;
        }
        // Held entities never count as grounded and gather no fall distance, so no fall damage
        // builds up while carried.
        entity.setOnGround(false);
        entity.fallDistance = 0.0F;
        entity.setDeltaMovement(pin.vx, pin.vy, pin.vz);
        // Physics stays off so collisions cannot push the entity off its pin.
        entity.noPhysics = true;
        if (entity instanceof LivingEntity living) {
            living.yBodyRot = pin.yaw;
            living.yBodyRotO = pin.yawO;
            // A player's own view yaw is left to the player. Only its body yaw is pinned.
            if (!(entity instanceof Player)) {
                entity.setYRot(pin.yaw);
                entity.yRotO = pin.yawO;
            }
            // Zero walk speed stops the limbs swinging while the feet do not move.
            living.walkAnimation.setSpeed(0.0F);
            living.walkAnimation.update(0.0F, 1.0F);
        }
    }
}

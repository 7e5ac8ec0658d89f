/*
 * Answers the Footing queries straight from a Minecraft entity: its current and previous-tick
 * position, its yaw, its ground contact and its height. Ground checks go to the shared
 * LevelGroundOracle. The frame conversions return their input unchanged, and no ride transform is
 * offered.
 */
package net.lannefen.liberanimalium.anim.rig;

import java.util.function.UnaryOperator;

import javax.annotation.Nullable;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Stands on a real entity. Position, travel, yaw and ground are the entity's own; the drawn, stand and world
 * frames are identity.
 */
public class EntityFooting implements Footing {
    private final Entity entity;

    public EntityFooting(Entity entity) {
        this.entity = entity;
    }

    @Override
    public double x() {
        return entity.getX();
    }

    @Override
    public double y() {
        return entity.getY();
    }

    @Override
    public double z() {
        return entity.getZ();
    }

    @Override
    public double yo() {
        return entity.yo;
    }

    @Override
    public Vec3 groundOld() {
        return new Vec3(entity.xo, entity.yo, entity.zo);
    }

    @Override
    public float yaw() {
        // Living entities report their body rotation; other entities use their plain yaw. yawO
        // follows the same rule for the previous tick.
        return entity instanceof LivingEntity living ? living.yBodyRot : entity.getYRot();
    }

    @Override
    public float yawO() {
        return entity instanceof LivingEntity living ? living.yBodyRotO : entity.yRotO;
    }

    @Override
    public boolean onGround() {
        return entity.onGround();
    }

    @Override
    public boolean held(double drop) {
        // Delegates to the same singleton that oracle() returns.
        return LevelGroundOracle.INSTANCE.held(entity, drop);
    }

    @Override
    public double height() {
        return entity.getBbHeight();
    }

    @Override
    public GroundOracle oracle() {
        return LevelGroundOracle.INSTANCE;
    }

    @Override
    public @Nullable UnaryOperator<Vec3> ride() {
        // Null: this footing offers no ride transform.
        return null;
    }

    @Override
    public Vec3 drawn(Vec3 world, float partialTick) {
        // The drawn, stand and world frames are the entity's own, so this returns its argument
        // unchanged, as do modelToStand and toWorld.
        return world;
    }

    @Override
    public Matrix4f modelToStand(Matrix4f modelToWorld, float partialTick) {
        return modelToWorld;
    }

    @Override
    public Vec3 toWorld(Vec3 point) {
        return point;
    }

    @Override
    public Vec3 position() {
        return entity.position();
    }
}

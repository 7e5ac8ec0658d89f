// Stand-in for Minecraft's net.minecraft.client.particle.Particle: a short-lived world effect that moves, collides and ages each tick.
package net.minecraft.client.particle;

import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.List;
import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public abstract class Particle {
    private static final AABB INITIAL_AABB = new AABB(0.0, 0.0, 0.0, 0.0, 0.0, 0.0);
    private static final double MAXIMUM_COLLISION_VELOCITY_SQUARED = 10000.0;

    protected final ClientLevel level;
    protected double xo;
    protected double yo;
    protected double zo;
    protected double x;
    protected double y;
    protected double z;
    protected double xd;
    protected double yd;
    protected double zd;
    private AABB bb = INITIAL_AABB;
    protected boolean onGround;
    protected boolean hasPhysics = true;
    private boolean stoppedByCollision;
    protected boolean removed;
    protected float bbWidth = 0.6f;
    protected float bbHeight = 1.8f;
    protected final RandomSource random = RandomSource.create();
    protected int age;
    protected int lifetime;
    protected float gravity;
    protected float rCol = 1f;
    protected float gCol = 1f;
    protected float bCol = 1f;
    protected float alpha = 1f;
    protected float roll;
    protected float oRoll;
    protected float friction = 0.98f;
    protected boolean speedUpWhenYMotionIsBlocked;
    /** Half-size of a camera-facing quad (kept here for the quad-drawing subclasses). */
    protected float quadSize = 0.1f * (random.nextFloat() * 0.5f + 0.5f) * 2f;

    protected Particle(ClientLevel level, double x, double y, double z) {
        this.level = level;
        setSize(0.2f, 0.2f);
        setPos(x, y, z);
        this.xo = x;
        this.yo = y;
        this.zo = z;
        this.lifetime = (int) (4f / (random.nextFloat() * 0.9f + 0.1f));
    }

    public Particle(ClientLevel level, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
        this(level, x, y, z);
        this.xd = xSpeed + (Math.random() * 2.0 - 1.0) * 0.4;
        this.yd = ySpeed + (Math.random() * 2.0 - 1.0) * 0.4;
        this.zd = zSpeed + (Math.random() * 2.0 - 1.0) * 0.4;
        double speed = (Math.random() + Math.random() + 1.0) * 0.15;
        double len = Math.sqrt(xd * xd + yd * yd + zd * zd);
        if (len > 0.0) {
            this.xd = xd / len * speed * 0.4;
            this.yd = yd / len * speed * 0.4 + 0.1;
            this.zd = zd / len * speed * 0.4;
        }
    }

    public Particle setPower(float multiplier) {
        xd *= multiplier;
        yd = (yd - 0.1) * multiplier + 0.1;
        zd *= multiplier;
        return this;
    }

    public void setParticleSpeed(double xd, double yd, double zd) {
        this.xd = xd;
        this.yd = yd;
        this.zd = zd;
    }

    public Particle scale(float scale) {
        setSize(0.2f * scale, 0.2f * scale);
        quadSize *= scale;
        return this;
    }

    public void setColor(float r, float g, float b) {
        rCol = r;
        gCol = g;
        bCol = b;
    }

    protected void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    public void setLifetime(int lifetime) {
        this.lifetime = lifetime;
    }

    public int getLifetime() {
        return lifetime;
    }

    /** Remembers the old position, ages, falls by gravity, moves with collision and slows by friction. */
    public void tick() {
        xo = x;
        yo = y;
        zo = z;
        if (age++ >= lifetime) {
            remove();
            return;
        }
        yd -= 0.04 * gravity;
        move(xd, yd, zd);
        if (speedUpWhenYMotionIsBlocked && y == yo) {
            xd *= 1.1;
            zd *= 1.1;
        }
        xd *= friction;
        yd *= friction;
        zd *= friction;
        if (onGround) {
            xd *= 0.7f;
            zd *= 0.7f;
        }
    }

    public abstract void render(VertexConsumer buffer, Camera camera, float partialTick);

    public abstract ParticleRenderType getRenderType();

    @Override
    public String toString() {
        return getClass().getSimpleName() + ", Pos (" + x + "," + y + "," + z + "), RGBA (" + rCol + "," + gCol + "," + bCol + ","
                + alpha + "), Age " + age;
    }

    public void remove() {
        removed = true;
    }

    protected void setSize(float width, float height) {
        if (width != bbWidth || height != bbHeight) {
            bbWidth = width;
            bbHeight = height;
            AABB box = getBoundingBox();
            double cx = (box.minX + box.maxX - width) / 2.0;
            double cz = (box.minZ + box.maxZ - width) / 2.0;
            setBoundingBox(new AABB(cx, box.minY, cz, cx + bbWidth, box.minY + bbHeight, cz + bbWidth));
        }
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
        float half = bbWidth / 2f;
        setBoundingBox(new AABB(x - half, y, z - half, x + half, y + bbHeight, z + half));
    }

    public void move(double dx, double dy, double dz) {
        if (stoppedByCollision) return;
        double ox = dx;
        double oy = dy;
        double oz = dz;
        if (hasPhysics && (dx != 0.0 || dy != 0.0 || dz != 0.0) && dx * dx + dy * dy + dz * dz < MAXIMUM_COLLISION_VELOCITY_SQUARED) {
            Vec3 moved = Entity.collideBoundingBox(null, new Vec3(dx, dy, dz), getBoundingBox(), level, List.of());
            dx = moved.x;
            dy = moved.y;
            dz = moved.z;
        }
        if (dx != 0.0 || dy != 0.0 || dz != 0.0) {
            setBoundingBox(getBoundingBox().move(dx, dy, dz));
            setLocationFromBoundingbox();
        }
        if (Math.abs(oy) >= 1.0E-5f && Math.abs(dy) < 1.0E-5f) stoppedByCollision = true;
        onGround = oy != dy && oy < 0.0;
        if (ox != dx) xd = 0.0;
        if (oz != dz) zd = 0.0;
    }

    protected void setLocationFromBoundingbox() {
        AABB box = getBoundingBox();
        x = (box.minX + box.maxX) / 2.0;
        y = box.minY;
        z = (box.minZ + box.maxZ) / 2.0;
    }

    protected int getLightColor(float partialTick) {
        // Always full brightness in this stub, where Minecraft reads the block and sky light at
        // the particle's position.
        return LightTexture.FULL_BRIGHT;
    }

    public boolean isAlive() {
        return !removed;
    }

    public AABB getBoundingBox() {
        return bb;
    }

    public void setBoundingBox(AABB bb) {
        this.bb = bb;
    }

    public AABB getRenderBoundingBox(float partialTick) {
        return getBoundingBox().inflate(1.0);
    }

    public Vec3 getPos() {
        return new Vec3(x, y, z);
    }

    public boolean shouldCull() {
        return true;
    }
}

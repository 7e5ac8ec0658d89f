// Stand-in for Minecraft's net.minecraft.client.multiplayer.ClientLevel: the client's copy of the world; ticks entities, spawns particles.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    private final Minecraft minecraft;

    public ClientLevel(Minecraft minecraft, ResourceKey<Level> dimension) {
        super(dimension, true);
        this.minecraft = minecraft;
    }

    public ClientLevel() {
        this(Minecraft.getInstance(), Level.OVERWORLD);
    }

    public Iterable<Entity> entitiesForRendering() {
        return getAllEntities();
    }

    /** Ticks every entity that is not riding another (riders tick through their vehicle). */
    public void tickEntities() {
        List<Entity> all = new ArrayList<>();
        for (Entity e : getAllEntities()) all.add(e);
        for (Entity entity : all) {
            if (entity.isRemoved() || entity.isPassenger()) continue;
            tickNonPassenger(entity);
        }
    }

    public void tickNonPassenger(Entity entity) {
        entity.setOldPosAndRot();
        if (net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.tick.EntityTickEvent.Pre(entity)).isCanceled()) return;
        entity.tick();
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.tick.EntityTickEvent.Post(entity));
        for (Entity passenger : entity.getPassengers()) tickPassenger(entity, passenger);
    }

    private void tickPassenger(Entity vehicle, Entity passenger) {
        if (passenger.isRemoved() || passenger.getVehicle() != vehicle) {
            passenger.stopRiding();
            return;
        }
        passenger.setOldPosAndRot();
        passenger.rideTick();
        for (Entity rider : passenger.getPassengers()) tickPassenger(passenger, rider);
    }

    @Override
    public void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
        super.addParticle(particle, x, y, z, dx, dy, dz);
        if (minecraft.level == this) minecraft.particleEngine.createParticle(particle, x, y, z, dx, dy, dz);
    }

    @Override
    public void addParticle(ParticleOptions particle, boolean force, double x, double y, double z, double dx, double dy, double dz) {
        // The force flag is ignored here, while the game passes it on to the level renderer, where
        // it lets the particle skip the distance limit.
        addParticle(particle, x, y, z, dx, dy, dz);
    }
}

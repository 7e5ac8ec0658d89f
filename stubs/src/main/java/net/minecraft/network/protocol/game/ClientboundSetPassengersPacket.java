// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundSetPassengersPacket: only what this project calls.
package net.minecraft.network.protocol.game;

import java.util.List;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;

public class ClientboundSetPassengersPacket implements Packet<ClientGamePacketListener> {
    private final int vehicle;
    private final int[] passengers;

    public ClientboundSetPassengersPacket(Entity vehicle) {
        this.vehicle = vehicle.getId();
        List<Entity> riders = vehicle.getPassengers();
        this.passengers = new int[riders.size()];
        for (int i = 0; i < riders.size(); i++) passengers[i] = riders.get(i).getId();
    }

    public int getVehicle() { return vehicle; }

    public int[] getPassengers() { return passengers; }

    @Override
    public void handle(ClientGamePacketListener listener) { listener.handleSetEntityPassengersPacket(this); }
}

// Stand-in for the host API type net.minecraft.network.syncher.EntityDataSerializers (skeleton; no registry serves it).
package net.minecraft.network.syncher;

public class EntityDataSerializers {
}

// Stand-in for the host API type net.minecraft.world.entity.npc.WanderingTrader (skeleton; no registry serves it).
package net.minecraft.world.entity.npc;

public class WanderingTrader {
}

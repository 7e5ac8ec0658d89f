// Stand-in for the host API type net.minecraft.client.renderer.entity.LivingEntityRenderer (skeleton; no registry serves it).
package net.minecraft.client.renderer.entity;

public class LivingEntityRenderer {
}

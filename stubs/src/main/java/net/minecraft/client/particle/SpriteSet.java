// Stand-in for the host API type net.minecraft.client.particle.SpriteSet (skeleton; no registry serves it).
package net.minecraft.client.particle;

public class SpriteSet {
}

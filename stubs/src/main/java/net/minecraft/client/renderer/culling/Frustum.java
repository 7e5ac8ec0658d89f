// Stand-in for the host API type net.minecraft.client.renderer.culling.Frustum (skeleton; no registry serves it).
package net.minecraft.client.renderer.culling;

public class Frustum {
}

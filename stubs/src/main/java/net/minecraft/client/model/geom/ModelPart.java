// Stand-in for the host API type net.minecraft.client.model.geom.ModelPart (skeleton; no registry serves it).
package net.minecraft.client.model.geom;

public class ModelPart {
}

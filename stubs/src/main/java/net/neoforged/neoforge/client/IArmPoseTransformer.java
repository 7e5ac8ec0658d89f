// Stand-in for the host API type net.neoforged.neoforge.client.IArmPoseTransformer (skeleton; no registry serves it).
package net.neoforged.neoforge.client;

public interface IArmPoseTransformer {
}

// Stand-in for the host API type net.minecraft.client.DeltaTracker (skeleton; no registry serves it).
package net.minecraft.client;

public class DeltaTracker {
}

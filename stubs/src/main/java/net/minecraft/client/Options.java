// Stand-in for the host API type net.minecraft.client.Options (skeleton; no registry serves it).
package net.minecraft.client;

public class Options {
}

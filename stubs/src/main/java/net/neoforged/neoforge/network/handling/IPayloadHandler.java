// Stand-in for the host API type net.neoforged.neoforge.network.handling.IPayloadHandler (skeleton; no registry serves it).
package net.neoforged.neoforge.network.handling;

public class IPayloadHandler {
}

// Stand-in for the host API type net.minecraft.server.level.TicketType (skeleton; no registry serves it).
package net.minecraft.server.level;

public class TicketType {
}

// Stand-in for the host API type net.minecraft.commands.arguments.EntityArgument (skeleton; no registry serves it).
package net.minecraft.commands.arguments;

public class EntityArgument {
}

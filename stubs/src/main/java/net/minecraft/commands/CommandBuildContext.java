// Stand-in for the host API type net.minecraft.commands.CommandBuildContext (skeleton; no registry serves it).
package net.minecraft.commands;

public class CommandBuildContext {
}

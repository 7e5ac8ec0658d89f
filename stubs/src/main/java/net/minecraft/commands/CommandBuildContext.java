// Stand-in for Minecraft's net.minecraft.commands.CommandBuildContext: only what this project calls.
package net.minecraft.commands;

/** Registry access handed to command registration; the project's commands take it but use no member. */
public interface CommandBuildContext {
    CommandBuildContext EMPTY = new CommandBuildContext() {};
}

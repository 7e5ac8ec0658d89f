// Stand-in for the host API type net.minecraft.commands.SharedSuggestionProvider (skeleton; no registry serves it).
package net.minecraft.commands;

public class SharedSuggestionProvider {
}

// Stand-in for the host API type com.mojang.brigadier.CommandDispatcher (skeleton; no registry serves it).
package com.mojang.brigadier;

public class CommandDispatcher {
}

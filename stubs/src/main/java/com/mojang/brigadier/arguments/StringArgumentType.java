// Stand-in for the host API type com.mojang.brigadier.arguments.StringArgumentType (skeleton; no registry serves it).
package com.mojang.brigadier.arguments;

public class StringArgumentType {
}

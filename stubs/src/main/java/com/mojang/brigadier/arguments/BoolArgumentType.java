// Stand-in for the host API type com.mojang.brigadier.arguments.BoolArgumentType (skeleton; no registry serves it).
package com.mojang.brigadier.arguments;

public class BoolArgumentType {
}

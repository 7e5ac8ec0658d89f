// Stand-in for the host API type com.mojang.brigadier.arguments.DoubleArgumentType (skeleton; no registry serves it).
package com.mojang.brigadier.arguments;

public class DoubleArgumentType {
}

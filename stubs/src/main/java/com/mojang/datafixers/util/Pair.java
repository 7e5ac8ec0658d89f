// Stand-in for the host API type com.mojang.datafixers.util.Pair (skeleton; no registry serves it).
package com.mojang.datafixers.util;

public class Pair {
}

// Stand-in for the host API type com.mojang.serialization.Codec (skeleton; no registry serves it).
package com.mojang.serialization;

public class Codec {
}

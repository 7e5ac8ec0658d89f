// Stand-in for the host API type com.mojang.serialization.codecs.RecordCodecBuilder (skeleton; no registry serves it).
package com.mojang.serialization.codecs;

public class RecordCodecBuilder {
}

// Stand-in for the host API type com.mojang.blaze3d.pipeline.TextureTarget (skeleton; no registry serves it).
package com.mojang.blaze3d.pipeline;

public class TextureTarget {
}

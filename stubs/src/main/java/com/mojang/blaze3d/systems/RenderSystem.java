// Stand-in for the host API type com.mojang.blaze3d.systems.RenderSystem (skeleton; no registry serves it).
package com.mojang.blaze3d.systems;

public class RenderSystem {
}

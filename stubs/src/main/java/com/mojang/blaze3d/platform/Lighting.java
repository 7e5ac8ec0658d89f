// Stand-in for the host API type com.mojang.blaze3d.platform.Lighting (skeleton; no registry serves it).
package com.mojang.blaze3d.platform;

public class Lighting {
}

// Stand-in for the host API type com.mojang.blaze3d.Blaze3D (skeleton; no registry serves it).
package com.mojang.blaze3d;

public class Blaze3D {
}

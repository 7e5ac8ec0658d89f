/*
 * Names the two blending modes used to draw projectile quads.
 */
package net.lannefen.liberanimalium.attack.client.render;

public enum BlendMode { ADDITIVE, ALPHA }

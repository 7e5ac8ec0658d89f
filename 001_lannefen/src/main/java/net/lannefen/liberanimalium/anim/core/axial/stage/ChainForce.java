/*
 * Modes that override how AxialStep sets a branch's muscle and stepping.
 */
package net.lannefen.liberanimalium.anim.core.axial.stage;

public enum ChainForce { NONE, SLACK, ROPE, STIFF, FREEZE, OFF }

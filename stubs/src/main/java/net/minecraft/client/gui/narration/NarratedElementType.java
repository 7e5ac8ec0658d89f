// Stand-in for the host API type net.minecraft.client.gui.narration.NarratedElementType (skeleton; no registry serves it).
package net.minecraft.client.gui.narration;

public class NarratedElementType {
}

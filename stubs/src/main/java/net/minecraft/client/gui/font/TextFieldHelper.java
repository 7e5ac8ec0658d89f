// Stand-in for the host API type net.minecraft.client.gui.font.TextFieldHelper (skeleton; no registry serves it).
package net.minecraft.client.gui.font;

public class TextFieldHelper {
}

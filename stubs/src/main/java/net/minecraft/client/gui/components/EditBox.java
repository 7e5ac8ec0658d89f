// Stand-in for the host API type net.minecraft.client.gui.components.EditBox (skeleton; no registry serves it).
package net.minecraft.client.gui.components;

public class EditBox {
}

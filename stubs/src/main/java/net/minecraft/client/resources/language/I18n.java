// Stand-in for the host API type net.minecraft.client.resources.language.I18n (skeleton; no registry serves it).
package net.minecraft.client.resources.language;

public class I18n {
}

// Stand-in for the host API type net.minecraft.locale.Language (skeleton; no registry serves it).
package net.minecraft.locale;

public class Language {
}

// Stand-in for the host API type net.minecraft.util.FormattedCharSequence (skeleton; no registry serves it).
package net.minecraft.util;

public class FormattedCharSequence {
}

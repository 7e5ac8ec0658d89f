// Stand-in for the host API type net.minecraft.world.level.validation.DirectoryValidator (skeleton; no registry serves it).
package net.minecraft.world.level.validation;

public class DirectoryValidator {
}

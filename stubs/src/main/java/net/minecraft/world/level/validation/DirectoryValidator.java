// Stand-in for Minecraft's net.minecraft.world.level.validation.DirectoryValidator: only what this project calls.
package net.minecraft.world.level.validation;

import java.nio.file.Path;
import java.nio.file.PathMatcher;

public class DirectoryValidator {
    private final PathMatcher symlinkTargetAllowList;

    public DirectoryValidator(PathMatcher symlinkTargetAllowList) {
        this.symlinkTargetAllowList = symlinkTargetAllowList;
    }

    public boolean isAllowed(Path path) { return symlinkTargetAllowList.matches(path); }
}

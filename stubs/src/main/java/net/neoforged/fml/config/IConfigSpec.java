// Stand-in for FML's net.neoforged.fml.config.IConfigSpec: a spec that can check and fill a loaded config.
package net.neoforged.fml.config;

import com.electronwill.nightconfig.core.CommentedConfig;

public interface IConfigSpec {
    // Brings the loaded data in line with the spec; true when something had to be corrected.
    boolean correct(CommentedConfig data);

    // Hands the (corrected) data to the spec; null unloads it.
    void acceptConfig(ModConfig config, CommentedConfig data);

    boolean isLoaded();
}

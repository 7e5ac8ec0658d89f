// Stand-in for FML's net.neoforged.fml.config.ModConfig: one registered config file of a mod.
package net.neoforged.fml.config;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.toml.TomlFormat;
import com.electronwill.nightconfig.toml.TomlParser;
import com.electronwill.nightconfig.toml.TomlWriter;

import net.neoforged.fml.ModContainer;

public class ModConfig {
    public enum Type {
        COMMON,
        CLIENT,
        SERVER,
        STARTUP;

        public String extension() {
            return name().toLowerCase(java.util.Locale.ROOT);
        }
    }

    private final Type type;
    private final IConfigSpec spec;
    private final ModContainer container;
    private final String fileName;
    private Path path;
    private CommentedConfig data;

    public ModConfig(Type type, IConfigSpec spec, ModContainer container, String fileName) {
        this.type = type;
        this.spec = spec;
        this.container = container;
        this.fileName = fileName;
    }

    public Type getType() {
        return type;
    }

    public IConfigSpec getSpec() {
        return spec;
    }

    public String getModId() {
        return container.getModId();
    }

    public ModContainer getContainer() {
        return container;
    }

    public String getFileName() {
        return fileName;
    }

    public Path getFullPath() {
        return path;
    }

    public CommentedConfig getLoadedConfig() {
        return data;
    }

    public static CommentedConfig newConfig() {
        return TomlFormat.newConfig(LinkedHashMap::new);
    }

    /**
     * Host side: reads {@code <configDir>/<fileName>} (creating it from the spec's defaults when
     * absent), corrects it against the spec, writes it back if anything changed and hands it to
     * the spec.
     */
    public void load(Path configDir) {
        this.path = configDir.resolve(fileName);
        CommentedConfig loaded = newConfig();
        boolean existed = Files.exists(path);
        if (existed) {
            try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
                TomlParser parser = TomlFormat.instance().createParser();
                parser.parse(reader, loaded, com.electronwill.nightconfig.core.io.ParsingMode.REPLACE);
            } catch (IOException e) {
                throw new UncheckedIOException("Could not read config " + path, e);
            } catch (RuntimeException e) {
                // A broken file is replaced by the defaults, as the real loader does after backing it up.
                backup();
                loaded = newConfig();
                existed = false;
            }
        }
        boolean changed = spec.correct(loaded);
        this.data = loaded;
        if (changed || !existed) save();
        spec.acceptConfig(this, loaded);
    }

    private void backup() {
        try {
            Files.copy(path, path.resolveSibling(fileName + ".bak"), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException ignored) {
            // nothing to keep
        }
    }

    public void save() {
        if (path == null || data == null) return;
        try {
            Files.createDirectories(path.getParent());
            try (Writer writer = Files.newBufferedWriter(path, StandardCharsets.UTF_8)) {
                new TomlWriter().write(data, writer);
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Could not write config " + path, e);
        }
    }

    public void unload() {
        spec.acceptConfig(this, null);
        data = null;
    }
}

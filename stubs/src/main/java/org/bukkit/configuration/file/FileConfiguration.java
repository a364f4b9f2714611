package org.bukkit.configuration.file;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

/**
 * Stand-in for the Paper API (not the real one): a YAML file read with SnakeYAML, its values found
 * by dotted paths such as {@code pelteria.messages.banned_message}.
 */
public class FileConfiguration {

    private final Object root;

    private FileConfiguration(Object root) { this.root = root; }

    /** Stand-in only: reads the file, or gives an empty configuration when there is none. */
    public static FileConfiguration load(Path file) {
        if (!Files.exists(file)) return new FileConfiguration(null);
        try (Reader in = Files.newBufferedReader(file)) {
            return new FileConfiguration(new Yaml().load(in));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String getString(String path, String def) {
        Object value = get(path);
        return value != null ? value.toString() : def;
    }

    public int getInt(String path, int def) {
        return get(path) instanceof Number n ? n.intValue() : def;
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean b ? b : def;
    }

    private Object get(String path) {
        Object node = root;
        for (String key : path.split("\\.")) node = node instanceof Map<?, ?> map ? map.get(key) : null;
        return node;
    }
}

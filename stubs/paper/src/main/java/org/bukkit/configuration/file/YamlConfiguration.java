// Stand-in for the Paper server API: a configuration read from and saved to a YAML file.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends ConfigurationSection {
    public YamlConfiguration() {
        super(new LinkedHashMap<>());
    }

    @SuppressWarnings("unchecked")
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try (Reader in = new FileReader(file, StandardCharsets.UTF_8)) {
            Object root = new Yaml().load(in);
            if (root instanceof Map<?, ?> m) config.map.putAll((Map<String, Object>) m);
        } catch (IOException | RuntimeException e) {
            Bukkit.getServer().print("Cannot load " + file + ": " + e.getMessage());
        }
        return config;
    }

    public void save(File file) throws IOException {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        file.getAbsoluteFile().getParentFile().mkdirs();
        try (Writer out = new FileWriter(file, StandardCharsets.UTF_8)) {
            new Yaml(options).dump(map, out);
        }
    }
}

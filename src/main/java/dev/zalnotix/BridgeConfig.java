/*
 * Reads the bridge settings from config/zalnotix.properties under the game directory. If the file
 * is absent it first writes the commented default text, so later launches keep the user's edits.
 * Each value is trimmed and falls back to the same value the template sets when its key is
 * missing. Keys starting with env. become extra environment entries with the prefix removed. The
 * zalnotix.enabled system property overrides the file's enabled value.
 */
package dev.zalnotix;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

/**
 * {@code config/zalnotix.properties}, written with defaults on first launch and read once before the
 * window opens.
 *
 * @param extraEnv raw {@code env.*} overrides passed to Mesa, e.g. {@code MESA_GLTHREAD=true},
 *     {@code ZINK_DEBUG=validation}
 */
record BridgeConfig(boolean enabled, boolean requireVulkan, String galliumDriver, Map<String, String> extraEnv, String mesaDir) {

    /**
     * The template also serves as documentation; its active values match the fallbacks in load, so
     * a missing key and a fresh file behave alike.
     */
    private static final String DEFAULTS = """
            # Vulkan Bridge: runs Minecraft's OpenGL through Mesa Zink (OpenGL implemented on Vulkan).
            # Read once at launch, before the window opens.

            # false = use the system OpenGL driver as normal. Also: -Dzalnotix.enabled=false
            enabled=true

            # Skip the bridge (and fall back to native OpenGL) when no Vulkan device is found.
            # Set to false only for debugging; Mesa would otherwise drop to software rendering.
            requireVulkan=true

            # Gallium driver Mesa should use. zink = OpenGL on Vulkan.
            galliumDriver=zink

            # Development: load libgallium_wgl.dll + opengl32.dll from this directory instead of the
            # bundled Mesa (no hash check). Leave unset for normal use.
            # mesaDir=

            # Extra environment for Mesa, e.g.
            # env.MESA_GLTHREAD=true
            # env.ZINK_DEBUG=validation
            """;

    static BridgeConfig load(Path gameDir) throws IOException {
        Path file = gameDir.resolve("config").resolve("zalnotix.properties");
        // Writes only when the file is absent, so an existing file is never overwritten, even an
        // empty one; an empty file simply yields every fallback.
        if (!Files.exists(file)) {
            Files.createDirectories(file.getParent());
            try (var w = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
                w.write(DEFAULTS);
            }
        }

        Properties p = new Properties();
        try (var r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            p.load(r);
        }

        // parseBoolean is true only for "true" in any case, so a value such as "yes" or "1" turns
        // the bridge off.
        boolean enabled = Boolean.parseBoolean(p.getProperty("enabled", "true").trim());
        String sysOverride = System.getProperty("zalnotix.enabled");
        if (sysOverride != null) {
            enabled = Boolean.parseBoolean(sysOverride.trim());
        }

        var env = new LinkedHashMap<String, String>();
        for (String key : p.stringPropertyNames()) {
            // The length check skips a bare "env." key, which would give an empty variable name;
            // env.MESA_GLTHREAD=true becomes MESA_GLTHREAD -> true.
            if (key.startsWith("env.") && key.length() > 4) {
                env.put(key.substring(4), p.getProperty(key).trim());
            }
        }

        // An empty mesaDir is what the bootstrapper checks to choose the bundled Mesa over an
        // external directory.
        return new BridgeConfig(
                enabled,
                Boolean.parseBoolean(p.getProperty("requireVulkan", "true").trim()),
                p.getProperty("galliumDriver", "zink").trim(),
                env,
                p.getProperty("mesaDir", "").trim());
    }
}

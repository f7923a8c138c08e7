/*
 * Tests that BridgeConfig.load reads zalnotix.properties from the game directory's config folder.
 * On first launch it writes a commented template and returns defaults. A player's values are
 * trimmed, and the file is then left byte for byte as written. The zalnotix.enabled system
 * property wins over the file. Each test gets its own empty @TempDir as the game directory.
 */
package dev.zalnotix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BridgeConfigTest {

    @TempDir
    Path gameDir;

    /**
     * The location load is expected to use: gameDir/config/zalnotix.properties.
     */
    private Path file() {
        return gameDir.resolve("config").resolve("zalnotix.properties");
    }

    @Test
    void firstLaunchWritesTheTemplateAndReturnsTheFallbacks() throws IOException {
        BridgeConfig config = BridgeConfig.load(gameDir);

        String template = Files.readString(file());
        assertTrue(template.contains("-Dzalnotix.enabled=false"), template);
        assertTrue(template.contains("# env.MESA_GLTHREAD=true"), template);
        // Defaults expected when no file existed: enabled, driver zink and no environment entries.
        assertEquals(new BridgeConfig(true, true, "zink", Map.of(), ""), config);
    }

    @Test
    void aPlayersEditsAreReadTrimmedAndKept() throws IOException {
        // In a text block, \s stops trailing spaces from being stripped, so each line keeps its
        // padding. The padding must be trimmed away. The "env.=x" line has an empty variable name
        // and must not reach the map.
        String edited = """
                enabled = false \s
                galliumDriver=  llvmpipe \s
                env.MESA_GLTHREAD= true \s
                env.=x
                """;
        Files.createDirectories(file().getParent());
        Files.writeString(file(), edited);

        BridgeConfig config = BridgeConfig.load(gameDir);

        assertEquals(new BridgeConfig(false, true, "llvmpipe", Map.of("MESA_GLTHREAD", "true"), ""), config);
        // A second load must not rewrite an existing file, so the player's exact text survives.
        BridgeConfig.load(gameDir);
        assertEquals(edited, Files.readString(file()));
    }

    @Test
    void theSystemPropertyOverridesTheFile() throws IOException {
        Files.createDirectories(file().getParent());
        Files.writeString(file(), "enabled=true\n");
        // The padded value shows that the property is trimmed too before it overrides
        // enabled=true.
        System.setProperty("zalnotix.enabled", " false ");
        try {
            assertFalse(BridgeConfig.load(gameDir).enabled());
        } finally {
            // The property is JVM-wide, so it is cleared even on failure to keep it out of later
            // tests.
            System.clearProperty("zalnotix.enabled");
        }
    }
}

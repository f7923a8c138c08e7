/*
 * Tests the bootstrapper the game finds through ServiceLoader, named "zalnotix". A non-Windows
 * os.name must leave the game directory and all properties untouched. Windows x64 must write the
 * config file, and when the Win32 step fails it must set none of its output properties. The tests
 * fake the platform by overwriting os.name and os.arch. They save these and the output properties
 * before each test and restore them after.
 */
package dev.zalnotix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.ServiceLoader;

import net.neoforged.neoforgespi.earlywindow.GraphicsBootstrapper;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VulkanBridgeBootstrapperTest {

    /**
     * Both the platform inputs the tests overwrite and the outputs the bootstrapper may set, so
     * none leak between tests.
     */
    private static final List<String> PROPERTIES = List.of(
            "os.name", "os.arch", "org.lwjgl.opengl.libname", "zalnotix.active", "zalnotix.mesaVersion");

    /**
     * saved[i] holds the prior value of PROPERTIES.get(i), or null if it was unset.
     */
    private final String[] saved = new String[PROPERTIES.size()];

    @TempDir
    Path tmp;

    @BeforeEach
    void save() {
        for (int i = 0; i < saved.length; i++) {
            saved[i] = System.getProperty(PROPERTIES.get(i));
        }
    }

    @AfterEach
    void restore() {
        for (int i = 0; i < saved.length; i++) {
            // setProperty rejects null, so a property that was unset has to be cleared instead.
            if (saved[i] == null) {
                System.clearProperty(PROPERTIES.get(i));
            } else {
                System.setProperty(PROPERTIES.get(i), saved[i]);
            }
        }
    }

    @Test
    void theGameFindsTheBootstrapperThroughItsServiceFile() {
        List<GraphicsBootstrapper> found = ServiceLoader.load(GraphicsBootstrapper.class).stream()
                .map(ServiceLoader.Provider::get).toList();
        // Exactly one provider must be registered on the classpath.
        assertEquals(1, found.size());
        assertInstanceOf(VulkanBridgeBootstrapper.class, found.get(0));
        assertEquals("zalnotix", found.get(0).name());
    }

    @Test
    void anotherPlatformStaysOnNativeOpenGlWithoutTouchingTheGameDir() {
        System.setProperty("os.name", "Linux");
        // The launch arguments carry the game directory after --gameDir.
        new VulkanBridgeBootstrapper().bootstrap(new String[] {"--gameDir", tmp.toString()});
        // The absent config folder shows the platform check runs before any config is written.
        assertFalse(Files.exists(tmp.resolve("config")));
        assertNull(System.getProperty("org.lwjgl.opengl.libname"));
        assertNull(System.getProperty("zalnotix.active"));
    }

    @Test
    void onWindowsX64TheConfigIsWrittenAndAFailedWin32CallFallsBack() {
        System.setProperty("os.name", "Windows 11");
        System.setProperty("os.arch", "amd64");
        new VulkanBridgeBootstrapper().bootstrap(new String[] {"--gameDir", tmp.toString()});
        assertTrue(Files.isRegularFile(tmp.resolve("config").resolve("zalnotix.properties")));
        // The config file exists but no library or active flag is set, so config loading precedes
        // the Win32 step and its failure leaves OpenGL unchanged.
        assertNull(System.getProperty("org.lwjgl.opengl.libname"));
        assertNull(System.getProperty("zalnotix.active"));
        assertNull(System.getProperty("zalnotix.mesaVersion"));
    }

    @Test
    void vulkanVersionsDecodeAsMajorMinorPatch() {
        // Vulkan packs versions as major << 22, minor << 12 and patch in the low 12 bits. Here
        // that is 4194304 + 12288 + 280 = 4206872, which must decode to 1.3.280.
        assertEquals("1.3.280", new Win32.VkDevice("gpu", (1 << 22) | (3 << 12) | 280, 0, 2).apiString());
    }
}

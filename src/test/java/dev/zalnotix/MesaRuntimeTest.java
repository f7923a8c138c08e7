/*
 * Tests MesaRuntime's two sources of Mesa DLLs. extract unpacks the classpath resources under
 * /natives/windows-x64 into gameDir/.zalnotix/mesa-<version>. The version and load order come from
 * /natives/mesa.properties. A repeat extract must rewrite a file whose bytes differ and leave a
 * matching one in place. external takes an existing directory, derives its version from the folder
 * name and reports a missing DLL by name.
 */
package dev.zalnotix;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MesaRuntimeTest {

    /**
     * The DLLs every test checks, in the order the external test expects loadOrder to return.
     */
    private static final List<String> FILES = List.of("libgallium_wgl.dll", "opengl32.dll");

    @TempDir
    Path gameDir;

    /**
     * Reads a bundled resource completely, giving the bytes an extracted copy must equal.
     */
    private static byte[] bundled(String name) throws IOException {
        try (InputStream in = MesaRuntimeTest.class.getResourceAsStream("/natives/" + name)) {
            return in.readAllBytes();
        }
    }

    @Test
    void extractUnpacksTheBundledMesaIntoAVersionedFolder() throws IOException {
        Properties meta = new Properties();
        // mesa.properties supplies version, which names the folder, and loadOrder, a comma list
        // such as "a,b" that becomes [a, b].
        meta.load(new ByteArrayInputStream(bundled("mesa.properties")));

        MesaRuntime mesa = MesaRuntime.extract(gameDir);

        Path dir = gameDir.resolve(".zalnotix").resolve("mesa-" + meta.getProperty("version"));
        assertEquals(meta.getProperty("version"), mesa.version());
        assertEquals(List.of(meta.getProperty("loadOrder").split(",")), mesa.loadOrder());
        for (String file : FILES) {
            assertArrayEquals(bundled("windows-x64/" + file), Files.readAllBytes(dir.resolve(file)));
        }
        // openGl() must be the absolute path of the extracted opengl32.dll.
        assertEquals(dir.resolve("opengl32.dll").toAbsolutePath(), mesa.openGl());
    }

    @Test
    void extractRepairsADamagedFileAndLeavesTheOtherAlone() throws IOException {
        MesaRuntime first = MesaRuntime.extract(gameDir);
        Path damaged = first.dir().resolve("opengl32.dll");
        Path untouched = first.dir().resolve("libgallium_wgl.dll");
        Files.writeString(damaged, "not mesa");
        // A file key identifies the underlying file. An equal key afterwards shows the intact DLL
        // was not replaced by a new file.
        Object untouchedKey = Files.readAttributes(untouched, BasicFileAttributes.class).fileKey();

        MesaRuntime.extract(gameDir);

        assertArrayEquals(bundled("windows-x64/opengl32.dll"), Files.readAllBytes(damaged));
        assertEquals(untouchedKey, Files.readAttributes(untouched, BasicFileAttributes.class).fileKey());
    }

    @Test
    void externalTakesADevelopmentDirectoryAndNamesAMissingFile() throws IOException {
        // The folder is named build, so the expected version is "external:" plus the folder name,
        // "external:build".
        Path dir = Files.createDirectory(gameDir.resolve("build"));
        for (String file : FILES) {
            // The contents are placeholders, and external still succeeds, so it checks that the
            // files are present, not their bytes.
            Files.writeString(dir.resolve(file), file);
        }
        MesaRuntime mesa = MesaRuntime.external(dir);
        assertEquals("external:build", mesa.version());
        assertEquals(FILES, mesa.loadOrder());

        Files.delete(dir.resolve("opengl32.dll"));
        // Once opengl32.dll is gone, external must throw an IOException whose message names that
        // file.
        IOException e = assertThrows(IOException.class, () -> MesaRuntime.external(dir));
        assertTrue(e.getMessage().contains("opengl32.dll"), e.getMessage());
    }
}

package dev.zalnotix;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.List;
import java.util.Properties;

/**
 * The Mesa binaries the bridge loads. By default Mesa ships inside the jar and is unpacked to
 * {@code .zalnotix/mesa-<version>/} under the game directory. A development build can instead point at
 * an existing directory via {@code mesaDir=}.
 *
 * <p>Version, load order and hashes live in the jar's {@code natives/mesa.properties}.
 *
 * @param version Mesa version (or {@code external:<dir>} in development)
 * @param dir the directory holding the DLLs
 * @param loadOrder the order in which the DLLs are loaded
 */
record MesaRuntime(String version, Path dir, List<String> loadOrder) {

    private static final String RESOURCE_ROOT = "/natives/";

    /** Unpacks the bundled Mesa into the game directory, reusing a cached extraction when hashes match. */
    static MesaRuntime extract(Path gameDir) throws IOException {
        Properties meta = new Properties();
        try (InputStream in = resource("mesa.properties")) {
            meta.load(in);
        }

        String version = meta.getProperty("version");
        // The listed order is kept as loadOrder, which load follows when loading the DLLs.
        List<String> files = List.of(meta.getProperty("loadOrder").split(","));

        // Each version gets its own folder, so extracting a new version leaves older extractions
        // untouched.
        Path dir = gameDir.resolve(".zalnotix").resolve("mesa-" + version);
        Files.createDirectories(dir);

        for (String file : files) {
            String expected = meta.getProperty("sha256." + file);
            Path target = dir.resolve(file);
            // On a cache hit the file is only hashed, not copied; a missing or mismatching file is
            // extracted again.
            if (Files.exists(target) && expected.equals(sha256(target))) {
                continue;
            }

            // Write to a temporary name and move atomically, so an interrupted extraction never
            // leaves a half-written DLL at the target path.
            Path tmp = Files.createTempFile(dir, file, ".part");
            try (InputStream in = resource("windows-x64/" + file); OutputStream out = Files.newOutputStream(tmp)) {
                in.transferTo(out);
            }

            // The temporary copy is verified before the move, so a bad resource never replaces the
            // target; the part file is removed and the whole extraction fails.
            String actual = sha256(tmp);
            if (!expected.equals(actual)) {
                Files.deleteIfExists(tmp);
                throw new IOException("Bundled " + file + " is corrupt: sha256 " + actual + " != " + expected);
            }
            // REPLACE_EXISTING lets this overwrite a stale or damaged DLL left at the target by an
            // earlier run.
            Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        }

        return new MesaRuntime(version, dir, files);
    }

    /** A development or user-supplied directory, trusted as-is. */
    static MesaRuntime external(Path dir) throws IOException {
        // Fixed names and order; only presence is checked, not digests. The version comes from the
        // last path element, so a directory named build gives external:build.
        List<String> files = List.of("libgallium_wgl.dll", "opengl32.dll");
        for (String file : files) {
            if (!Files.isRegularFile(dir.resolve(file))) {
                throw new IOException("mesaDir is missing " + file + ": " + dir);
            }
        }
        return new MesaRuntime("external:" + dir.getFileName(), dir, files);
    }

    /** Loads the DLLs in load order. */
    void load() {
        for (String file : loadOrder) {
            // System.load requires an absolute path, hence toAbsolutePath even for a directory
            // that is already resolved.
            System.load(dir.resolve(file).toAbsolutePath().toString());
        }
    }

    /** Full path to the Mesa {@code opengl32.dll}, for {@code org.lwjgl.opengl.libname}. */
    Path openGl() {
        return dir.resolve("opengl32.dll").toAbsolutePath();
    }

    private static InputStream resource(String name) throws IOException {
        // getResourceAsStream returns null when the resource is absent; turning that into
        // IOException lets callers handle it like any other extraction failure.
        InputStream in = MesaRuntime.class.getResourceAsStream(RESOURCE_ROOT + name);
        if (in == null) {
            throw new IOException("Missing bundled resource " + RESOURCE_ROOT + name);
        }
        return in;
    }

    private static String sha256(Path file) throws IOException {
        // The file is streamed through the digest into a null sink, so it is never held in memory
        // whole. HexFormat.of gives lowercase hex, so the digests in mesa.properties must be
        // lowercase to compare equal.
        try (var in = new DigestInputStream(Files.newInputStream(file), MessageDigest.getInstance("SHA-256"))) {
            in.transferTo(OutputStream.nullOutputStream());
            return HexFormat.of().formatHex(in.getMessageDigest().digest());
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this branch only wraps the checked
            // exception.
            throw new IllegalStateException(e);
        }
    }
}

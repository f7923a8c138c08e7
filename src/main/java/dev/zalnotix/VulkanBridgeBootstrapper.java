/*
 * Runs as a NeoForge early-window graphics bootstrapper and decides, before the game window
 * exists, whether OpenGL goes through Mesa. It checks the platform, loads BridgeConfig, probes
 * Vulkan through Win32 when the driver is zink, sets Mesa's environment, obtains and loads a
 * MesaRuntime, and finally sets org.lwjgl.opengl.libname and the zalnotix.* properties. Any early
 * return or exception leaves those properties unset, so LWJGL keeps the system driver.
 */
package dev.zalnotix;

import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.neoforged.neoforgespi.earlywindow.GraphicsBootstrapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Graphics bootstrapper that, before the window is created, routes OpenGL through the Mesa
 * {@code opengl32.dll} so that Zink renders it on Vulkan.
 */
public final class VulkanBridgeBootstrapper implements GraphicsBootstrapper {

    static final Logger LOG = LoggerFactory.getLogger("VulkanBridge");

    @Override
    public String name() {
        return "zalnotix";
    }

    @Override
    public void bootstrap(String[] arguments) {
        // Only Windows on amd64 continues, matching the windows-x64 resources that MesaRuntime
        // unpacks.
        if (!System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("windows") || !"amd64".equals(System.getProperty("os.arch"))) {
            LOG.warn("Vulkan Bridge only ships Windows x64 Mesa binaries; staying on native OpenGL");
            return;
        }

        try {
            Path gameDir = gameDir(arguments);
            BridgeConfig config = BridgeConfig.load(gameDir);
            if (!config.enabled()) {
                LOG.info("Vulkan Bridge disabled by config; using native OpenGL");
                return;
            }

            // Without a Vulkan device Mesa would drop to software rendering, so the bridge is not
            // activated in that case unless requireVulkan is off.
            if ("zink".equals(config.galliumDriver())) {
                List<Win32.VkDevice> devices = Win32.probeVulkan();
                // With requireVulkan off and no devices found, setup continues with nothing to
                // log.
                if (devices.isEmpty() && config.requireVulkan()) {
                    LOG.error("No Vulkan device found; Vulkan Bridge NOT activated, using native OpenGL");
                    return;
                }
                for (var d : devices) {
                    LOG.info("Vulkan device: {} (Vulkan {}, vendor 0x{}, type {})", d.name(), d.apiString(), Integer.toHexString(d.vendorId()), d.deviceType());
                }
            }

            // Mesa's environment is set before its DLLs are loaded.
            Win32.setEnv("GALLIUM_DRIVER", config.galliumDriver());
            // Extra entries are set after GALLIUM_DRIVER, so an env.GALLIUM_DRIVER key overrides
            // the galliumDriver value.
            for (var entry : config.extraEnv().entrySet()) {
                Win32.setEnv(entry.getKey(), entry.getValue());
                LOG.info("Mesa env {}={}", entry.getKey(), entry.getValue());
            }

            // A relative mesaDir resolves against the process working directory, not against
            // gameDir.
            MesaRuntime mesa = config.mesaDir().isEmpty()
                    ? MesaRuntime.extract(gameDir)
                    : MesaRuntime.external(Path.of(config.mesaDir()).toAbsolutePath());

            mesa.load();

            // Point LWJGL at the Mesa opengl32.dll instead of the system one.
            System.setProperty("org.lwjgl.opengl.libname", mesa.openGl().toString());
            // These are set only after every DLL has loaded, so zalnotix.active=true means Mesa is
            // actually in the process.
            System.setProperty("zalnotix.active", "true");
            System.setProperty("zalnotix.mesaVersion", mesa.version());

            LOG.info("Vulkan Bridge active: OpenGL -> Mesa {} ({}) -> Vulkan", mesa.version(), config.galliumDriver());
        } catch (Throwable t) {
            // Never take the launch down over an optional bridge; fall back to the system OpenGL driver.
            LOG.error("Vulkan Bridge failed to initialise; continuing with native OpenGL", t);
        }
    }

    private static Path gameDir(String[] args) {
        // The loop stops one short of the end, so a trailing --gameDir with no value is ignored;
        // ["--gameDir", "run"] gives the absolute path of run, and no match gives the working
        // directory.
        for (int i = 0; i < args.length - 1; i++) {
            if ("--gameDir".equals(args[i])) {
                return Path.of(args[i + 1]).toAbsolutePath();
            }
        }
        return Path.of("").toAbsolutePath();
    }
}

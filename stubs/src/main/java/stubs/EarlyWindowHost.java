/*
 * Stand-in for the game's early-window loader, which these machines lack. It does only the part
 * the bridge meets: finds every GraphicsBootstrapper through its Java service file, runs each with
 * the game's arguments before the window would open, and prints what the game would go on with.
 */
package stubs;

import java.util.ServiceLoader;

import net.neoforged.neoforgespi.earlywindow.GraphicsBootstrapper;

public final class EarlyWindowHost {

    public static void main(String[] args) {
        for (GraphicsBootstrapper bootstrapper : ServiceLoader.load(GraphicsBootstrapper.class)) {
            System.out.println("Graphics bootstrapper: " + bootstrapper.name());
            bootstrapper.bootstrap(args);
        }
        String libname = System.getProperty("org.lwjgl.opengl.libname");
        System.out.println(libname == null
                ? "org.lwjgl.opengl.libname unset: LWJGL keeps the system OpenGL"
                : "org.lwjgl.opengl.libname=" + libname);
        System.out.println("zalnotix.active=" + System.getProperty("zalnotix.active"));
        System.out.println("zalnotix.mesaVersion=" + System.getProperty("zalnotix.mesaVersion"));
    }
}

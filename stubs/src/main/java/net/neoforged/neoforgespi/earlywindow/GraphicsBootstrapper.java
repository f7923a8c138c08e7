/*
 * Stand-in for NeoForge's early-window graphics bootstrapper interface, which no registry here
 * serves. Only the two members the bridge implements; in the game NeoForge supplies the real one.
 */
package net.neoforged.neoforgespi.earlywindow;

public interface GraphicsBootstrapper {

    /** A short name for the bootstrapper, shown in the loader's log. */
    String name();

    /** Runs before the game window is created, with the game's launch arguments. */
    void bootstrap(String[] arguments);
}

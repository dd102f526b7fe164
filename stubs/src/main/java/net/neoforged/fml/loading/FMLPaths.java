/*
 * Stand-in for NeoForge 21.1's net.neoforged.fml.loading.FMLPaths: the game folder and the config
 * folder inside it. The game folder is the working directory until a launcher calls
 * loadAbsolutePaths.
 */
package net.neoforged.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    GAMEDIR(""),
    CONFIGDIR("config");

    private static Path gameDir = Path.of("").toAbsolutePath().normalize();

    private final String relative;

    FMLPaths(String relative) {
        this.relative = relative;
    }

    /** Points every path at the given game folder. */
    public static void loadAbsolutePaths(Path gameDirectory) {
        gameDir = gameDirectory.toAbsolutePath().normalize();
    }

    public Path get() {
        return relative.isEmpty() ? gameDir : gameDir.resolve(relative);
    }
}

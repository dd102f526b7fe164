/* Stand-in for NeoForge 21.1's net.neoforged.fml.loading.FMLEnvironment: the physical side and production flag, set by a launcher. */
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public final class FMLEnvironment {
    /** The physical side; a launcher sets DEDICATED_SERVER for a server run. */
    public static Dist dist = Dist.CLIENT;
    /** False in a development run. */
    public static boolean production = false;

    private FMLEnvironment() {
    }
}

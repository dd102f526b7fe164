/* Stand-in for NeoForge 21.1's net.neoforged.fml.ModList: answers which mods are loaded from a set a launcher may replace. */
package net.neoforged.fml;

import java.util.Collection;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public final class ModList {
    private static final ModList INSTANCE = new ModList();

    private final Set<String> loaded = new CopyOnWriteArraySet<>(Set.of("minecraft", "neoforge", "vettura"));

    private ModList() {
    }

    public static ModList get() {
        return INSTANCE;
    }

    public boolean isLoaded(String modId) {
        return loaded.contains(modId);
    }

    /** Replaces the loaded mod ids (launcher hook). */
    public void setLoadedMods(Collection<String> modIds) {
        loaded.clear();
        loaded.addAll(modIds);
    }
}

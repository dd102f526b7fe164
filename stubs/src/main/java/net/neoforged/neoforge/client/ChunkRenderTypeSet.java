/* Stand-in for NeoForge 21.1's net.neoforged.neoforge.client.ChunkRenderTypeSet: an immutable, iterable
   set of chunk render types (kept in the order first given) with union and contains. */
package net.neoforged.neoforge.client;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.client.renderer.RenderType;

/**
 * Keeps types in the order given and accepts any render type, while NeoForge's set iterates in
 * fixed chunk-layer order and rejects non-chunk render types.
 */
public final class ChunkRenderTypeSet implements Iterable<RenderType> {
    private static final ChunkRenderTypeSet NONE = new ChunkRenderTypeSet(Set.of());

    private final Set<RenderType> types;

    private ChunkRenderTypeSet(Collection<RenderType> types) {
        this.types = Collections.unmodifiableSet(new LinkedHashSet<>(types));
    }

    public static ChunkRenderTypeSet none() {
        return NONE;
    }

    public static ChunkRenderTypeSet of(RenderType... types) {
        return new ChunkRenderTypeSet(Arrays.asList(types));
    }

    public static ChunkRenderTypeSet of(Collection<RenderType> types) {
        return new ChunkRenderTypeSet(types);
    }

    public static ChunkRenderTypeSet union(Collection<ChunkRenderTypeSet> sets) {
        Set<RenderType> all = new LinkedHashSet<>();
        for (ChunkRenderTypeSet s : sets) all.addAll(s.types);
        return new ChunkRenderTypeSet(all);
    }

    public boolean isEmpty() {
        return types.isEmpty();
    }

    public boolean contains(RenderType type) {
        return types.contains(type);
    }

    @Override
    public Iterator<RenderType> iterator() {
        return types.iterator();
    }
}

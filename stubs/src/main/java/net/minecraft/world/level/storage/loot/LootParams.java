/* Stand-in for Minecraft 1.21.1's net.minecraft.world.level.storage.loot.LootParams: the facts a drop is worked out from (where, what block, which block entity). */
package net.minecraft.world.level.storage.loot;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.storage.loot.parameters.LootContextParam;

import org.jetbrains.annotations.Nullable;

public class LootParams {
    /**
     * Minecraft's builder also makes a LootParams, checked against a parameter set; this one only
     * fills and reads its map.
     */
    public static class Builder {
        private final ServerLevel level;
        private final Map<LootContextParam<?>, Object> params = new HashMap<>();

        public Builder(final ServerLevel level) { this.level = level; }

        public <T> Builder withParameter(final LootContextParam<T> param, final T value) {
            params.put(param, value);
            return this;
        }

        public <T> Builder withOptionalParameter(final LootContextParam<T> param, @Nullable final T value) {
            if (value == null) params.remove(param);
            else params.put(param, value);
            return this;
        }

        @SuppressWarnings("unchecked")
        public <T> @Nullable T getOptionalParameter(final LootContextParam<T> param) { return (T) params.get(param); }
    }
}

/* Stand-in for Minecraft 1.21.1's net.minecraft.world.inventory.ContainerLevelAccess: the level and block
   position a menu belongs to, if any. */
package net.minecraft.world.inventory;

import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public interface ContainerLevelAccess {
    ContainerLevelAccess NULL = new ContainerLevelAccess() {
        @Override
        public <T> Optional<T> evaluate(final BiFunction<Level, BlockPos, T> function) {
            return Optional.empty();
        }
    };

    static ContainerLevelAccess create(final Level level, final BlockPos pos) {
        return new ContainerLevelAccess() {
            @Override
            public <T> Optional<T> evaluate(final BiFunction<Level, BlockPos, T> function) {
                // A null result here gives an empty Optional, unlike Minecraft, which wraps it
                // with Optional.of and so throws.
                return Optional.ofNullable(function.apply(level, pos));
            }
        };
    }

    <T> Optional<T> evaluate(BiFunction<Level, BlockPos, T> function);

    default <T> T evaluate(final BiFunction<Level, BlockPos, T> function, final T fallback) {
        return evaluate(function).orElse(fallback);
    }

    default void execute(final BiConsumer<Level, BlockPos> action) {
        evaluate((level, pos) -> {
            action.accept(level, pos);
            return Optional.empty();
        });
    }
}

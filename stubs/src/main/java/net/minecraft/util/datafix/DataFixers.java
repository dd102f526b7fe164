/* Stand-in for Minecraft 1.21.1's net.minecraft.util.datafix.DataFixers: the game's data fixer; the stand-in has no fix rules, so values pass through unchanged. */
package net.minecraft.util.datafix;

import com.mojang.datafixers.DSL;
import com.mojang.datafixers.DataFixer;
import com.mojang.serialization.Dynamic;

public final class DataFixers {
    private static final DataFixer FIXER = new DataFixer() {
        @Override
        public <T> Dynamic<T> update(final DSL.TypeReference type, final Dynamic<T> input, final int version, final int newVersion) {
            return input;
        }
    };

    private DataFixers() {
    }

    public static DataFixer getDataFixer() { return FIXER; }
}

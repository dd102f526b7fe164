/* Stand-in for Minecraft 1.21.1's net.minecraft.util.datafix.fixes.References: the named data kinds handed to the data fixer. */
package net.minecraft.util.datafix.fixes;

import com.mojang.datafixers.DSL;

public final class References {
    public static final DSL.TypeReference ITEM_STACK = () -> "item_stack";

    private References() {
    }
}

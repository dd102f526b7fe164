/* Stand-in for DataFixerUpper's com.mojang.datafixers.DSL: only the TypeReference naming a kind of data to fix. */
package com.mojang.datafixers;

public interface DSL {
    /** Names a kind of data the fixer knows, such as item stacks. */
    interface TypeReference {
        String typeName();
    }
}

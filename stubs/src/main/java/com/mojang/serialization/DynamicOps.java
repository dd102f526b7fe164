/* Stand-in for DataFixerUpper's com.mojang.serialization.DynamicOps: the format a Dynamic value is held in (only its empty value here). */
package com.mojang.serialization;

public interface DynamicOps<T> {
    T empty();
}

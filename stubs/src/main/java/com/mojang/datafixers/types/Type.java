/* Stand-in for DataFixerUpper's com.mojang.datafixers.types.Type: a data-fixer type description; the stand-in has no fixer types, so it is only a handle. */
package com.mojang.datafixers.types;

public abstract class Type<A> {
}

/* Stand-in for DataFixerUpper's com.mojang.serialization.Dynamic: a value paired with the ops of its format, as plain data. */
package com.mojang.serialization;

public class Dynamic<T> {
    private final DynamicOps<T> ops;
    private final T value;

    public Dynamic(final DynamicOps<T> ops, final T value) {
        this.ops = ops;
        this.value = value == null ? ops.empty() : value;
    }

    public Dynamic(final DynamicOps<T> ops) {
        this(ops, ops.empty());
    }

    public DynamicOps<T> getOps() { return ops; }

    public T getValue() { return value; }
}

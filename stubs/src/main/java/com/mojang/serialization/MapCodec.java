/* Stand-in skeleton for com.mojang.serialization.MapCodec: not yet written. */
package com.mojang.serialization;

public interface MapCodec {
}

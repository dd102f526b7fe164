/* Stand-in skeleton for com.mojang.serialization.Codec: not yet written. */
package com.mojang.serialization;

public interface Codec {
}

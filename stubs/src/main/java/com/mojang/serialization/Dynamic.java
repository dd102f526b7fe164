/* Stand-in skeleton for com.mojang.serialization.Dynamic: not yet written. */
package com.mojang.serialization;

public class Dynamic {
}

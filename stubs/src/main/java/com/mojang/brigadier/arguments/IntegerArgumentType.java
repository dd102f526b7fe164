/* Stand-in skeleton for com.mojang.brigadier.arguments.IntegerArgumentType: not yet written. */
package com.mojang.brigadier.arguments;

public class IntegerArgumentType {
}

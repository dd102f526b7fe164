/* Stand-in skeleton for com.mojang.brigadier.arguments.FloatArgumentType: not yet written. */
package com.mojang.brigadier.arguments;

public class FloatArgumentType {
}

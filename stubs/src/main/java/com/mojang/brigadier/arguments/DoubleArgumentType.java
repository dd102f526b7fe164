/* Stand-in skeleton for com.mojang.brigadier.arguments.DoubleArgumentType: not yet written. */
package com.mojang.brigadier.arguments;

public class DoubleArgumentType {
}

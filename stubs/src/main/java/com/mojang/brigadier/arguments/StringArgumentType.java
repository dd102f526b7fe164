/* Stand-in skeleton for com.mojang.brigadier.arguments.StringArgumentType: not yet written. */
package com.mojang.brigadier.arguments;

public class StringArgumentType {
}

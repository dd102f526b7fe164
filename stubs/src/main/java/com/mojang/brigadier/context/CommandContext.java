/* Stand-in skeleton for com.mojang.brigadier.context.CommandContext: not yet written. */
package com.mojang.brigadier.context;

public class CommandContext {
}

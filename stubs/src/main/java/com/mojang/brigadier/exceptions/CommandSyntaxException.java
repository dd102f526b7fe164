/* Stand-in skeleton for com.mojang.brigadier.exceptions.CommandSyntaxException: not yet written. */
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException {
}

/* Stand-in skeleton for com.mojang.brigadier.exceptions.SimpleCommandExceptionType: not yet written. */
package com.mojang.brigadier.exceptions;

public class SimpleCommandExceptionType {
}

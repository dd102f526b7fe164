/* Stand-in skeleton for net.minecraft.commands.CommandSourceStack: not yet written. */
package net.minecraft.commands;

public class CommandSourceStack {
}

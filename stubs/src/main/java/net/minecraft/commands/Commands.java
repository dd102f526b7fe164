/* Stand-in skeleton for net.minecraft.commands.Commands: not yet written. */
package net.minecraft.commands;

public class Commands {
}

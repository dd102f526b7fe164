/* Stand-in skeleton for net.minecraft.commands.arguments.ResourceLocationArgument: not yet written. */
package net.minecraft.commands.arguments;

public class ResourceLocationArgument {
}

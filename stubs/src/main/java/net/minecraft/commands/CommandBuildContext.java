/* Stand-in for Minecraft 1.21.1's net.minecraft.commands.CommandBuildContext: the registry context commands are
   built with; nothing here reads it. */
package net.minecraft.commands;

public interface CommandBuildContext {
}

/* Stand-in skeleton for net.minecraft.commands.SharedSuggestionProvider: not yet written. */
package net.minecraft.commands;

public interface SharedSuggestionProvider {
}

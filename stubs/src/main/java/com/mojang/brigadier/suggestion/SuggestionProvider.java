/* Stand-in skeleton for com.mojang.brigadier.suggestion.SuggestionProvider: not yet written. */
package com.mojang.brigadier.suggestion;

public interface SuggestionProvider {
}

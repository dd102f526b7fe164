/* Stand-in for Minecraft 1.21.1's net.minecraft.commands.SharedSuggestionProvider: helpers that offer the
   candidates starting with what has been typed. */
package net.minecraft.commands;

import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;

public interface SharedSuggestionProvider {
    static CompletableFuture<Suggestions> suggest(final Iterable<String> candidates, final SuggestionsBuilder builder) {
        final String typed = builder.getRemainingLowerCase();
        for (final String candidate : candidates) {
            // Matches only at the start, whereas Minecraft also matches right after each
            // underscore.
            if (candidate.toLowerCase(Locale.ROOT).startsWith(typed)) builder.suggest(candidate);
        }
        return builder.buildFuture();
    }

    static CompletableFuture<Suggestions> suggest(final Stream<String> candidates, final SuggestionsBuilder builder) {
        final Iterable<String> all = candidates::iterator;
        return suggest(all, builder);
    }

    static CompletableFuture<Suggestions> suggestResource(final Stream<ResourceLocation> ids,
                                                          final SuggestionsBuilder builder) {
        final String typed = builder.getRemainingLowerCase();
        ids.forEach(id -> {
            final String full = id.toString();
            // A path may match under any namespace here; Minecraft matches bare paths only for
            // minecraft ids.
            if (full.startsWith(typed) || id.getPath().startsWith(typed)) builder.suggest(full);
        });
        return builder.buildFuture();
    }
}

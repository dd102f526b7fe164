/* Stand-in for NeoForge 21.1's net.neoforged.neoforge.common.util.FakePlayerFactory: hands out one fake player per level and profile, made on first request. */
package net.neoforged.neoforge.common.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.mojang.authlib.GameProfile;

import net.minecraft.server.level.ServerLevel;

public final class FakePlayerFactory {
    private static final Map<Key, FakePlayer> PLAYERS = new ConcurrentHashMap<>();

    private FakePlayerFactory() {
    }

    public static FakePlayer get(ServerLevel level, GameProfile profile) {
        return PLAYERS.computeIfAbsent(new Key(level, profile.getName()), k -> new FakePlayer(level, profile));
    }

    /** Forgets the fake players of a level, e.g. when it unloads. */
    public static void unloadLevel(ServerLevel level) {
        PLAYERS.keySet().removeIf(k -> k.level() == level);
    }

    private record Key(ServerLevel level, String name) {
    }
}

/* Stand-in for Minecraft 1.21.1's net.minecraft.client.multiplayer.PlayerInfo: one entry of the client's
   online-player list. */
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;

public class PlayerInfo {
    private final GameProfile profile;

    public PlayerInfo(GameProfile profile, boolean enforcesSecureChat) {
        this.profile = profile;
    }

    public GameProfile getProfile() {
        return profile;
    }
}

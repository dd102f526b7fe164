/* Stand-in for Minecraft 1.21.1's net.minecraft.client.player.AbstractClientPlayer: a player in a client
   level; its skin is the default wide skin. */
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

public abstract class AbstractClientPlayer extends Player {
    private static final PlayerSkin DEFAULT_SKIN = new PlayerSkin(
            ResourceLocation.fromNamespaceAndPath("minecraft", "textures/entity/player/wide/steve.png"), null, null,
            null, PlayerSkin.Model.WIDE, true);

    public AbstractClientPlayer(ClientLevel clientLevel, GameProfile gameProfile) {
        super(clientLevel, BlockPos.ZERO, 0.0F, gameProfile);
    }

    public PlayerSkin getSkin() {
        return DEFAULT_SKIN;
    }
}

/* Stand-in for Minecraft 1.21.1's net.minecraft.client.player.LocalPlayer: the player this client
   controls. Each aiStep reads its Input, posts NeoForge's MovementInputUpdateEvent, then moves by the
   (possibly changed) input. Creative and spectator follow the client's game mode; closing a menu
   sends the close to the server. */
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.world.level.GameType;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.common.NeoForge;

public class LocalPlayer extends AbstractClientPlayer {
    public final ClientPacketListener connection;
    protected final Minecraft minecraft;
    public Input input;

    public LocalPlayer(Minecraft minecraft, ClientLevel level, ClientPacketListener connection, GameProfile profile) {
        super(level, profile);
        this.minecraft = minecraft;
        this.connection = connection;
        this.input = new KeyboardInput(minecraft.options);
    }

    @Override
    public boolean isLocalPlayer() {
        return true;
    }

    /** The game mode the server gave this client (vanilla reads it from the player's list entry). */
    @Override
    public boolean isCreative() {
        return minecraft.gameMode != null ? minecraft.gameMode.getPlayerMode() == GameType.CREATIVE : super.isCreative();
    }

    @Override
    public boolean isSpectator() {
        return minecraft.gameMode != null ? minecraft.gameMode.getPlayerMode() == GameType.SPECTATOR : super.isSpectator();
    }

    /** Closing the menu screen tells the server, then drops the client's copy of the menu. */
    @Override
    public void closeContainer() {
        if (containerMenu != null) {
            int id = containerMenu.containerId;
            connection.send(server -> server.handleContainerClose(id));
        }
        super.closeContainer();
        minecraft.setScreen(null);
    }

    @Override
    public void aiStep() {
        input.tick(isShiftKeyDown(), 0.3F);
        NeoForge.EVENT_BUS.post(new MovementInputUpdateEvent(this, input));
        xxa = input.leftImpulse;
        zza = input.forwardImpulse;
        setJumping(input.jumping);
        setShiftKeyDown(input.shiftKeyDown);
        super.aiStep();
    }
}

/* Stand-in for Minecraft 1.21.1's net.minecraft.client.player.LocalPlayer: the player this client
   controls. Each aiStep reads its Input, posts NeoForge's MovementInputUpdateEvent, then moves by the
   (possibly changed) input. */
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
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

/* Stand-in for Minecraft 1.21.1's net.minecraft.client.multiplayer.MultiPlayerGameMode: the client's
   side of player actions. Entity interaction runs the entity's own interact locally, as the client
   predicts it; menu button clicks would go to the server and are only recorded here. */
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;

public class MultiPlayerGameMode {
    private final ClientPacketListener connection;
    private GameType localPlayerMode = GameType.SURVIVAL;
    private final List<int[]> buttonClicks = new ArrayList<>();

    public MultiPlayerGameMode(ClientPacketListener connection) {
        this.connection = connection;
    }

    public void setLocalMode(GameType mode) {
        this.localPlayerMode = mode;
    }

    public InteractionResult interact(Player player, Entity target, InteractionHand hand) {
        if (localPlayerMode == GameType.SPECTATOR) return InteractionResult.PASS;
        return target.interact(player, hand);
    }

    public void handleInventoryButtonClick(int containerId, int buttonId) {
        buttonClicks.add(new int[] {containerId, buttonId});
    }

    /** (containerId, buttonId) of each menu button click sent, oldest first (test hook). */
    public List<int[]> getButtonClicks() {
        return buttonClicks;
    }
}

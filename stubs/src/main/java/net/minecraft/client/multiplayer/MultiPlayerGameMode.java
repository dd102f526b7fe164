/* Stand-in for Minecraft 1.21.1's net.minecraft.client.multiplayer.MultiPlayerGameMode: the client's
   side of player actions. Using an item (in the air or on a block), interacting with or attacking an
   entity and releasing a used item each run the client's own part, as the client predicts it, and
   send the packet to the server through the connection; menu button clicks are recorded and sent;
   a slot click is made on the client's menu, as the client predicts it, and sent. */
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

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

    public GameType getPlayerMode() {
        return localPlayerMode;
    }

    public InteractionResult interact(Player player, Entity target, InteractionHand hand) {
        int id = target.getId();
        connection.send(server -> server.handleInteract(id, hand));
        if (localPlayerMode == GameType.SPECTATOR) return InteractionResult.PASS;
        return target.interact(player, hand);
    }

    /** Right click in the air: the item's use here, then the use packet. */
    public InteractionResult useItem(Player player, InteractionHand hand) {
        if (localPlayerMode == GameType.SPECTATOR) return InteractionResult.PASS;
        ItemStack stack = player.getItemInHand(hand);
        InteractionResultHolder<ItemStack> result = stack.use(player.level(), player, hand);
        if (result.getObject() != stack) player.setItemInHand(hand, result.getObject());
        float yRot = player.getYRot(), xRot = player.getXRot();
        connection.send(server -> server.handleUseItem(hand, yRot, xRot));
        return result.getResult();
    }

    /** Right click on a block: the block's use (unless sneaking with something in hand), then the item's useOn, here; then the packet. */
    public InteractionResult useItemOn(Player player, InteractionHand hand, BlockHitResult hit) {
        InteractionResult result = InteractionResult.PASS;
        if (localPlayerMode != GameType.SPECTATOR) {
            ItemStack stack = player.getItemInHand(hand);
            BlockState state = player.level().getBlockState(hit.getBlockPos());
            if (!(player.isShiftKeyDown() && !stack.isEmpty())) result = state.useWithoutItem(player.level(), player, hit);
            if (!result.consumesAction() && !stack.isEmpty()) result = stack.useOn(new UseOnContext(player, hand, hit));
        }
        connection.send(server -> server.handleUseItemOn(hand, hit));
        return result;
    }

    public void attack(Player player, Entity target) {
        int id = target.getId();
        connection.send(server -> server.handleAttack(id));
        if (localPlayerMode != GameType.SPECTATOR) player.attack(target);
    }

    /** The use key let go while using an item: its releaseUsing here, then the packet. */
    public void releaseUsingItem(Player player) {
        connection.send(server -> server.handleReleaseUsingItem());
        if (player.isUsingItem()) {
            player.getItemInHand(player.getUsedItemHand()).releaseUsing(player.level(), player,
                    player.getUseItemRemainingTicks());
        }
        player.stopUsingItem();
    }

    public void handleInventoryButtonClick(int containerId, int buttonId) {
        buttonClicks.add(new int[] {containerId, buttonId});
        connection.send(server -> server.handleContainerButtonClick(containerId, buttonId));
    }

    /** A click on a menu slot: made on the player's open menu here, then the click packet (not for another menu). */
    public void handleInventoryMouseClick(int containerId, int slotId, int mouseButton, ClickType clickType, Player player) {
        AbstractContainerMenu menu = player.containerMenu;
        if (menu == null || menu.containerId != containerId) return;
        menu.clicked(slotId, mouseButton, clickType, player);
        connection.send(server -> server.handleContainerClick(containerId, slotId, mouseButton, clickType));
    }

    /** (containerId, buttonId) of each menu button click sent, oldest first (test hook). */
    public List<int[]> getButtonClicks() {
        return buttonClicks;
    }
}

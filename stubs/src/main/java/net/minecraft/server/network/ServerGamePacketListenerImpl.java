/*
 * Stand-in for Minecraft 1.21.1's net.minecraft.server.network.ServerGamePacketListenerImpl: a
 * player's server-side connection. Teleporting moves the player at once; the two methods the
 * mod's mixin targets are present with plain bodies; a teleport also moves the client's player. With an in-process client attached (a
 * launcher sets client), send() hands it clientbound packets, and the handle methods do the
 * server's part of the client's use, interact, attack and menu (button, slot click, close) packets.
 */
package net.minecraft.server.network;

import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ServerGamePacketListener;
import net.minecraft.network.protocol.game.ServerboundMoveVehiclePacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public class ServerGamePacketListenerImpl implements ServerGamePacketListener {
    /** Reach past the interaction range that the server still accepts (vanilla's buffer). */
    private static final double BLOCK_REACH = 4.5 + 1.0;
    private static final double ENTITY_REACH = 3.0 + 3.0;
    public ServerPlayer player;
    private final MinecraftServer server;
    /** The in-process client at the other end, or null (launcher hook). */
    @Nullable
    public ClientPacketListener client;

    public ServerGamePacketListenerImpl(MinecraftServer server, ServerPlayer player) {
        this.server = server;
        this.player = player;
    }

    /** A clientbound packet, given as the client listener's handling of it; dropped with no client. */
    public void send(Consumer<ClientPacketListener> packet) {
        if (client != null) packet.accept(client);
    }

    /** Use-item: the player turns as the client had it, then the server game mode uses the held item. */
    public void handleUseItem(InteractionHand hand, float yRot, float xRot) {
        ItemStack stack = player.getItemInHand(hand);
        if (stack.isEmpty()) return;
        player.setYRot(yRot);
        player.setXRot(xRot);
        InteractionResult result = player.gameMode.useItem(player, player.serverLevel(), stack, hand);
        if (result.shouldSwing()) player.swing(hand, true);
    }

    /** Use-item-on: within reach, the server game mode uses the item on the block; the client hears back about
     *  the block and its neighbour on the clicked face either way. */
    public void handleUseItemOn(InteractionHand hand, BlockHitResult hit) {
        ServerLevel level = player.serverLevel();
        BlockPos pos = hit.getBlockPos();
        if (player.getEyePosition().distanceToSqr(Vec3.atCenterOf(pos)) <= BLOCK_REACH * BLOCK_REACH
                && player.mayInteract(level, pos)) {
            InteractionResult result = player.gameMode.useItemOn(player, level, player.getItemInHand(hand), hand, hit);
            if (result.shouldSwing()) player.swing(hand, true);
        }
        level.getChunkSource().blockChanged(pos);
        level.getChunkSource().blockChanged(pos.relative(hit.getDirection()));
    }

    /** Interact with an entity within reach: its own interact. */
    public void handleInteract(int entityId, InteractionHand hand) {
        Entity target = reachable(entityId);
        if (target == null) return;
        InteractionResult result = target.interact(player, hand);
        if (result.consumesAction() && result.shouldSwing()) player.swing(hand, true);
    }

    /** Attack an entity within reach (never oneself). */
    public void handleAttack(int entityId) {
        Entity target = reachable(entityId);
        if (target != null && target != player) player.attack(target);
    }

    /** The use key let go: the used item's releaseUsing, then the use stops. */
    public void handleReleaseUsingItem() {
        if (player.isUsingItem()) {
            player.getItemInHand(player.getUsedItemHand()).releaseUsing(player.level(), player,
                    player.getUseItemRemainingTicks());
        }
        player.stopUsingItem();
    }

    /** A menu button: the open menu's clickMenuButton, when it is that menu and still valid. */
    public void handleContainerButtonClick(int containerId, int buttonId) {
        AbstractContainerMenu menu = player.containerMenu;
        if (menu == null || menu.containerId != containerId || player.isSpectator() || !menu.stillValid(player)) return;
        if (menu.clickMenuButton(player, buttonId)) menu.broadcastChanges();
    }

    /** A slot click: made on the open menu when it is that menu, still valid and the slot one of its own (or
     *  outside, -999, or none, -1); the changes go back to the client. A spectator only gets the menu resent. */
    public void handleContainerClick(int containerId, int slotId, int button, ClickType clickType) {
        AbstractContainerMenu menu = player.containerMenu;
        if (menu == null || menu.containerId != containerId) return;
        if (player.isSpectator()) {
            menu.sendAllDataToRemote();
            return;
        }
        if (!menu.stillValid(player)) return;
        if (slotId != -1 && slotId != AbstractContainerMenu.SLOT_CLICKED_OUTSIDE && (slotId < 0 || slotId >= menu.slots.size())) {
            return;
        }
        menu.clicked(slotId, button, clickType, player);
        menu.broadcastChanges();
    }

    /** The client closed its menu screen. */
    public void handleContainerClose(int containerId) {
        if (player.containerMenu != null && player.containerMenu.containerId == containerId) player.doCloseContainer();
    }

    @Nullable
    private Entity reachable(int entityId) {
        Entity target = player.serverLevel().getEntity(entityId);
        if (target == null) return null;
        double d = target.getBoundingBox().distanceToSqr(player.getEyePosition());
        return d <= ENTITY_REACH * ENTITY_REACH ? target : null;
    }

    public void teleport(double x, double y, double z, float yRot, float xRot) {
        player.moveTo(x, y, z, yRot, xRot);
        send(client -> client.handleMovePlayer(x, y, z, yRot, xRot));
    }

    /** A driver's vehicle move packet: no vehicle the stand-in has is moved from one. */
    public void handleMoveVehicle(ServerboundMoveVehiclePacket packet) {
    }

    /** The floating check is not run in process: blocks always count as present. */
    private boolean noBlocksAround(Entity entity) {
        return false;
    }
}

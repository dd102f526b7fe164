/*
 * Registers the two client-to-server workbench messages and runs them against the sender's open
 * WorkbenchMenu on the server thread. Make carries a recipe index and the repeat flag; Cancel
 * carries nothing.
 */
package com.ixrebex.vettura.workbench;

import com.ixrebex.vettura.network.NetworkDirection;
import com.ixrebex.vettura.network.NetworkEvent;
import com.ixrebex.vettura.network.SimpleChannel;

import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.server.level.ServerPlayer;

/**
 * Workbench packets. The client only sends a recipe index, never an item;
 * the server checks the open menu and the player's inventory itself.
 */
public final class WorkbenchPackets
{
    /** Start, one recipe. */
    public record Make(int index, boolean repeat) {}
    /** Interrupt what's in progress. */
    public record Cancel() {}

    /** Registers the packets starting at id and returns the next free id. */
    public static int register(final SimpleChannel channel, int id)
    {
        // The encoder writes index and then repeat, and the decoder must read them in the same
        // order.
        channel.registerMessage(id++, Make.class,
                (m,b) -> { b.writeVarInt(m.index()); b.writeBoolean(m.repeat()); },
                b -> new Make(b.readVarInt(), b.readBoolean()),
                WorkbenchPackets::make, Optional.of(NetworkDirection.PLAY_TO_SERVER));

        // id++ gives each message its own id, and the caller gets back the first unused one.
        channel.registerMessage(id++, Cancel.class, (m, b) -> {},
                b -> new Cancel(),
                WorkbenchPackets::cancel, Optional.of(NetworkDirection.PLAY_TO_SERVER));

        return id;
    }

    private static void make(final Make m, final Supplier<NetworkEvent.Context> context)
    {
        // The work is queued so the menu and inventory are touched on the main thread, while the
        // packet is marked handled at once.
        context.get().enqueueWork(() -> {
            final ServerPlayer player = context.get().getSender();
            if (player == null) return;

            // Only act on an open Workbench menu that is still valid for this player.
            if (player.containerMenu instanceof final WorkbenchMenu menu && menu.stillValid(player))
                menu.make(m.index(), m.repeat());
        });
        context.get().setPacketHandled(true);
    }

    private static void cancel(final Cancel m, final Supplier<NetworkEvent.Context> context)
    {
        context.get().enqueueWork(() -> {
            final ServerPlayer player = context.get().getSender();
            // Cancel only needs a Workbench menu to be open; cancel itself does nothing when no
            // job is running.
            if (player != null && player.containerMenu instanceof final WorkbenchMenu menu)
                menu.cancel();
        });
        context.get().setPacketHandled(true);
    }

    private WorkbenchPackets() {}
}

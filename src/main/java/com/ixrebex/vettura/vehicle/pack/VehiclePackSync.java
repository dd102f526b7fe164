/*
 * On player login the server sends a Packs message with the id, version and hash of every loaded
 * vehicle pack. The client decodes it, compares it with its own loaded packs, and passes the
 * resulting chat lines to clientSay in queued work. register must be called on the channel during
 * network setup; it claims one message id and returns the next free one. Both sides read
 * VehiclePacks.all(), so if packs were never loaded the client reports every server pack as
 * missing.
 */
package com.ixrebex.vettura.vehicle.pack;

import com.ixrebex.vettura.network.NetworkDirection;
import com.ixrebex.vettura.network.NetworkEvent;
import com.ixrebex.vettura.network.SimpleChannel;
import com.ixrebex.vettura.network.VetturaNetwork;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/** On login the server tells the player which vehicle packs it runs; the client compares them with its own. */
@EventBusSubscriber(modid = "vettura")
public final class VehiclePackSync {
	/** Three parallel lists, one row per pack. */
	public record Packs(List<String> ids, List<String> versions, List<String> hashes) {
	}

	/** Shows the comparison lines on the client; a no-op until set. */
	public static volatile Consumer<List<Component>> clientSay = lines -> {};

	private VehiclePackSync() {
	}

	public static int register(SimpleChannel channel, int id) {
		// id++ gives this message the id passed in, and the method returns the next one:
		// register(channel, 5) uses 5 and returns 6.
		channel.registerMessage(id++, Packs.class,
				(p, b) -> {
					// The row count comes from ids, and each row is written as id, version, hash;
					// the decoder reads the same order, so the two must change together.
					b.writeVarInt(p.ids().size());
					for (int i = 0; i < p.ids().size(); i++) {
						b.writeUtf(p.ids().get(i));
						b.writeUtf(p.versions().get(i));
						b.writeUtf(p.hashes().get(i));
					}
				},
				b -> {
					// The count is capped at 4096 rows and each string at 256 characters, which
					// bounds how much a received message can allocate.
					int n = Math.min(b.readVarInt(), 4096);
					List<String> ids = new ArrayList<>();
					List<String> versions = new ArrayList<>();
					List<String> hashes = new ArrayList<>();
					for (int i = 0; i < n; i++) {
						ids.add(b.readUtf(256));
						versions.add(b.readUtf(256));
						hashes.add(b.readUtf(256));
					}
					return new Packs(ids, versions, hashes);
				},
				VehiclePackSync::onPacks, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
		return id;
	}

	@SubscribeEvent
	public static void joined(PlayerEvent.PlayerLoggedInEvent event) {
		// Only a ServerPlayer can be sent a message, so any other player entity is ignored.
		if (!(event.getEntity() instanceof ServerPlayer player)) {
			return;
		}
		List<VehiclePacks.VehiclePack> packs = VehiclePacks.all();
		// Three streams over the same list keep the parallel lists aligned by index.
		VetturaNetwork.vehicleTo(player, new Packs(
				packs.stream().map(VehiclePacks.VehiclePack::id).toList(),
				packs.stream().map(VehiclePacks.VehiclePack::version).toList(),
				packs.stream().map(VehiclePacks.VehiclePack::hash).toList()));
	}

	private static void onPacks(Packs server, Supplier<NetworkEvent.Context> context) {
		// The comparison and clientSay run in the work queued on the context, not inside the
		// handler; the packet is marked handled at once.
		context.get().enqueueWork(() -> clientSay.accept(compare(server)));
		context.get().setPacketHandled(true);
	}

	/** Lists packs missing here, packs that differ from the server's, extra local packs, and local pack errors. */
	static List<Component> compare(Packs server) {
		List<Component> out = new ArrayList<>();
		// toMap would throw on a repeated id, but load() leaves out packs whose id is already
		// taken, so the ids are unique.
		Map<String, VehiclePacks.VehiclePack> mine = VehiclePacks.all().stream()
				.collect(Collectors.toMap(VehiclePacks.VehiclePack::id, p -> p));
		for (int i = 0; i < server.ids().size(); i++) {
			String id = server.ids().get(i);
			// remove both looks up and consumes the match, so whatever is left in mine afterwards
			// is local-only: server {a, b} and client {b, c} give a missing, b compared by hash,
			// and c extra.
			VehiclePacks.VehiclePack p = mine.remove(id);
			if (p == null) {
				out.add(Component.translatable("message.vettura.pack.missing",
						id, server.versions().get(i),
						VehiclePacks.folder().toAbsolutePath().normalize().toString()).withStyle(ChatFormatting.RED));
			} else if (!p.hash().equals(server.hashes().get(i))) {
				out.add(Component.translatable("message.vettura.pack.differs",
						id, p.version(), server.versions().get(i)).withStyle(ChatFormatting.GOLD));
			}
		}
		for (VehiclePacks.VehiclePack p : mine.values()) {
			out.add(Component.translatable("message.vettura.pack.extra", p.id()).withStyle(ChatFormatting.GRAY));
		}
		// Errors are listed for every local pack, including ones that match the server.
		for (VehiclePacks.VehiclePack p : VehiclePacks.all()) {
			for (String e : p.errors()) {
				out.add(Component.translatable("message.vettura.pack.error", p.id(), e).withStyle(ChatFormatting.RED));
			}
		}
		return out;
	}
}

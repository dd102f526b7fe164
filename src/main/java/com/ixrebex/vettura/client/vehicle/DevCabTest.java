/*
 * Runs a timed script of cab checks in a singleplayer client. Each post-tick callback advances a
 * shared tick counter, and a switch fires the press, view change or log line due at that count.
 * World changes such as spawning the truck, holding the wheel or setting the game mode are queued
 * onto the integrated server with server.execute. Later ticks read their results back through the
 * truck's entity id. The static fields carry state between ticks, and the steps must stay in
 * order, since each check reads what earlier presses left behind.
 */
package com.ixrebex.vettura.client.vehicle;

import com.ixrebex.vettura.Vettura;
import com.ixrebex.vettura.VetturaClientConfig;
import com.ixrebex.vettura.client.camera.CameraDirector;
import com.ixrebex.vettura.vehicle.PickupTruckEntity;
import com.ixrebex.vettura.vehicle.VehicleKeyItem;

import java.nio.file.Files;

import net.minecraft.client.Camera;
import net.minecraft.client.CameraType;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Scripted checks of the cab, run inside a singleplayer client.
 *
 * Arm it by creating an empty file named {@code vettura_cabtest} in the game
 * directory. Dev-only: with the marker absent the whole class is inert, and
 * even armed it does nothing without an integrated server.
 *
 * Each step is driven by the client tick count and answers by logging what it
 * measured; the run stops the client once it is done.
 */
@EventBusSubscriber(modid = "vettura", value = Dist.CLIENT)
public final class DevCabTest {
	/** Off entirely unless someone creates the marker file by hand. */
	private static final boolean ON = Files.exists(FMLPaths.GAMEDIR.get().resolve("vettura_cabtest"));

	/**
	 * Starts at -1 so the first counted tick is 0. It advances only once the player, level, server
	 * and config are all present, so time spent loading the world does not shift the script.
	 */
	private static int t = -1;
	/**
	 * Stays -1 until the server task at tick 20 records the spawned truck. Until then the lookup
	 * below finds nothing and truck is null, which every check guards against.
	 */
	private static int truckId = -1;
	private static float yawTurn;
	/**
	 * The player's game mode from before tick 300, written and read only inside server tasks. It
	 * stays null if that task found no player, and then tick 720 leaves the mode alone.
	 */
	private static GameType mode;

	private DevCabTest() {
	}

	@SubscribeEvent
	public static void tick(final ClientTickEvent.Post event) {
		// Checked first, so an unarmed client pays one branch per tick.
		if (!ON) {
			return;
		}
		final Minecraft mc = Minecraft.getInstance();
		final IntegratedServer server = mc.getSingleplayerServer();
		// The config values set by the script need the client config spec to be loaded.
		if (mc.player == null || mc.level == null || server == null || !VetturaClientConfig.SPEC.isLoaded()) {
			return;
		}
		// Keeps the game from pausing when the window loses focus, so the world runs on while the
		// tick steps are counted.
		mc.options.pauseOnLostFocus = false;
		t++;
		// Resolved afresh each tick from the client level. It is null while the id is unset, the
		// entity has not reached the client, or it is not a truck.
		final PickupTruckEntity truck = (mc.level.getEntity(truckId) instanceof PickupTruckEntity found) ? found : null;

		switch (t) {
			case 20 -> {
				VetturaClientConfig.KEY_CAMERA.set(true);
				VetturaClientConfig.THIRD_PERSON_IN.set(true);
				mc.options.setCameraType(CameraType.FIRST_PERSON);
				final java.util.UUID id = mc.player.getUUID();
				server.execute(() -> {
					final ServerPlayer p = server.getPlayerList().getPlayer(id);
					if (p == null) {
						return;
					}
					// The pitch is dropped before normalizing, so the truck lands 4 blocks ahead
					// at the player's height. For example, a look of (0.6, -0.8, 0) becomes (1, 0,
					// 0), giving the position plus (4, 0, 0).
					final Vec3 at = p.position().add(p.getLookAngle().multiply(1, 0, 1).normalize().scale(4));
					final PickupTruckEntity spawned = PickupTruckEntity.create(p.serverLevel(), at, p.getYRot());
					// Fills the tank to its capacity so the engine can run in the later ignition
					// steps.
					spawned.setFuel(spawned.tank());
					p.serverLevel().addFreshEntity(spawned);
					p.getInventory().add(VehicleKeyItem.forVehicle(spawned));
					spawned.sit(p, 0);
					// The client picks the truck up by this id on later ticks, once the entity has
					// been sent to it.
					truckId = spawned.getId();
					Vettura.LOGGER.info("CabTest: T15 put down, the player at its wheel");
				});
			}
			// THIRD_PERSON_IN was set on at tick 20 with the view in first person, so getting in
			// should have switched the view.
			case 50 -> Vettura.LOGGER.info("CabTest third_person_on_get_in: seated {}, view {} (THIRD_PERSON_BACK wanted)", truck != null && mc.player.getVehicle() == truck, mc.options.getCameraType());
			// Marks the wheel as held directly on the server-side truck
			case 55 -> server.execute(() -> {
				// The same id is looked up in the server's overworld, so the flag is set on the
				// server's own entity.
				final Entity entity = server.overworld().getEntity(truckId);
				if (entity instanceof PickupTruckEntity pickup) {
					pickup.setWheelHeld(true);
				}
			});
			// The clicks at ticks 60 and 75 compare the use key in third and first person. In
			// third person the held wheel should stay held, and in first person the same click
			// should let go of it.
			case 60 -> KeyMapping.click(mc.options.keyUse.getKey());
			case 70 -> Vettura.LOGGER.info("CabTest use click in third person: wheel held {} (true wanted)", truck != null && truck.wheelHeld());
			case 72 -> mc.options.setCameraType(CameraType.FIRST_PERSON);
			case 75 -> KeyMapping.click(mc.options.keyUse.getKey());
			case 85 -> Vettura.LOGGER.info("CabTest use click in first person: wheel held {} (false wanted)", truck != null && truck.wheelHeld());
			// Press the ignition and keep it held until it is released below
			case 90 -> {
				// The click registers one press, and setDown keeps the key down across ticks.
				// Together they make a 60-tick hold that lasts until tick 150.
				VehicleDriving.IGNITION.setDown(true);
				KeyMapping.click(VehicleDriving.IGNITION.getKey());
			}
			case 100 -> {
				yawTurn = turn(mc);
				Vettura.LOGGER.info("CabTest key_camera on: keyhole shot open {}, view {} deg off the player's look (turned wanted)", CameraDirector.holding("vehicle_ignition"), String.format("%.1f", yawTurn));
			}
			case 150 -> {
				VehicleDriving.IGNITION.setDown(false);
				Vettura.LOGGER.info("CabTest: engine running {}", truck != null && truck.engineRunning());
			}
			case 165 -> {
				// The same ignition hold is repeated with the key camera off. Tick 175 then
				// expects the hand to move while the view stays on the player's look.
				VetturaClientConfig.KEY_CAMERA.set(false);
				VehicleDriving.IGNITION.setDown(true);
				KeyMapping.click(VehicleDriving.IGNITION.getKey());
			}
			case 175 -> Vettura.LOGGER.info("CabTest key_camera off: hand going {}, view {} deg off the player's look (0 wanted)", truck != null && truck.keyReach(1) > 0, String.format("%.1f", turn(mc)));
			case 210 -> {
				VehicleDriving.IGNITION.setDown(false);
				Vettura.LOGGER.info("CabTest: engine running {}", truck != null && truck.engineRunning());
			}
			case 230 -> {
				Vettura.LOGGER.info("CabTest quick_get_out: door open {}, sneak", truck != null && truck.doorOpen(false));
				// Sneak is held for two ticks (230 to 232), and the result is checked 60 ticks
				// later at tick 290.
				mc.options.keyShift.setDown(true);
			}
			case 232 -> mc.options.keyShift.setDown(false);
			case 290 -> {
				Vettura.LOGGER.info("CabTest quick_get_out: door open {}, seated {} (true, false wanted), view {}", truck != null && truck.doorOpen(false), mc.player.getVehicle() != null, mc.options.getCameraType());
			}
			// Back to survival with the cab in first person for the enter/exit checks
			case 300 -> {
				VetturaClientConfig.KEY_CAMERA.set(true);
				VetturaClientConfig.THIRD_PERSON_IN.set(false);
				mc.options.setCameraType(CameraType.FIRST_PERSON);
				final java.util.UUID id = mc.player.getUUID();
				server.execute(() -> {
					final ServerPlayer p = server.getPlayerList().getPlayer(id);
					if (p == null) {
						return;
					}
					mode = p.gameMode.getGameModeForPlayer();
					p.setGameMode(GameType.SURVIVAL);
				});
				Vettura.LOGGER.info("CabTest F: target {}, door open {}", VehicleEnterExit.target() != null, truck != null && truck.doorOpen(false));
			}
			// Short press of the enter/exit key, released two ticks later
			case 305, 365, 445 -> KeyMapping.set(VehicleEnterExit.KEY.getKey(), true);
			// The eyes are sampled every few ticks after the taps at 305 and 365; the tap at 445
			// gets no samples.
			case 306, 309, 312, 315, 320, 366, 369, 372, 375, 378 -> {
				// Eye position in the truck's local frame along the way in and out
				if (truck != null) {
					final double[] l = truck.local(mc.player.getEyePosition());
					Vettura.LOGGER.info("CabTest way {}: seated {}, eyes f {} r {} up {}", t, mc.player.getVehicle() == truck, String.format("%.2f", l[0]), String.format("%.2f", l[1]), String.format("%.2f", l[2]));
				}
			}
			case 307, 367, 447 -> KeyMapping.set(VehicleEnterExit.KEY.getKey(), false);
			case 325 -> Vettura.LOGGER.info("CabTest F in: seated {} seat {}, left door open {} (true, 0, true wanted)", truck != null && mc.player.getVehicle() == truck, truck == null ? -1 : truck.seatOf(mc.player), truck != null && truck.doorOpen(false));
			case 355 -> Vettura.LOGGER.info("CabTest F in: left door open {} (false wanted)", truck != null && truck.doorOpen(false));
			case 385 -> Vettura.LOGGER.info("CabTest F out: seated {}, left door open {} (false, true wanted)", mc.player.getVehicle() != null, truck != null && truck.doorOpen(false));
			case 420 -> Vettura.LOGGER.info("CabTest F out: left door open {} (false wanted)", truck != null && truck.doorOpen(false));
			case 470 -> {
				Vettura.LOGGER.info("CabTest F in again: seated {}", truck != null && mc.player.getVehicle() == truck);
				mc.options.keyUp.setDown(true);
			}
			// Forward is held from 470 to 540, then the gear is shifted up at 541, and forward is
			// held again from 545. So 500 and 560 sample driving before and after the shift, and
			// 600 samples the faster run.
			case 500, 560, 600 -> Vettura.LOGGER.info("CabTest drive: engine {}, wheel {}, key in {}, up {} / input {}, gear {}, rpm {}, handbrake {}, speed {}",
					truck != null && truck.engineRunning(), truck != null && truck.wheelHeld(), truck != null && truck.keyInIgnition(),
					mc.options.keyUp.isDown(), mc.player.input.up, truck == null ? 0 : truck.gear(), truck == null ? 0 : Math.round(truck.tachometer(1)),
					mc.player.input.jumping, truck == null ? 0 : truck.speed());
			case 540 -> mc.options.keyUp.setDown(false);
			// Shift up a gear before driving on
			case 541 -> {
				VehicleDriving.SHIFT_UP.setDown(true);
				KeyMapping.click(VehicleDriving.SHIFT_UP.getKey());
			}
			case 543 -> VehicleDriving.SHIFT_UP.setDown(false);
			case 545 -> mc.options.keyUp.setDown(true);
			case 603 -> {
				Vettura.LOGGER.info("CabTest drive: speed {} m/s, health {}, engine {}",
						truck == null ? 0 : String.format("%.1f", truck.speed()), mc.player.getHealth(), truck != null && truck.engineRunning());
				// The tap at 603 to 605 should leave the player seated while moving. The press at
				// 612 is held for 18 ticks until 630 and should make the player bail out.
				KeyMapping.set(VehicleEnterExit.KEY.getKey(), true);
			}
			case 605 -> KeyMapping.set(VehicleEnterExit.KEY.getKey(), false);
			case 608 -> Vettura.LOGGER.info("CabTest F tap: left door open {}, seated {}", truck != null && truck.doorOpen(false), mc.player.getVehicle() != null);
			// Hold the enter/exit key while still driving, released below
			case 612 -> {
				Vettura.LOGGER.info("CabTest F tap moving: seated {} (true wanted)", truck != null && mc.player.getVehicle() == truck);
				KeyMapping.set(VehicleEnterExit.KEY.getKey(), true);
			}
			case 630 -> {
				KeyMapping.set(VehicleEnterExit.KEY.getKey(), false);
				mc.options.keyUp.setDown(false);
				Vettura.LOGGER.info("CabTest F hold moving: seated {} (false wanted), health {}, truck speed {} m/s", mc.player.getVehicle() != null, mc.player.getHealth(),
						truck == null ? 0 : String.format("%.1f", truck.speed()));
			}
			// Checked 30 ticks after the bail: damage taken, the truck still rolling, and how far
			// it has gone from the player.
			case 660 -> Vettura.LOGGER.info("CabTest bail after: health {}, truck speed {} m/s (rolling on), player {} blocks from it",
					mc.player.getHealth(), truck == null ? 0 : String.format("%.1f", truck.speed()),
					truck == null ? 0 : String.format("%.1f", mc.player.distanceTo(truck)));
			// Restore the original game mode and stop the client
			case 720 -> {
				final java.util.UUID id = mc.player.getUUID();
				server.execute(() -> {
					final ServerPlayer p = server.getPlayerList().getPlayer(id);
					if (p != null && mode != null) {
						p.setGameMode(mode);
					}
				});
				Vettura.LOGGER.info("CabTest: done");
				mc.stop();
			}
			default -> {
			}
		}
	}

	/**
	 * Sums the absolute yaw gap, wrapped into -180..180, and the pitch gap between camera and
	 * player. For example, camera yaw 350 against player yaw 10 wraps -340 to 20, and pitch 30
	 * against 25 adds 5, giving 25.
	 */
	private static float turn(final Minecraft mc) {
		final Camera camera = mc.gameRenderer.getMainCamera();
		return Math.abs(Mth.wrapDegrees(camera.getYRot() - mc.player.getYRot()))
				+ Math.abs(camera.getXRot() - mc.player.getXRot());
	}
}

/*
 * Connects the pickup truck's shared code to the client for driving. At client setup it fills
 * static hooks on the truck, packet, pack-sync and spawner classes, so those classes call back
 * here for driving input, the local player, sync and shove packets, chat lines and the spawner
 * screen. On each client tick, Keys.tick reads the driving keys. It queues gear shifts and a
 * transfer lever pull, sends lamp and cab actions to the server, advances the ignition key clip,
 * and takes clicks away from other mappings that share a driving key. The truck then calls
 * input(), which drains the queued shifts and builds a VehicleInput. The clip state lives in
 * static fields shared by tick, click, getOut and the movement-input handler: startClip must open
 * a clip before ignitionClip can advance it, and endClip returns everything to idle.
 */
package com.ixrebex.vettura.client.vehicle;

import com.ixrebex.vettura.Vettura;
import com.ixrebex.vettura.VetturaClientConfig;
import com.ixrebex.vettura.client.camera.CameraDirector;
import com.ixrebex.vettura.client.camera.CameraPose;
import com.ixrebex.vettura.network.VetturaNetwork;
import com.ixrebex.vettura.vehicle.PickupTruckEntity;
import com.ixrebex.vettura.vehicle.VehicleDamage;
import com.ixrebex.vettura.vehicle.VehicleKeyItem;
import com.ixrebex.vettura.vehicle.VehicleLayout;
import com.ixrebex.vettura.vehicle.VehiclePackets;
import com.ixrebex.vettura.vehicle.VehicleSpawnerItem;
import com.ixrebex.vettura.vehicle.VehicleStorage;
import com.ixrebex.vettura.vehicle.pack.VehiclePackSync;
import com.ixrebex.vettura.vehicle.physics.VehicleInput;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.Arrays;
import java.util.UUID;

import net.minecraft.client.Camera;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.Screenshot;
import net.minecraft.client.player.Input;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.settings.IKeyConflictContext;
import net.neoforged.neoforge.client.settings.KeyConflictContext;
import org.lwjgl.glfw.GLFW;

/// The client half of driving the pickup.
///
/// Registers the driving keys, builds the input the truck is driven by, runs the ignition key
/// clip and handles getting out of the seat.
@EventBusSubscriber(modid = "vettura", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class VehicleDriving {

    /**
     * Holds only static state and event handlers, so no instance is ever made.
     */
    private VehicleDriving() {
    }

    /**
     * Runs once at client setup and fills static hooks with client code, so the shared truck,
     * packet, pack-sync and spawner classes reach the client by calling whatever is stored there.
     */
    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        // The truck gets its driving input through this hook, and every call drains the queued
        // shifts and transfer pull, so each call consumes them.
        PickupTruckEntity.clientInput = VehicleDriving::input;
        // Wrapped in a supplier so the current player is read on every call rather than captured
        // once, because the player can change and can be null.
        PickupTruckEntity.localPlayer = () -> Minecraft.getInstance().player;
        // Sync packets are routed to sync(), which finds the truck by entity id.
        VehiclePackets.clientSync = VehicleDriving::sync;

        // A shove names the shoved truck and the entity that shoved it. Both are looked up by id
        // in the client level, and the source is passed on as getEntity returns it, even if it is
        // not found.
        VehiclePackets.clientShoved =
                s -> {
                    var mc = Minecraft.getInstance();
                    // No level may be loaded when the packet arrives; in that case, or when the id
                    // is not a truck, the shove is dropped.
                    if (mc.level != null && mc.level.getEntity(s.entity()) instanceof PickupTruckEntity truck) {
                        truck.shoved(
                                mc.level.getEntity(s.from()), s.x(), s.y(), s.z(), s.jx(), s.jy(), s.jz());
                    }
                };
        // Pack-sync messages are shown to the local player as system chat lines, one per line, and
        // are dropped when there is no player.
        VehiclePackSync.clientSay =
                lines -> {
                    var who = Minecraft.getInstance().player;
                    if (who != null) lines.forEach(who::sendSystemMessage);
                };
        // The universal flag chooses the factory that takes only the position and floor; otherwise
        // the screen gets the truck and layout too, with its last argument fixed to false.
        VehicleSpawnerItem.clientOpen =
                (at, floor, truck, layout, universal) ->
                        Minecraft.getInstance()
                                .setScreen(
                                        universal
                                                ? VehicleSpawnerScreen.universal(at, floor)
                                                : new VehicleSpawnerScreen(at, floor, truck, layout, false));
    }

    /// Active while the player is at the controls of a truck with no screen open.
    ///
    /// It conflicts only with itself, so the driving keys may share keys with on-foot controls.
    public static final IKeyConflictContext DRIVING =
            new IKeyConflictContext() {
                // True only while no screen is open and the local player is the controlling
                // passenger of a PickupTruckEntity, so a passenger who is not driving never
                // activates these keys.
                public boolean isActive() {
                    Minecraft mc = Minecraft.getInstance();
                    return mc.screen == null
                            && mc.player != null
                            && mc.player.getVehicle() instanceof PickupTruckEntity truck
                            && truck.getControllingPassenger() == mc.player;
                }

                // Shared bindings are not reported as conflicts here; instead the sweep at the end
                // of Keys.tick drains the other mapping's clicks while driving.
                public boolean conflicts(IKeyConflictContext other) {
                    return other == this;
                }
            };

    /**
     * Translation key that groups all of these mappings under one heading in the controls screen.
     */
    private static final String CATEGORY = "key.categories.vettura";

    /**
     * Bound to R by default. Each press edge adds one to shifts, and input() later reduces the
     * total to its sign.
     */
    public static final KeyMapping SHIFT_UP =
            new KeyMapping(
                    "key.vettura.shift_up", DRIVING, InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_R, CATEGORY);
    /**
     * Bound to C by default. Each press edge takes one from shifts.
     */
    public static final KeyMapping SHIFT_DOWN =
            new KeyMapping(
                    "key.vettura.shift_down", DRIVING, InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_C, CATEGORY);

    /// The transfer case lever, unbound by default.
    public static final KeyMapping TRANSFER =
            new KeyMapping("key.vettura.transfer_case", DRIVING, InputConstants.UNKNOWN, CATEGORY);

    /// Held to turn the key or press the start button.
    public static final KeyMapping IGNITION =
            new KeyMapping(
                    "key.vettura.ignition", DRIVING, InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_G, CATEGORY);
    /**
     * A tap and a hold send different actions; Keys.tick tells them apart with HOLD_TICKS.
     */
    public static final KeyMapping LIGHTS =
            new KeyMapping("key.vettura.headlights", DRIVING, InputConstants.UNKNOWN, CATEGORY);
    /**
     * Sent as state changes, one action when it goes down and another when it comes up, rather
     * than once per press.
     */
    public static final KeyMapping HORN =
            new KeyMapping("key.vettura.horn", DRIVING, InputConstants.UNKNOWN, CATEGORY);

    /**
     * Sends one lamp action per press edge; the right signal and the hazard key below work the
     * same way.
     */
    public static final KeyMapping SIGNAL_LEFT =
            new KeyMapping("key.vettura.signal_left", DRIVING, InputConstants.UNKNOWN, CATEGORY);

    public static final KeyMapping SIGNAL_RIGHT =
            new KeyMapping("key.vettura.signal_right", DRIVING, InputConstants.UNKNOWN, CATEGORY);

    /**
     * Unbound by default like most cab keys, so it does nothing until the player binds it.
     */
    public static final KeyMapping HAZARD =
            new KeyMapping("key.vettura.hazard", DRIVING, InputConstants.UNKNOWN, CATEGORY);

    /**
     * Sends one action per press edge, as the siren key below does.
     */
    public static final KeyMapping BEACONS =
            new KeyMapping("key.vettura.beacons", DRIVING, InputConstants.UNKNOWN, CATEGORY);
    public static final KeyMapping SIREN =
            new KeyMapping("key.vettura.siren", DRIVING, InputConstants.UNKNOWN, CATEGORY);
    /**
     * Sent as down and up state changes, like HORN, but with its own pair of action codes.
     */
    public static final KeyMapping AIR_HORN =
            new KeyMapping("key.vettura.air_horn", DRIVING, InputConstants.UNKNOWN, CATEGORY);

    /**
     * Sends one action per press edge while driving.
     */
    public static final KeyMapping WIPERS =
            new KeyMapping("key.vettura.wipers", DRIVING, InputConstants.UNKNOWN, CATEGORY);
    /// Active while driving, and conflicting with the driving keys and the in-game keys.
    private static final IKeyConflictContext HINTS_CONTEXT =
            new IKeyConflictContext() {
                // Follows DRIVING exactly, so the hints key works only at the controls with no
                // screen open.
                public boolean isActive() {
                    return VehicleDriving.DRIVING.isActive();
                }

                public boolean conflicts(IKeyConflictContext other) {
                    return other == this
                            || other == VehicleDriving.DRIVING
                            || other == KeyConflictContext.IN_GAME;
                }
            };
    /// Turns the key hints on and off.
    public static final KeyMapping HINTS =
            new KeyMapping("key.vettura.driving_hints", HINTS_CONTEXT, InputConstants.UNKNOWN, CATEGORY);

    /// Opens the action wheel.
    public static final KeyMapping ACTION_WHEEL =
            new KeyMapping(
                    "key.vettura.action_wheel", DRIVING, InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_V, CATEGORY);

    /// Every key the cab owns, registered together and swept for conflicts together.
    private static final KeyMapping[] KEYS = {
        SHIFT_UP,
        SHIFT_DOWN,
        TRANSFER,
        IGNITION,
        LIGHTS,
        HORN,
        SIGNAL_LEFT,
        SIGNAL_RIGHT,
        HAZARD,
        BEACONS,
        SIREN,
        AIR_HORN,
        WIPERS,
        HINTS,
        ACTION_WHEEL
    };

    private static final float FREE_HANDS_HANDBRAKE = 1f;

    /// Keys that only take a shared binding away from other mappings while the wheel is held.
    private static final KeyMapping[] WHEEL_KEYS = {SHIFT_UP, SHIFT_DOWN, TRANSFER};

    /// How long the light key has to be held before it counts as a hold instead of a tap.
    private static final int HOLD_TICKS = 8;

    /// 0 nothing held, greater how many ticks it has been held, -1 the hold was sent.
    private static int lightHeld;

    /**
     * The horn state last sent to the server, so a packet goes out only when the held state
     * changes.
     */
    private static boolean hornSent;
    /**
     * The air horn state last sent, kept apart from the horn's so each key has its own change
     * detection.
     */
    private static boolean airHornSent;

    /**
     * Net shift presses since input() last ran: up adds one and down takes one away. A value of 3
     * still gives only one gear up.
     */
    private static int shifts;
    /**
     * A pending lever pull, set by the TRANSFER key or pullTransfer and cleared by the next
     * input() or by leaving the controls.
     */
    private static boolean transfer;

    /// Whether each of [#KEYS] was down last tick, so a held key counts as one press.
    private static final boolean[] WAS_DOWN = new boolean[KEYS.length];

    /// The camera request the key clip opens and closes.
    private static final String IGNITION_CAMERA = "vehicle_ignition";

    /// Blend in and out times of the key clip's camera.
    private static final double IGNITION_IN = 0.30;

    private static final double IGNITION_OUT = 0.40;

    /// Ticks the ignition clip keeps going after the engine has started or stopped.
    private static final int IGNITION_AFTER = 6;

    private static final int IGNITION_INSERT_WAIT = 20;

    private static final int INSERT_HOLD = 3;

    /// Ticks into the running key clip, or -1 when none is running.
    private static int clipTicks = -1;

    /// Ticks left before the ignition clip ends once the engine has answered, or -1 until then.
    private static int clipEnd = -1;

    /// What the key clip does: turn the key, put it in, or pull it out.
    private enum KeyClip {
        /**
         * Turns the key, putting it in first when none is there, and stays alive while ignition,
         * or forward for an auto start, is held.
         */
        IGNITION,
        /**
         * Ends at tick 15 once the key is in, or after tick 32 when it still is not.
         */
        INSERT,
        /**
         * Sends the pull at tick 12 if the key is still in, and ends after tick 20.
         */
        PULL
    }

    /**
     * Only means something while clipTicks is at least zero; startClip sets it each time a clip
     * begins.
     */
    private static KeyClip clipMode = KeyClip.IGNITION;

    /// Get out once the key has been pulled.
    private static boolean exitAfterPull;

    /// The next movement input makes the player sneak out of the seat.
    private static boolean exitNow;

    /**
     * Always set together with exitAfterPull in getOut, and cleared together when the pull clip
     * ends or driving stops.
     */
    private static boolean keyOutAfterPull;

    /// The clip started with no key in the ignition, so it puts one in first.
    private static boolean clipInserting;

    /// The ignition clip is turning a running engine off.
    private static boolean clipStop;

    /// The key is in and fully turned, so holding the ignition works the engine.
    private static boolean clipReady;

    /// How long forward has to be held before it starts the engine by itself.
    private static final int AUTO_START_TICKS = 5;

    /// Ticks forward has been held towards an auto start.
    private static int forwardHeld;

    /// The running clip was started by holding forward.
    private static boolean clipAuto;

    /// Forward held long enough to press a keyless vehicle's start button.
    private static boolean autoButton;

    /// The wheel has been asked for since the driving keys were last let go.
    private static boolean wheelAsked;

    /// The no-key or wrecked line has been shown for this hold of forward.
    private static boolean noKeySaid;

    /**
     * Registers every cab key plus the enter/exit and recover keys. The order of KEYS also fixes
     * the slots of WAS_DOWN.
     */
    @SubscribeEvent
    public static void keys(RegisterKeyMappingsEvent event) {
        for (KeyMapping key : KEYS) event.register(key);
        event.register(VehicleEnterExit.KEY);
        event.register(VehicleRecover.KEY);
    }

    /// Dev scenarios in which the truck drives itself, armed by a system property.
    private static final boolean FLAT_OUT = Boolean.getBoolean("vettura.dev.flatout");

    /**
     * Id of the truck placed by the ram scenario. It is written on the server thread and read on
     * the client thread, hence volatile.
     */
    private static volatile UUID rammed;
    /**
     * Id of the villager placed by the mob scenario, shared across threads like rammed.
     */
    private static volatile UUID mobbed;

    /// Set once the bump scenario has been built.
    private static volatile boolean bumped;

    /// The highest carton peak since the last log line.
    private static double bumpPeak;

    /**
     * Screenshots taken so far in the bump scenario. It caps them at twelve and numbers the file
     * names.
     */
    private static int bumpShots;

    /**
     * Ticks counted by the flat-out scenario. The world is set up at tick 40 and the shed damage
     * happens at 400. The turn and brake tests advance it themselves and return before the shared
     * counter.
     */
    private static int flatOutTicks;

    /// The tick the turn test's steering counts from, or -1 until the speed has been reached.
    private static int devTurnFrom = -1;

    /**
     * Called by the truck for its input. Returns PARKED with no player. Otherwise it drains the
     * queued shift and lever, works out the ignition and fuel flags, and hands off to the first
     * dev scenario that is switched on. Failing that, it reads the movement keys only while the
     * wheel is held.
     */
    private static VehicleInput input() {
        var mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        // Returns before the drain, so with no player any queued shifts stay queued.
        if (player == null) return VehicleInput.PARKED;
        Input in = player.input;

        // Only the direction is kept: shifts of 3 gives 1 and -2 gives -1, so one call moves at
        // most one gear.
        int shift = Integer.signum(shifts);
        boolean lever = transfer;
        // Cleared right after reading, and before any dev branch can return, so the next call
        // cannot repeat them.
        shifts = 0;
        transfer = false;

        // When the player is not in a truck this is null, and every flag below comes out false.
        PickupTruckEntity truck = player.getVehicle() instanceof PickupTruckEntity t ? t : null;
        boolean keyless = truck != null && truck.vehicleType().keyless;
        // Fuel counts only when the tank holds some and the truck is not wrecked.
        boolean fuel = truck != null && truck.fuel() > 0 && !truck.damage().wrecked();
        // A key counts when it is in the ignition. For a keyless type it also counts when the type
        // needs no key or the player carries the truck's key item. For a keyed type without the
        // key in, this is false.
        boolean key = truck != null && (truck.keyInIgnition()
                || keyless && (truck.vehicleType().noKey || VehicleKeyItem.carries(player, truck)));
        // Holding forward stands in for the ignition key only during an auto-start clip.
        boolean turning = IGNITION.isDown() || clipAuto && mc.options.keyUp.isDown();

        /// Keyless vehicles start on the button or an auto start, the others once the clip has
        /// turned the key.
        boolean ignition = mc.screen == null
                && (keyless ? IGNITION.isDown() || autoButton : clipReady && turning)
                && key && !truck.damage().wrecked();

        /// Forward is no throttle while it is running an auto start.
        boolean pedal = in.up && (!clipAuto || clipTicks < 0) && !autoButton;
        // Each dev mode, when on, builds the whole input itself. They are checked in this order,
        // so the first one on wins.
        if (DevLap.ON && truck != null) {
            return DevLap.input(mc, truck, ignition, fuel);
        }
        if (DevPit.ON && truck != null) {
            return DevPit.input(mc, truck, ignition, fuel);
        }
        if (DevStep.ON && truck != null) {
            return DevStep.input(mc, truck, ignition, fuel);
        }
        if (DevFixes.ON && truck != null) {
            return DevFixes.input(truck, ignition, fuel);
        }
        // Full throttle unless a sub-scenario below takes over, with world setup on the
        // single-player server's copy of the truck.
        if (FLAT_OUT && truck != null) {
            // Runs on exactly one tick, because the counter only climbs; devRun is called on the
            // client copy here and on the server copy below.
            if (flatOutTicks == 40) {
                truck.devRun();
                var server = mc.getSingleplayerServer();
                var id = truck.getUUID();
                /// Sets the scenario up on the server's copy of the truck.
                if (server != null)
                    server.execute(() -> {
                        // Every level is searched because the truck's dimension is not known here;
                        // only the level that holds the id acts.
                        for (ServerLevel level : server.getAllLevels()) {
                            if (!(level.getEntity(id) instanceof PickupTruckEntity t)) continue;
                            t.devRun();
                            t.setFuel(t.tank());
                            // Shed runs get only devRun and a full tank; the damage comes later at
                            // tick 400.
                            if (Boolean.getBoolean("vettura.dev.shed")) return;
                            /// Doors open while driving, with a wall or a post beside the truck if asked.
                            String doors = System.getProperty("vettura.dev.doors");
                            if (doors != null) {
                                if (doors.equals("wall") || doors.equals("post")) {
                                    // Forward is (-sin yaw, cos yaw): yaw 0 gives (0, 1) along +Z,
                                    // and yaw 90 gives (-1, 0).
                                    double a = Math.toRadians(t.getYRot());
                                    double fx = -Math.sin(a), fz = Math.cos(a);
                                    // A wall runs from one block behind to 40 blocks ahead; a post
                                    // is the single step at 8. Both are two blocks high and 1.75
                                    // blocks to one side along (fz, -fx).
                                    int along = doors.equals("post") ? 8 : -1;
                                    int alongEnd = doors.equals("post") ? 8 : 40;
                                    for (int s = along; s <= alongEnd; s++)
                                        for (int h = 0; h < 2; h++)
                                            level.setBlock(
                                                    BlockPos.containing(
                                                            t.getX() + fx * s + fz * 1.75,
                                                            t.getY() + h + 0.1,
                                                            t.getZ() + fz * s - fx * 1.75),
                                                    Blocks.STONE.defaultBlockState(), 3);
                                }
                                // Both main doors open, plus every layout opening whose kind is
                                // door.
                                t.setDoorOpen(false, true);
                                t.setDoorOpen(true, true);
                                for (int i = 0; i < t.layout().openings.size(); i++)
                                    if ("door".equals(t.layout().openings.get(i).kind())) t.setPartOpen(i, true);
                                // The hood opens only for an empty or true property, so the wall
                                // and post runs keep it shut.
                                if (doors.isEmpty() || doors.equals("true")) t.setHoodOpen(true);
                                return;
                            }
                            if (Boolean.getBoolean("vettura.dev.leak")) {
                                // Damages only the rear zone to 0.10 and stops there.
                                t.damage().set("zone", VehicleDamage.Zone.REAR.ordinal(), 0.10f);
                                return;
                            }
                            // Same forward vector as above, used by the bump, ram, mob and wall
                            // setups.
                            double yaw = Math.toRadians(t.getYRot());
                            double wx = -Math.sin(yaw), wz = Math.cos(yaw);
                            /// A hump of snow layers and stone ahead, with the storages filled.
                            String bump = System.getProperty("vettura.dev.bump");
                            if (bump != null) {
                                // arg[0] is the distance to the hump. A value that does not parse
                                // throws on the server thread.
                                String[] arg = bump.split(",");
                                double far = Double.parseDouble(arg[0]);
                                var snow = Blocks.SNOW.defaultBlockState();
                                var full = Blocks.SMOOTH_STONE.defaultBlockState();
                                for (int s = 0; s < 18; s++) {
                                    // Height climbs from 2 layers at s=0 to 8 at s=6, holds at 9
                                    // from s=7 to 10, then falls to 8 at s=11 and 2 at s=17. At 9
                                    // a full smooth stone block replaces snow, which only holds 1
                                    // to 8 layers.
                                    int h = s < 7 ? s + 2 : s < 11 ? 9 : 19 - s;
                                    var state = h >= 9 ? full : snow.setValue(SnowLayerBlock.LAYERS, h);
                                    // Seven blocks across, offset sideways along (-wz, wx), at the
                                    // truck's height.
                                    for (int side = -3; side <= 3; side++)
                                        level.setBlock(
                                                BlockPos.containing(
                                                        t.getX() + wx * (far + s) - wz * side,
                                                        t.getY() + 0.1,
                                                        t.getZ() + wz * (far + s) + wx * side),
                                                state, 3);
                                }
                                // Six items cycled by row index, so row 6 gets the same item as
                                // row 0.
                                Item[] things = {Items.OAK_LOG, Items.APPLE, Items.BRICKS, Items.BOOK, Items.IRON_INGOT, Items.WHITE_WOOL};
                                VehicleStorage[] storages = t.storages();
                                for (VehicleStorage s : storages) {
                                    // One stack of 16 at slot i*9, one per nine slots for each row
                                    // the storage reports.
                                    for (int i = 0; i < s.rows(); i++)
                                        s.setItem(i * 9, new ItemStack(things[i % things.length], 16));
                                    s.setChanged();
                                }
                                /// With "open" after the distance, every storage lid and what it needs open.
                                boolean open = arg.length > 1 && arg[1].equals("open");
                                if (open) {
                                    t.setTailgateOpen(true);
                                    // For each storage with a lid, the hood is opened if the lid
                                    // is the hood. Then whatever the lid's opening needs is
                                    // opened, and the lid last.
                                    for (VehicleLayout.Storage st : t.layout().storage) {
                                        if (st.lid() == null) continue;
                                        if (st.lid().equals("hood")) t.setHoodOpen(true);
                                        // A negative index means the layout has no opening by that
                                        // name, so that lid is skipped.
                                        int k = t.layout().opening(st.lid());
                                        if (k < 0) continue;
                                        for (String need : t.layout().openings.get(k).needs()) {
                                            int n = t.layout().opening(need);
                                            if (n >= 0) t.setPartOpen(n, true);
                                        }
                                        t.setPartOpen(k, true);
                                    }
                                }
                                // Tells the client side to start logging carton peaks and taking
                                // screenshots.
                                bumped = true;
                                Vettura.LOGGER.info(
                                        "bump: a hump {} blocks on, {} storages filled, lids {}",
                                        far, storages.length, open ? "open" : "shut");
                                return;
                            }
                            /// A second truck ahead, facing the same way or, for a negative distance, across.
                            String ram = System.getProperty("vettura.dev.ram");
                            if (ram != null) {
                                // Only the size of the number sets the distance; a leading minus
                                // turns the second truck 90 degrees.
                                double far = Math.abs(Double.parseDouble(ram));
                                boolean across = ram.startsWith("-");
                                var target = PickupTruckEntity.create(
                                        level,
                                        new Vec3(
                                                t.getX() + wx * far, t.getY(), t.getZ() + wz * far),
                                        t.getYRot() + (across ? 90 : 0));
                                // Its id is kept so the client can log where it ends up every 20
                                // ticks.
                                level.addFreshEntity(target);
                                rammed = target.getUUID();
                                Vettura.LOGGER.info("ram: a T15 standing {} blocks on, {}", far,
                                        across ? "across" : "the same way round");
                                return;
                            }
                            /// A villager ahead, optionally to the side, and optionally a wall behind it.
                            String mob = System.getenv("VETTURA_MOB");
                            if (mob != null) {
                                String[] arg = mob.split(",");
                                double far = Double.parseDouble(arg[0]);
                                // The offset defaults to 0, and a positive value moves the
                                // villager along (-wz, wx).
                                double aside = arg.length > 1 ? Double.parseDouble(arg[1]) : 0;
                                /// Vehicles left around from earlier runs are cleared away.
                                for (PickupTruckEntity old : level.getEntitiesOfClass(
                                        PickupTruckEntity.class, t.getBoundingBox().inflate(12),
                                        x -> x != t)) {
                                    Vettura.LOGGER.info("mob: removed a vehicle left at {} {} {}",
                                            Math.round(old.getX()), Math.round(old.getY()), Math.round(old.getZ()));
                                    old.discard();
                                }
                                var v = EntityType.VILLAGER.create(level);
                                if (v != null) {
                                    v.moveTo(t.getX() + wx * far - wz * aside, t.getY(),
                                            t.getZ() + wz * far + wx * aside, 0, 0);
                                    // No AI and required persistence keep the villager standing
                                    // where it is put.
                                    v.setNoAi(true);
                                    v.setPersistenceRequired();
                                    level.addFreshEntity(v);
                                    mobbed = v.getUUID();
                                    Vettura.LOGGER.info("mob: a villager standing {} blocks on, {} aside, health {}", far, aside, v.getHealth());
                                }
                                // A stone wall 13 wide and 3 high, 1.3 blocks past the villager.
                                if (arg.length > 2 && arg[2].equals("wall")) {
                                    for (int side = -6; side <= 6; side++)
                                        for (int h = 0; h < 3; h++)
                                            level.setBlock(BlockPos.containing(
                                                    t.getX() + wx * (far + 1.3) - wz * side,
                                                    t.getY() + h + 0.1,
                                                    t.getZ() + wz * (far + 1.3) + wx * side),
                                                    Blocks.STONE.defaultBlockState(), 3);
                                }
                                return;
                            }
                            // The turn test needs open ground, so it gets no wall.
                            if (System.getenv("VETTURA_TURN_TEST") != null) return;
                            /// Otherwise a wall 120 blocks ahead.
                            for (int side = -6; side <= 6; side++)
                                for (int h = 0; h < 3; h++)
                                    level.setBlock(
                                            BlockPos.containing(
                                                    t.getX() + wx * 120 - wz * side,
                                                    t.getY() + h + 0.1,
                                                    t.getZ() + wz * 120 + wx * side),
                                            Blocks.STONE.defaultBlockState(), 3);
                        }
                    });
            }
            // Set by the server thread in the bump setup and read here on the client.
            if (bumped) {
                // The largest peak is kept across ticks and reset after each log line, one every
                // 10 ticks.
                double peak = truck.takeCartonPeak();
                bumpPeak = Math.max(bumpPeak, peak);
                if (flatOutTicks % 10 == 0) {
                    Vettura.LOGGER.info(
                            "cartons: {} km/h, highest {} blocks up, hardest kick {} m/s, {} boxes",
                            Math.round(truck.speedometer(1f)),
                            String.format("%.2f", bumpPeak),
                            String.format(
                                    "%.2f", truck.cartons().takeKick()),
                            truck.cartons().boxes().size());
                    bumpPeak = 0;
                }
                /// A screenshot every other tick while the cartons fly, up to twelve.
                if (peak > 0.08 && bumpShots < 12 && flatOutTicks % 2 == 0) {
                    Screenshot.grab(
                            mc.gameDirectory,
                            String.format("vettura_bump_%02d.png", bumpShots++),
                            mc.getMainRenderTarget(), m -> {});
                }
            }
            // Every 4 ticks it logs the distance to the villager and its health. Once the villager
            // cannot be found, it logs only the truck's speed.
            if (mobbed != null && flatOutTicks % 4 == 0) {
                var server = mc.getSingleplayerServer();
                var id = mobbed;
                var mine = truck.getUUID();
                if (server != null)
                    server.execute(() -> {
                        for (ServerLevel level : server.getAllLevels()) {
                            if (!(level.getEntity(id) instanceof LivingEntity v)) {
                                if (level.getEntity(mine) instanceof PickupTruckEntity t)
                                    Vettura.LOGGER.info("mob: truck {} km/h, the villager is gone",
                                            Math.round(t.speed() * 3.6));
                                continue;
                            }
                            if (!(level.getEntity(mine) instanceof PickupTruckEntity t)) continue;
                            Vettura.LOGGER.info(
                                    "mob: truck {} km/h, {} blocks from the villager, its health {}, alive {}, at {} {} {}",
                                    Math.round(t.speed() * 3.6),
                                    String.format("%.1f", Math.sqrt(t.distanceToSqr(v))),
                                    v.getHealth(), v.isAlive(),
                                    String.format("%.1f", v.getX()),
                                    String.format("%.2f", v.getY()),
                                    String.format("%.1f", v.getZ()));
                        }
                    });
            }
            // Once a second it logs where the rammed truck is, how fast it goes and its body
            // value.
            if (rammed != null && flatOutTicks % 20 == 0) {
                var server = mc.getSingleplayerServer();
                var id = rammed;
                if (server != null)
                    server.execute(() -> {
                        for (ServerLevel level : server.getAllLevels())
                            if (level.getEntity(id) instanceof PickupTruckEntity t)
                                Vettura.LOGGER.info("ram: the one run into at {} {} {}, {} km/h, body {}",
                                        String.format("%.1f", t.getX()),
                                        String.format("%.2f", t.getY()),
                                        String.format("%.1f", t.getZ()),
                                        Math.round(t.speed() * 3.6), String.format("%.2f", t.damage().body()));
                    });
            }
            // Every 10 ticks it logs both main doors, the hood and every door-kind opening with
            // its swing and angle.
            if (System.getProperty("vettura.dev.doors") != null && flatOutTicks % 10 == 0) {
                StringBuilder parts = new StringBuilder();
                for (int i = 0; i < truck.layout().openings.size(); i++)
                    if ("door".equals(truck.layout().openings.get(i).kind()))
                        parts.append(", ").append(truck.layout().openings.get(i).bone())
                                .append(' ').append(truck.partOpen(i) ? "open" : "shut")
                                .append(' ').append(String.format("%.2f", truck.partSwing(i)))
                                .append(' ').append(String.format("%.0f", truck.partAngle(i, 1f)));
                // When the hood is neither gone nor open, the text is shut followed by a note if
                // the left door is gone.
                Vettura.LOGGER.info(
                        "doors: {} km/h, left {} {}, right {} {}, hood {}{}",
                        Math.round(truck.speedometer(1f)),
                        truck.doorOpen(false) ? "open" : "shut",
                        String.format("%.2f", truck.doorSwing(false)),
                        truck.doorOpen(true) ? "open" : "shut",
                        String.format("%.2f", truck.doorSwing(true)),
                        truck.gone(VehicleDamage.Part.HOOD)
                                ? "gone"
                                : truck.hoodOpen()
                                ? "open"
                                : "shut" + (truck.gone(VehicleDamage.Part.DOOR_L) ? ", left door gone" : ""),
                        parts);
            }
            /// Straight up to the given speed, then full steer one way, then the other, then straight,
            /// optionally braking for the given seconds as the steering starts.
            if (System.getenv("VETTURA_TURN_TEST") != null && flatOutTicks >= 40) {
                // Target speed in km/h, read from the environment variable's value.
                int kmh = Integer.parseInt(System.getenv("VETTURA_TURN_TEST"));
                /// The steering starts once the speed is reached, or after six seconds anyway.
                int t0 = flatOutTicks++ - 40;
                // Once speed is within 3 km/h after at least 60 ticks, or at 120 ticks anyway,
                // devTurnFrom is set so t becomes 60. Reached at t0=85, it steers 1 until t0=204,
                // then -1 until 284, then straight.
                if (devTurnFrom < 0 && ((truck.speedometer(1f) >= kmh - 3 && t0 >= 60) || t0 >= 120))
                    devTurnFrom = t0 - 60;
                // Before the start, t is held at 59 so the steering stays straight.
                int t = devTurnFrom < 0 ? Math.min(t0, 59) : t0 - devTurnFrom;
                // Straight until t=60, full one way until 180, the other way until 260, then
                // straight again.
                var devSteer = t < 60 ? 0f : t < 180 ? 1f : t < 260 ? -1f : 0f;
                /// Every tick of the first second and a half of each steering step is logged.
                boolean onset = (t >= 60 && t < 90) || (t >= 180 && t < 210);
                if ((onset || t % 5 == 0) && truck.devPhysics() != null)
                    Vettura.LOGGER.info(
                            "turn test: {} s steer {}, {} km/h, lean {}, turn {} deg/s, at {} {}, real {} km/h, slip F {} R {}, bars {}, shown {}, load F {} R {}",
                            String.format("%.2f", t / 20.0),
                            devSteer,
                            Math.round(truck.speedometer(1f)),
                            String.format("%.1f", Math.toDegrees(truck.devPhysics().lean)),
                            String.format("%.1f", Math.toDegrees(truck.devPhysics().w.y)),
                            String.format("%.2f", truck.getX()),
                            String.format("%.2f", truck.getZ()),
                            Math.round(Math.hypot(truck.devPhysics().v.x, truck.devPhysics().v.z) * 3.6),
                            String.format("%.1f", Math.toDegrees(truck.devPhysics().devSlipF)),
                            String.format("%.1f", Math.toDegrees(truck.devPhysics().devSlipR)),
                            String.format("%.1f", Math.toDegrees(truck.devPhysics().steer)),
                            String.format("%.1f", Math.toDegrees(truck.wheelTurn(1f))),
                            Math.round(truck.devPhysics().devLoadF),
                            Math.round(truck.devPhysics().devLoadR));
                var braking = System.getenv("VETTURA_TURN_BRAKE");
                // Seconds times 20 gives ticks: 1.5 brakes for 30 ticks, t 60 to 89.
                boolean brakeNow = braking != null && t >= 60 && t < 60 + Math.round(Float.parseFloat(braking) * 20);
                if (brakeNow) {
                    return new VehicleInput(0, 1, devSteer, false, 0, false, ignition, fuel, true);
                }
                // Throttle is simply on below the target speed and off at or above it.
                return new VehicleInput(
                        truck.speedometer(1f) < kmh ? 1 : 0, 0, devSteer, false, 0, false,
                        ignition, fuel, true);
            }
            /// Throttle, then brake, then brake and throttle together, then nothing.
            if (System.getenv("VETTURA_BRAKE_TEST") != null && flatOutTicks >= 40) {
                // Throttle until t=60, brake until 140, brake and throttle together until 220,
                // then nothing: 3, 4 and 4 seconds.
                int t = flatOutTicks++ - 40;
                boolean idle = t >= 220;
                boolean braking = t >= 60 && !idle;
                boolean both = t >= 140 && !idle;
                if (t % 5 == 0)
                    Vettura.LOGGER.info(
                            "brake test: {} s {}, {} km/h, speed {}, gear {}, {} rpm, at {}",
                            String.format("%.2f", t / 20.0),
                            idle ? "nothing"
                                    : both
                                    ? "brake+throttle"
                                    : braking ? "brake" : "throttle",
                            Math.round(truck.speedometer(1f)),
                            String.format("%.2f", truck.speed()),
                            truck.gear(),
                            Math.round(truck.tachometer(1f)),
                            String.format("%.2f %.2f yaw %.1f", truck.getX(), truck.getZ(), truck.getYRot()));
                // Throttle is on before braking starts and during the combined phase.
                return new VehicleInput(
                        !idle && (!braking || both) ? 1 : 0, braking ? 1 : 0, 0, false, 0, false, ignition, fuel, true);
            }
            // The plain run logs once a second. It advances the counter here, so the seconds
            // logged are counted after the increment.
            if (flatOutTicks++ % 20 == 0) {
                Vettura.LOGGER.info(
                        "flat out: {} s, {} km/h, gear {}, {} rpm, at {} {} {}, coolant "
                                + Math.round(truck.coolantTemp())
                                + " C, running "
                                + truck.engineRunning()
                                + ", wrecked "
                                + truck.damage().wrecked(),
                        flatOutTicks / 20,
                        Math.round(truck.speedometer(1f)),
                        truck.gear(),
                        Math.round(truck.tachometer(1f)),
                        Math.round(truck.getX()),
                        String.format("%.2f", truck.getY()),
                        Math.round(truck.getZ()));
            }
            /// Damages three zones after twenty seconds, then lets the truck stand on the handbrake.
            boolean shed = Boolean.getBoolean("vettura.dev.shed");
            // At 400 ticks, three zones are set to 0.05 on the server's copy.
            if (shed && flatOutTicks == 400) {
                var server = mc.getSingleplayerServer();
                var id = truck.getUUID();
                if (server != null)
                    server.execute(() -> {
                        for (ServerLevel level : server.getAllLevels())
                            if (level.getEntity(id) instanceof PickupTruckEntity t)
                                for (VehicleDamage.Zone z : new VehicleDamage.Zone[]{VehicleDamage.Zone.FRONT_LEFT,
                                        VehicleDamage.Zone.LEFT, VehicleDamage.Zone.REAR})
                                    t.damage().set("zone", z.ordinal(), 0.05f);
                    });
            }
            // From then on the truck has no throttle and the handbrake on.
            if (shed && flatOutTicks > 400)
                return new VehicleInput(0, 0, 0, true, 0, false, ignition, fuel, true);
            // The plain flat-out run: full throttle, no brake or steer, every tick.
            return new VehicleInput(1, 0, 0, false, 0, false, ignition, fuel, true);
        }
        // With the wheel held, forward is throttle unless an auto start is using it, back is
        // brake, right minus left gives -1, 0 or 1 for steering, and jump is the handbrake. Shifts
        // and the lever are passed only on this path.
        if (truck != null && truck.wheelHeld()) {
            return new VehicleInput(pedal ? 1 : 0, in.down ? 1 : 0,
                    (in.right ? 1 : 0) - (in.left ? 1 : 0), in.jumping,
                    shift, lever, ignition, fuel, true);
        }
        /// With no hands on the wheel, the handbrake holds a truck that is nearly stopped.
        return new VehicleInput(0, 0, 0, truck == null || truck.speed() < 1, 0, false,
                ignition, fuel, true);
    }

    /**
     * Queues a lever pull for the next input(), the same as a TRANSFER press.
     */
    static void pullTransfer() {
        transfer = true;
    }

    /// Sends a cab action for the truck the player sits in.
    static void lampSwitch(int action) {
        // Nothing is sent when the player is not in a truck. The action code is sent as it is,
        // whether or not the player is driving.
        if (Minecraft.getInstance().player != null
                && Minecraft.getInstance().player.getVehicle() instanceof PickupTruckEntity truck) {
            VetturaNetwork.vehicleToServer(new VehiclePackets.Lamps(truck.getId(), action));
        }
    }

    /**
     * Passes sync state to the client truck; it is dropped when no level is loaded or the id is
     * not a truck.
     */
    private static void sync(VehiclePackets.Sync sync) {
        var level = Minecraft.getInstance().level;
        if (level != null && level.getEntity(sync.entity()) instanceof PickupTruckEntity truck) {
            truck.acceptSync(sync.state(), sync.correct(), sync.age());
        }
    }

    /**
     * Subscribed without the MOD bus argument the outer class uses, so these handlers get tick,
     * input and render events.
     */
    @EventBusSubscriber(modid = "vettura", value = Dist.CLIENT)
    public static final class Keys {
        private Keys() {
        }

        /// A press is a queued click while the key was up last tick.
        private static boolean pressed(KeyMapping key) {
            // The key must be in KEYS, since its index picks its WAS_DOWN slot.
            int i = Arrays.asList(KEYS).indexOf(key);
            boolean clicked = false;
            while (key.consumeClick()) clicked = true;
            // Updated on every call, so each key must be asked exactly once per tick or its edge
            // is misread.
            boolean was = WAS_DOWN[i];
            WAS_DOWN[i] = key.isDown();
            // A quick tap inside one tick still counts: a click is queued, isDown is already
            // false, and was is false. A click queued while the key was already down last tick is
            // ignored.
            return clicked && !was;
        }

        /// Sneak in the seat is getting out, when the truck allows it.
        @SubscribeEvent
        public static void input(MovementInputUpdateEvent event) {
            // Outside a truck, any pending sneak, forced exit or door wait is dropped.
            if (!(event.getEntity() instanceof LocalPlayer player)
                    || !(player.getVehicle() instanceof PickupTruckEntity truck)) {
                sneakHeld = false;
                exitNow = false;
                quickOut = false;
                return;
            }
            Input i = event.getInput();

            /// Waits for the asked-for door to open, giving up after a second or once the truck moves.
            if (quickOut) {
                // Checked on every movement update. It gets out as soon as the truck allows it,
                // and gives up after 20 updates or above speed 0.55.
                if (truck.mayGetOut(player)) {
                    quickOut = false;
                    getOut(truck);
                } else if (++quickOutTicks > 20 || truck.speed() > 0.55) {
                    quickOut = false;
                }
            }
            // Lets exactly one sneak through to the normal dismount. sneakHeld stops the same hold
            // from acting again next update.
            if (exitNow) {
                exitNow = false;
                i.shiftKeyDown = true;
                sneakHeld = true;
                return;
            }
            // In every branch below the sneak is swallowed, so no normal dismount happens here.
            // sneakHeld limits messages and actions to one per hold.
            boolean pressed = i.shiftKeyDown;
            // No getting out while the key clip runs.
            if (pressed && clipTicks >= 0) {
                i.shiftKeyDown = false;
            } else if (pressed && truck.speed() > 0.55) {
                i.shiftKeyDown = false;
                if (!sneakHeld) {
                    Minecraft.getInstance().gui.setOverlayMessage(
                            Component.translatable("hint.vettura.pickup_t15.stop_first"), false);
                }
            } else if (pressed && truck.standsUp(player)) {
                // A player the truck reports as standing up leaves with action 20 instead of the
                // default 18.
                i.shiftKeyDown = false;
                if (!sneakHeld) getOut(truck, 20);
            } else if (pressed && !truck.mayGetOut(player)) {
                i.shiftKeyDown = false;
                /// With quick get-out on, the door is opened and the exit waits for it;
                /// otherwise the player is told to open it.
                if (!sneakHeld && !quickOut && VetturaClientConfig.quickGetOut()) {
                    lampSwitch(16);
                    quickOut = true;
                    quickOutTicks = 0;
                } else if (!sneakHeld && !quickOut)
                    Minecraft.getInstance().gui.setOverlayMessage(
                            Component.translatable("hint.vettura.pickup_t15.open_door_first"), false);
            } else if (pressed) {
                i.shiftKeyDown = false;
                if (!sneakHeld) getOut(truck);
            }
            // Stores the raw press from the start of this update, so the next update can tell a
            // new press from a held one.
            sneakHeld = pressed;
        }

        /**
         * Runs at the highest priority among pre-tick handlers. Order: queue shifts, advance the
         * clip, handle the drive keys, lights, one-shot lamp keys, the wheel, the horns. It stops
         * there when not driving; otherwise it sweeps shared bindings.
         */
        @SubscribeEvent(priority = EventPriority.HIGHEST)
        public static void tick(ClientTickEvent.Pre event) {
            boolean driving = DRIVING.isActive();

            // pressed is evaluated before the driving test, so the click queue and WAS_DOWN stay
            // current even off the controls.
            if (pressed(SHIFT_UP) && driving) shifts++;
            if (pressed(SHIFT_DOWN) && driving) shifts--;
            if (pressed(TRANSFER) && driving) transfer = true;

            // Runs every tick, driving or not, so a running clip is ended as soon as driving
            // stops.
            ignitionClip(pressed(IGNITION) && driving, driving);
            driveKeys(driving);

            // Held for 3 ticks and let go, lightHeld is 3 and action 0 goes out. Held for 8 ticks,
            // action 1 goes out on the eighth, lightHeld becomes -1, and the release sends
            // nothing.
            boolean lightTap = false;
            while (LIGHTS.consumeClick()) lightTap = true;
            if (driving && LIGHTS.isDown()) {
                if (lightHeld >= 0 && ++lightHeld >= HOLD_TICKS) {
                    lampSwitch(1);
                    lightHeld = -1;
                }
            } else {

                /// A tap is sent on release, unless the hold was already sent.
                if (driving && (lightHeld > 0 || lightHeld == 0 && lightTap)) lampSwitch(0);
                // Reset on release and whenever not driving, ready to count the next press.
                lightHeld = 0;
            }

            // Each of these sends its action once per press edge while driving.
            if (pressed(SIGNAL_LEFT) && driving) lampSwitch(4);
            if (pressed(SIGNAL_RIGHT) && driving) lampSwitch(5);
            if (pressed(HAZARD) && driving) lampSwitch(6);
            if (pressed(BEACONS) && driving) lampSwitch(21);
            if (pressed(SIREN) && driving) lampSwitch(22);
            if (pressed(WIPERS) && driving) lampSwitch(7);
            // Only a local config toggle; nothing is sent.
            if (pressed(HINTS) && driving) VetturaClientConfig.toggleKeyHints();
            VehicleActionWheel.tick(driving);

            // Clicks are thrown away because only the held state matters, and they would otherwise
            // pile up.
            while (VehicleDriving.HORN.consumeClick()) {
            }
            // Leaving the controls while holding the horn makes this false, so the release action
            // is still sent.
            boolean horn = driving && VehicleDriving.HORN.isDown();
            if (horn != hornSent) {
                lampSwitch(horn ? 2 : 3);
                hornSent = horn;
            }
            while (VehicleDriving.AIR_HORN.consumeClick()) {
            }
            // Same change detection as the horn, with actions 23 and 24.
            boolean air = driving && VehicleDriving.AIR_HORN.isDown();
            if (air != airHornSent) {
                lampSwitch(air ? 23 : 24);
                airHornSent = air;
            }

            // Queued input is dropped off the controls so it cannot apply the next time the player
            // drives.
            if (!driving) {
                shifts = 0;
                transfer = false;
                return;
            }

            // Releases the use latch once use is let go, so a new use click can act again.
            if (!Minecraft.getInstance().options.keyUse.isDown()) useLatch = false;
            // driving already proves the player is not null.
            boolean wheel = Minecraft.getInstance().player
                    .getVehicle() instanceof PickupTruckEntity t && t.wheelHeld();

            /// Other mappings bound to a driving key lose their clicks while driving; the wheel keys
            /// only take them while the wheel is held.
            for (KeyMapping other : Minecraft.getInstance().options.keyMappings) {
                if (Arrays.asList(KEYS).contains(other)) continue;
                for (KeyMapping mine : KEYS) {
                    // An unbound mapping is skipped, so the many unbound cab keys do not match
                    // every other unbound mapping.
                    if (other.isUnbound() || !other.getKey().equals(mine.getKey())) continue;
                    if (wheel || !Arrays.asList(WHEEL_KEYS).contains(mine)) {
                        while (other.consumeClick()) {
                        }
                        // One match is enough, since the other mapping's clicks are already gone.
                        break;
                    }
                }
            }
        }

        /// No hands are drawn while driving.
        @SubscribeEvent
        public static void hands(RenderHandEvent event) {
            // Cancels the first-person hand render whenever the local player counts as driving.
            Minecraft mc = Minecraft.getInstance();
            if (mc.player != null && PickupTruckEntity.driving(mc.player))
                event.setCanceled(true);
        }

        /// Sneak was held last tick, so a held sneak acts once.
        private static boolean sneakHeld;

        /// Waiting for the door to open before getting out.
        private static boolean quickOut;

        /**
         * Movement updates since the door wait began, compared with 20 to give up.
         */
        private static int quickOutTicks;

        /**
         * Getting out with the default action 18.
         */
        static void getOut(PickupTruckEntity truck) {
            getOut(truck, 18);
        }

        /**
         * With the key left in a stopped, keyed truck, the driver pulls the key first and the
         * action is sent when the clip ends. In every other case the action is sent at once.
         */
        private static void getOut(PickupTruckEntity truck, int action) {
            Minecraft mc = Minecraft.getInstance();
            // Does nothing while any clip runs, so a second exit cannot start one.
            if (clipTicks >= 0) return;

            /// A driver leaving a stopped engine with the key in pulls the key first and gets out
            /// once the clip is over.
            if (truck.getControllingPassenger() == mc.player
                    && truck.keyInIgnition()
                    && !truck.engineRunning()
                    && !truck.vehicleType().keyless) {
                startClip(truck, KeyClip.PULL);

                exitAfterPull = true;
                keyOutAfterPull = true;

                exitAction = action;
                return;
            }
            // Passengers, running engines, keyless types and an empty ignition all go straight to
            // the action.
            lampSwitch(action);
        }

        /// The get-out action sent once the key has been pulled.
        private static int exitAction = 18;

        /// Set by a use click and cleared once use is let go, so a held use acts once.
        private static boolean useLatch;

        /// Clicks while driving: with the wheel held they do nothing but a use in first person,
        /// otherwise a use may grip the wheel or put in or take out the key.
        @SubscribeEvent
        public static void click(InputEvent.InteractionKeyMappingTriggered event) {
            // Only the controlling passenger is affected; other players' clicks pass through
            // untouched.
            var mc = Minecraft.getInstance();
            if ((!(mc.player != null) || !(mc.player.getVehicle() instanceof PickupTruckEntity truck))
                    || truck.getControllingPassenger() != mc.player) return;
            // With the wheel held, every interaction click is cancelled without a swing. A use in
            // first person sends action 10 once per press.
            if (truck.wheelHeld()) {
                event.setCanceled(true);
                event.setSwingHand(false);

                if (event.isUseItem() && !useLatch && mc.options.getCameraType().isFirstPerson()) {
                    useLatch = true;
                    lampSwitch(10);
                }
                return;
            }
            /// No clicks while the key clip runs.
            if (clipTicks >= 0) {
                // Clip check comes after the wheel check, so with the wheel held the clip makes no
                // difference.
                event.setCanceled(true);
                event.setSwingHand(false);
                return;
            }
            // Attack and pick clicks pass through when the wheel is free and no clip runs.
            if (!event.isUseItem()) return;
            // A use still held from an earlier act is cancelled, so one press acts once.
            if (useLatch) {
                event.setCanceled(true);
                event.setSwingHand(false);
                return;
            }
            // The offer is what the player is aiming at in the cab. Gripping the wheel only sets
            // the latch, and the use itself is not cancelled.
            PickupTruckEntity.Offer offer = truck.actionFor(mc.player);
            if (offer != null && offer.action() == PickupTruckEntity.Action.GRIP_WHEEL) useLatch = true;
            // Putting the key in starts an INSERT clip. Taking it starts a PULL clip, but only
            // when a key really is in the ignition.
            boolean put = offer != null && offer.action() == PickupTruckEntity.Action.PUT_KEY_IN;
            if (put
                    || offer != null
                    && offer.action() == PickupTruckEntity.Action.TAKE_KEY
                    && truck.keyInIgnition()) {
                event.setCanceled(true);
                event.setSwingHand(false);
                useLatch = true;
                startClip(truck, put ? KeyClip.INSERT : KeyClip.PULL);
            }
        }

        /**
         * The key clip's state machine. With no clip, it may start one on a press; with one
         * running, it advances a tick, handles the mode, and ends on release, failure or
         * countdown. input() reads clipReady to decide whether the ignition is on.
         */
        private static void ignitionClip(boolean press, boolean driving) {
            Minecraft mc = Minecraft.getInstance();
            PickupTruckEntity truck =
                    driving && mc.player.getVehicle() instanceof PickupTruckEntity t ? t : null;

            // A wrecked truck starts no clip, and a press only shows the message; a clip already
            // running carries on.
            if (truck != null && truck.damage().wrecked() && clipTicks < 0) {
                clipReady = false;
                if (press)
                    mc.gui.setOverlayMessage(
                            Component.translatable("hint.vettura.vehicle.wrecked"), false);
                return;
            }
            /// Keyless vehicles have no clip; a press only tells a player without the key.
            if (truck != null && truck.vehicleType().keyless && clipTicks < 0) {
                // Clears readiness so input() cannot take ignition from a stale clip.
                clipReady = false;
                if (press && !truck.vehicleType().noKey && !truck.keyInIgnition()
                        && !VehicleKeyItem.carries(mc.player, truck))
                    mc.gui.setOverlayMessage(
                            Component.translatable("hint.vettura.pickup_t15.no_key"), false);
                return;
            }
            // Idle: a press starts an IGNITION clip when the key is in or carried, otherwise it
            // shows the no-key line.
            if (clipTicks < 0) {
                clipReady = false;
                if (press && truck != null) {
                    if (!truck.keyInIgnition() && !VehicleKeyItem.carries(mc.player, truck)) {
                        mc.gui.setOverlayMessage(
                                Component.translatable("hint.vettura.pickup_t15.no_key"), false);
                        return;
                    }
                    startClip(truck, KeyClip.IGNITION);
                }
                return;
            }

            /// No longer driving: the clip ends and no get-out is left pending.
            if (truck == null) {
                // The truck is looked up again without the driving test, so a player still seated
                // has the key hand and lamp reset.
                endClip(mc.player != null && mc.player.getVehicle() instanceof PickupTruckEntity t ? t : null);
                exitAfterPull = false;
                keyOutAfterPull = false;
                return;
            }
            // Advanced before the mode checks, so the first running tick is 1.
            clipTicks++;

            // Action 14 goes at tick 12 only if the key is still in. From tick 21 the clip ends
            // and any pending exit is sent.
            if (clipMode == KeyClip.PULL) {
                if (clipTicks == 12 && truck.keyInIgnition()) lampSwitch(14);
                if (clipTicks > 20) {
                    endClip(truck);
                    if (exitAfterPull && keyOutAfterPull) lampSwitch(exitAction);
                    else exitNow = exitAfterPull;
                    exitAfterPull = false;
                    keyOutAfterPull = false;
                }
                return;
            }

            // An inserting clip sends action 9 at tick 12 if the key is not yet in.
            if (clipInserting && clipTicks == 12 && !truck.keyInIgnition()) lampSwitch(9);

            /// The key was to go in but still is not there well after it should have been.
            boolean failed = clipInserting && !truck.keyInIgnition() && clipTicks > 32;

            // An INSERT clip ends at tick 15 or later once the key is in, or on failure after tick
            // 32.
            if (clipMode == KeyClip.INSERT) {
                if (failed || truck.keyInIgnition() && clipTicks >= 15) endClip(truck);

                return;
            }

            // Ready needs the key in and at least 0.95 of the way through its turn, and at least
            // tick 14 when it had to be put in first.
            clipReady = truck.keyInIgnition()
                    && truck.keyReach(1f) >= 0.95f
                    && (!clipInserting || clipTicks >= 14);

            /// Once the engine has started, or stopped for a stop clip, the clip counts down to its end.
            if (clipEnd < 0 && (clipStop ? !truck.engineRunning() : truck.engineRunning()))
                clipEnd = IGNITION_AFTER;
            // Forward counts as holding ignition only in an auto-start clip.
            boolean held = IGNITION.isDown() || clipAuto && Minecraft.getInstance().options.keyUp.isDown();
            // Release or failure ends the clip at once. Held, a countdown of 6 drops one per tick
            // and the clip ends on the tick it is found at 0, six ticks after the engine answered.
            // A value of -1 keeps waiting.
            if (held && !failed && clipEnd != 0)
                if (clipEnd > 0) clipEnd--;
                else return;
            else endClip(truck);
        }

        /// The movement keys ask for the wheel, and a held forward starts the engine when auto
        /// start is on.
        private static void driveKeys(boolean driving) {
            // driving proves the player is in a truck, so truck is never null when driving is
            // true.
            Minecraft mc = Minecraft.getInstance();
            PickupTruckEntity truck =
                    driving && mc.player.getVehicle() instanceof PickupTruckEntity t ? t : null;
            Options o = mc.options;

            // Forward only counts while driving a truck.
            boolean forward = truck != null && o.keyUp.isDown();

            boolean any = forward
                    || truck != null && (o.keyDown.isDown() || o.keyLeft.isDown() || o.keyRight.isDown());

            // Any movement key asks for the wheel once per hold, with action 15, unless the wheel
            // is already held or a clip runs. The request rearms only when all four keys are up.
            if (any && !wheelAsked && !truck.wheelHeld() && clipTicks < 0) {
                lampSwitch(15);
                wheelAsked = true;
            }
            if (!any) wheelAsked = false;

            // Auto start needs forward held, the config on and the engine off. Otherwise the count
            // and button reset, and the message flag resets only when forward is let go.
            if (!forward || !VetturaClientConfig.autoStart() || truck.engineRunning()) {
                forwardHeld = 0;
                autoButton = false;
                if (!forward) noKeySaid = false;
                return;
            }
            // While a clip runs the count stops, so an auto start cannot stack a second clip.
            if (clipTicks >= 0) return;
            // The fifth tick of holding reaches 5 and goes on; ticks one to four return here.
            if (++forwardHeld < AUTO_START_TICKS) return;

            // A wrecked truck shows its line once per hold of forward and presses nothing.
            if (truck.damage().wrecked()) {
                if (!noKeySaid)
                    mc.gui.setOverlayMessage(
                            Component.translatable("hint.vettura.vehicle.wrecked"), false);
                noKeySaid = true;
                autoButton = false;
                return;
            }
            boolean keyless = truck.vehicleType().keyless;
            // Without a key, and unless the type needs none, the no-key line is shown once per
            // hold.
            if (!truck.vehicleType().noKey
                    && !truck.keyInIgnition()
                    && !VehicleKeyItem.carries(mc.player, truck)) {
                if (!noKeySaid)
                    mc.gui.setOverlayMessage(
                            Component.translatable("hint.vettura.pickup_t15.no_key"), false);
                noKeySaid = true;
                autoButton = false;
                return;
            }

            // Keyless types press the start button through autoButton, which input() reads. Keyed
            // types start a clip, and clipAuto is set only after startClip, because startClip
            // clears it.
            if (keyless) {
                autoButton = true;
            } else {
                startClip(truck, KeyClip.IGNITION);
                clipAuto = true;
            }
        }

        /**
         * Resets all clip state for a new clip. It works out whether the key must go in first and
         * whether this is a stop. It sets the local key hand (2 for a pull, 1 otherwise), sends
         * action 13 or 11, and opens the clip camera unless it is already held.
         */
        private static void startClip(PickupTruckEntity truck, KeyClip mode) {
            clipTicks = 0;
            clipEnd = -1;
            clipAuto = false;
            clipMode = mode;
            clipReady = false;
            clipInserting = mode != KeyClip.PULL && !truck.keyInIgnition();
            clipStop = mode == KeyClip.IGNITION && truck.engineRunning();

            boolean pull = mode == KeyClip.PULL;
            truck.setLocalKeyHand(pull ? 2 : 1);
            lampSwitch(pull ? 13 : 11);

            /// The clip's camera hides the hands, and with the key camera on looks at the keyhole
            /// with the look locked.
            if (!CameraDirector.holding(IGNITION_CAMERA)) {
                // With the key camera off, the request still opens but returns no pose, so it only
                // hides the hands.
                boolean shot = VetturaClientConfig.keyCamera();
                var request = new CameraDirector.Request(
                        IGNITION_CAMERA,
                        200,
                        shot
                                ? Keys::keyholeShot
                                : (c, pose, t) -> null,
                        CameraDirector.Clock.GAME,
                        IGNITION_IN,
                        IGNITION_OUT)
                        .hud(CameraDirector.Hud.NO_HANDS);
                // The look is locked only when the camera aims at the keyhole.
                CameraDirector.open(shot ? request.locks(CameraDirector.Lock.LOOK) : request);
            }
        }

        /**
         * Returns the clip to idle. With a truck it also clears the key hand and sends action 12.
         * The camera request is closed even without a truck.
         */
        private static void endClip(PickupTruckEntity truck) {
            clipTicks = -1;
            clipAuto = false;
            clipEnd = -1;
            clipReady = false;
            if (truck != null) {
                truck.setLocalKeyHand(0);
                lampSwitch(12);
            }

            CameraDirector.close(IGNITION_CAMERA);
        }

        /// Keeps the camera where it is and turns it towards the ignition.
        private static CameraPose keyholeShot(Camera camera, CameraPose current, float partialTick) {
            // Returns null as soon as the player is not in a truck.
            if (!(Minecraft.getInstance().player.getVehicle() instanceof PickupTruckEntity truck)) return null;
            // The layout's ignition point is passed to framePoint as (-k[2], k[0], k[1]) and
            // compared with the camera's position.
            double[] k = truck.layout().ignition;
            Vec3 d = truck.framePoint(-k[2], k[0], k[1], partialTick).subtract(current.position());
            double horizontal = Math.sqrt(d.x * d.x + d.z * d.z);
            // Yaw is atan2(-dx, dz): a keyhole straight along +Z gives 0, and one along -X gives
            // 90.
            float yaw = (float) Math.toDegrees(Math.atan2(-d.x, d.z));
            // Pitch is atan2(-dy, horizontal), so a point below looks down: d = (0, -1, 1) gives
            // 45.
            float pitch = (float) Math.toDegrees(Math.atan2(-d.y, horizontal));
            // Only the direction changes; the camera stays at its current position.
            return new CameraPose(current.position(), yaw, pitch);
        }


    }
}

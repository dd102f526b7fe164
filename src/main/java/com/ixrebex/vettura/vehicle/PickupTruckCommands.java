/*
 * Registers operator-only "vettura" commands: a silly branch that switches and tunes silly mode
 * through VetturaConfig, and a "dev vehicle" branch that spawns a truck in front of a player or
 * edits the truck nearest the command source. Every edit command first resolves its target with
 * nearest, which throws NO_TRUCK when none is found within REACH, then calls one setter on that
 * entity and ends with report, which prints a single status line and returns 1 as the command
 * result. Colour arguments go through colour, which accepts a name from PRESETS (filled in the
 * static block from the spawner's paints) or a six-digit hex value. Both register calls use the
 * same "vettura" root literal, so Brigadier merges their children under one node.
 */
package com.ixrebex.vettura.vehicle;

import com.ixrebex.vettura.VetturaConfig;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * Operator commands: the silly mode switches, and dev commands that edit or report the nearest truck.
 */
@EventBusSubscriber(modid = "vettura", bus = EventBusSubscriber.Bus.GAME)
public final class PickupTruckCommands {

    /**
     * Half-width of the axis-aligned box nearest searches, not a radius: a truck offset by 16 on
     * all three axes still qualifies although it is about 27.7 blocks away.
     */
    private static final double REACH = 16.0;

    /**
     * Thrown by nearest when the search box holds no PickupTruckEntity; the 16 in the message
     * repeats REACH, so change both together.
     */
    private static final SimpleCommandExceptionType NO_TRUCK =
        new SimpleCommandExceptionType(Component.literal("No T15 truck within 16 blocks"));
    /**
     * Thrown by type when VehicleType.byId returns null for the given id.
     */
    private static final SimpleCommandExceptionType BAD_TYPE =
        new SimpleCommandExceptionType(Component.literal("No vehicle of that id"));
    /**
     * Thrown by colour when the text is neither a preset name nor six hex digits.
     */
    private static final SimpleCommandExceptionType BAD_COLOUR =
        new SimpleCommandExceptionType(Component.literal("Colour: a preset name or RRGGBB hex"));
    /**
     * Thrown by the key spot command when the word is not "random" and KeySpot.byName returns
     * null.
     */
    private static final SimpleCommandExceptionType BAD_SPOT =
        new SimpleCommandExceptionType(Component.literal(
            "Key: ignition, seat, glovebox, ashtray, visor_l, visor_r, elsewhere or random"));
    /**
     * Thrown by the glass damage command when the word names no VehicleDamage.Pane.
     */
    private static final SimpleCommandExceptionType BAD_PANE =
        new SimpleCommandExceptionType(Component.literal("No glass pane of that name"));

    /**
     * Holds only static members; registration happens through the static register subscriber.
     */
    private PickupTruckCommands() {
    }

    /** Turns silly mode on or off. */
    private static int silly(CommandSourceStack source, boolean on) {
        // Writes straight to the config value, so the switch takes effect wherever SILLY is read.
        VetturaConfig.SILLY.set(on);
        // Passing true also relays the message to other operators, as Brigadier sources do for
        // logged commands.
        source.sendSuccess(
            () -> Component.translatable(on ? "commands.vettura.silly.on" : "commands.vettura.silly.off"),
            true);
        return 1;
    }

    /** Reports the current silly bpm and spin. */
    private static int sillySet(CommandSourceStack source) {
        // Reads the values back through the config getters rather than echoing the argument, so
        // the reply shows what is actually stored; e.g. bpm 120.0 prints "120" and spin 1.234
        // prints "1.23".
        source.sendSuccess(
            () -> Component.translatable("commands.vettura.silly.set",
                String.format("%.0f", VetturaConfig.sillyBpm()),
                String.format("%.2f", VetturaConfig.sillySpin())),
            true);
        return 1;
    }

    /**
     * Called by NeoForge each time the server builds its command dispatcher, so the tree is
     * rebuilt on every load.
     */
    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        // The permission check sits on the "silly" node, so it gates on, off, bpm and spin alike;
        // the bpm range 20 to 400 and the spin range -5 to 5 are enforced by the argument parsers
        // before any executes runs.
        event.getDispatcher().register(Commands.literal("vettura")
            .then(Commands.literal("silly")
                .requires(source -> source.hasPermission(2))
                .then(Commands.literal("on").executes(c -> silly(c.getSource(), true)))
                .then(Commands.literal("off").executes(c -> silly(c.getSource(), false)))
                .then(Commands.literal("bpm")
                    .then(Commands.argument("beats", FloatArgumentType.floatArg(20, 400))
                        .executes(c -> {
                            // The float argument is widened to double to match the config value's
                            // type.
                            VetturaConfig.SILLY_BPM.set((double) FloatArgumentType.getFloat(c, "beats"));
                            // Both setters share sillySet so the reply always lists bpm and spin
                            // together.
                            return sillySet(c.getSource());
                        })))
                .then(Commands.literal("spin")
                    .then(Commands.argument("turns", FloatArgumentType.floatArg(-5, 5))
                        .executes(c -> {
                            VetturaConfig.SILLY_SPIN.set((double) FloatArgumentType.getFloat(c, "turns"));
                            return sillySet(c.getSource());
                        })))));

        // Dev tree: permission is required on the "vehicle" node. Bare "spawn" makes an unpainted
        // T15, "spawn type <id>" picks a registered type with suggestions from VehicleType.all,
        // and "spawn <colour>" paints a T15. In paint, Float.NaN stands for "wear not given" and
        // is checked in paint so wear stays unchanged.
        event.getDispatcher().register(Commands.literal("vettura")
            .then(Commands.literal("dev")
            .then(Commands.literal("vehicle")
            .requires(source -> source.hasPermission(2))
            .then(Commands.literal("spawn")
                .executes(c -> spawn(c, null))
                .then(Commands.literal("type")
                    .then(Commands.argument("id", ResourceLocationArgument.id())
                        .suggests((c, b) -> SharedSuggestionProvider.suggestResource(
                            StreamSupport.stream(VehicleType.all().spliterator(), false).map(t -> t.id), b))
                        .executes(c -> spawn(c, null, type(ResourceLocationArgument.getId(c, "id"))))))
                .then(Commands.argument("colour", StringArgumentType.word())
                    .suggests(COLOURS)
                    .executes(c -> spawn(c, StringArgumentType.getString(c, "colour")))))
            .then(Commands.literal("paint")
                .then(Commands.argument("colour", StringArgumentType.word())
                    .suggests(COLOURS)
                    .executes(c -> paint(c, null, Float.NaN))
                    .then(Commands.argument("second", StringArgumentType.word())
                        .suggests(COLOURS)
                        .executes(c -> paint(c, StringArgumentType.getString(c, "second"), Float.NaN))
                        .then(Commands.argument("wear", FloatArgumentType.floatArg(0, 1))
                            .executes(c -> paint(c, StringArgumentType.getString(c, "second"),
                                FloatArgumentType.getFloat(c, "wear")))))))
            .then(Commands.literal("wear")
                .then(Commands.argument("wear", FloatArgumentType.floatArg(0, 1))
                    .executes(c -> {
                        // The parser keeps wear in 0 to 1 before it reaches setWear.
                        PickupTruckEntity truck = nearest(c.getSource());
                        truck.setWear(FloatArgumentType.getFloat(c, "wear"));
                        return report(c.getSource(), truck);
                    })))
            .then(Commands.literal("hood")
                .executes(c -> {
                    PickupTruckEntity truck = nearest(c.getSource());
                    // Each run flips the current state, so running it twice restores the original.
                    truck.setHoodOpen(!truck.hoodOpen());
                    return report(c.getSource(), truck);
                }))
            .then(Commands.literal("tailgate")
                .executes(c -> {
                    PickupTruckEntity truck = nearest(c.getSource());
                    truck.setTailgateOpen(!truck.tailgateOpen());
                    return report(c.getSource(), truck);
                }))
            .then(Commands.literal("part")
                .then(Commands.argument("index", IntegerArgumentType.integer(0, 7))
                    .executes(c -> {
                        // The only bound on the index is the parser's 0 to 7; it is passed to
                        // partOpen and setPartOpen as given.
                        PickupTruckEntity truck = nearest(c.getSource());
                        int i = IntegerArgumentType.getInteger(c, "index");
                        truck.setPartOpen(i, !truck.partOpen(i));
                        return report(c.getSource(), truck);
                    })))
            .then(Commands.literal("filler")
                .executes(c -> {
                    PickupTruckEntity truck = nearest(c.getSource());
                    truck.setFillerOpen(!truck.fillerOpen());
                    return report(c.getSource(), truck);
                }))
            .then(Commands.literal("fuel")
                .then(Commands.argument("litres", IntegerArgumentType.integer(0, 2_000_000))
                    .executes(c -> {
                        // The amount may be up to 2,000,000; report prints it beside tank() for
                        // comparison.
                        PickupTruckEntity truck = nearest(c.getSource());
                        truck.setFuel(IntegerArgumentType.getInteger(c, "litres"));
                        return report(c.getSource(), truck);
                    })))
            .then(Commands.literal("place")
                .then(Commands.argument("x", DoubleArgumentType.doubleArg())
                    .then(Commands.argument("y", DoubleArgumentType.doubleArg())
                        .then(Commands.argument("z", DoubleArgumentType.doubleArg())
                            .then(Commands.argument("yaw", FloatArgumentType.floatArg(-360, 360))
                                .executes(c -> {
                                    PickupTruckEntity truck = nearest(c.getSource());
                                    // The coordinates are plain numbers, not relative "~"
                                    // positions, and yaw is limited to -360 to 360 by the parser.
                                    truck.devPlace(
                                        DoubleArgumentType.getDouble(c, "x"),
                                        DoubleArgumentType.getDouble(c, "y"),
                                        DoubleArgumentType.getDouble(c, "z"),
                                        FloatArgumentType.getFloat(c, "yaw"));
                                    return report(c.getSource(), truck);
                                }))))))
            .then(Commands.literal("repair")
                .executes(c -> {
                    PickupTruckEntity truck = nearest(c.getSource());
                    // Goes through the entity's damage object, so report afterwards shows every
                    // share reset by repair.
                    truck.damage().repair();
                    return report(c.getSource(), truck);
                }))
            // Sets the damage share of the body, one tyre or one glass pane, named by its lower-case name.
            .then(Commands.literal("damage")
                .then(Commands.literal("body")
                    .then(Commands.argument("share", FloatArgumentType.floatArg(0, 1))
                        .executes(c -> {
                            PickupTruckEntity truck = nearest(c.getSource());
                            // The body has a single slot, so index 0 is always used with the
                            // "body" key.
                            truck.damage().set("body", 0,
                                FloatArgumentType.getFloat(c, "share"));
                            return report(c.getSource(), truck);
                        })))
                .then(Commands.literal("tyre")
                    .then(Commands.argument("wheel", IntegerArgumentType.integer(0, 11))
                        .then(Commands.argument("share", FloatArgumentType.floatArg(0, 1))
                            .executes(c -> {
                                PickupTruckEntity truck = nearest(c.getSource());
                                int wheel = IntegerArgumentType.getInteger(c, "wheel");
                                // the argument allows up to 11; this vehicle may have fewer wheels
                                if (wheel >= truck.spec().wheels) {
                                    // For example, with spec().wheels 4 and wheel 6 this sends
                                    // "wheel 6: this vehicle has 4 (0 to 3)" and returns 0,
                                    // leaving damage untouched.
                                    c.getSource().sendFailure(Component.literal("wheel " + wheel + ": this vehicle has "
                                        + truck.spec().wheels + " (0 to " + (truck.spec().wheels - 1) + ")"));
                                    return 0;
                                }
                                truck.damage().set("tyre", wheel,
                                    FloatArgumentType.getFloat(c, "share"));
                                return report(c.getSource(), truck);
                            }))))
                .then(Commands.literal("glass")
                    .then(Commands.argument("pane", StringArgumentType.word())
                        .suggests((c, b) -> SharedSuggestionProvider.suggest(
                            Arrays.stream(VehicleDamage.Pane.values()).map(p -> p.name().toLowerCase(Locale.ROOT)), b))
                        .then(Commands.argument("share", FloatArgumentType.floatArg(0, 1))
                            .executes(c -> {
                                PickupTruckEntity truck = nearest(c.getSource());
                                // Suggestions are lower-cased constant names and the typed word is
                                // upper-cased back, so "front" resolves to FRONT.
                                VehicleDamage.Pane pane;
                                try {
                                    pane = VehicleDamage.Pane.valueOf(
                                        StringArgumentType.getString(c, "pane").toUpperCase(Locale.ROOT));
                                } catch (IllegalArgumentException e) {
                                    throw BAD_PANE.create();
                                }
                                // The pane's ordinal is the glass index, so reordering the Pane
                                // constants changes which slot each name writes.
                                truck.damage().set("glass", pane.ordinal(),
                                    FloatArgumentType.getFloat(c, "share"));
                                return report(c.getSource(), truck);
                            })))))
            .then(Commands.literal("cargo")
                // stores the stack held in the main hand
                .then(Commands.literal("add")
                    .executes(c -> {
                        PickupTruckEntity truck = nearest(c.getSource());
                        // nearest runs first, so a missing truck is reported before a non-player
                        // source fails here with getPlayerOrException.
                        ServerPlayer player = c.getSource().getPlayerOrException();
                        net.minecraft.world.item.ItemStack held = player.getMainHandItem();
                        // An empty hand stores nothing, but the status line is still sent.
                        if (!held.isEmpty()) truck.store(held);
                        return report(c.getSource(), truck);
                    }))
                .then(Commands.literal("clear")
                    .executes(c -> {
                        PickupTruckEntity truck = nearest(c.getSource());
                        // Empties the truck's storage; report then shows the stored count.
                        truck.clearStorage();
                        return report(c.getSource(), truck);
                    })))
            // Gives this truck's key, or moves it to one of the cab's key spots ("random" picks one).
            .then(Commands.literal("key")
                // vehicle types without a key give none
                .then(Commands.literal("give")
                    .executes(c -> {
                        PickupTruckEntity truck = nearest(c.getSource());
                        // Types flagged noKey skip the give but still report, so the command
                        // succeeds either way.
                        if (!truck.vehicleType().noKey) c.getSource().getPlayerOrException().getInventory()
                            .add(VehicleKeyItem.forVehicle(truck));
                        return report(c.getSource(), truck);
                    }))
                .then(Commands.argument("spot", StringArgumentType.word())
                    .suggests((c, b) -> net.minecraft.commands.SharedSuggestionProvider.suggest(
                        Stream.concat(Arrays.stream(CabStowage.KeySpot.values()).map(s -> s.name().toLowerCase(Locale.ROOT)),
                            Stream.of("random")), b))
                    .executes(c -> {
                        PickupTruckEntity truck = nearest(c.getSource());
                        String name = StringArgumentType.getString(c, "spot");
                        // "random" is matched case-insensitively before byName, so it never
                        // reaches the lookup and draws a spot from the level's random source.
                        CabStowage.KeySpot spot = "random".equalsIgnoreCase(name)
                            ? CabStowage.KeySpot.random(truck.level().getRandom())
                            : CabStowage.KeySpot.byName(name);
                        if (spot == null) throw BAD_SPOT.create();
                        truck.setKeySpot(spot);
                        return report(c.getSource(), truck);
                    })))
            .then(Commands.literal("door")
                .then(Commands.literal("left").executes(c -> door(c.getSource(), false)))
                .then(Commands.literal("right").executes(c -> door(c.getSource(), true)))))));
    }

    /**
     * right selects the door (true for right, false for left); each call toggles that door and
     * reports.
     */
    private static int door(CommandSourceStack source, boolean right) throws CommandSyntaxException {
        PickupTruckEntity truck = nearest(source);
        truck.setDoorOpen(right, !truck.doorOpen(right));
        return report(source, truck);
    }

    /**
     * Resolves the id during execution, after parsing, so an unknown but well-formed id fails with
     * BAD_TYPE rather than a parse error.
     */
    private static VehicleType type(ResourceLocation id) throws CommandSyntaxException {
        VehicleType found = VehicleType.byId(id);
        if (found == null) throw BAD_TYPE.create();
        return found;
    }

    /**
     * The colour-only and bare spawn forms always produce a T15.
     */
    private static int spawn(CommandContext<CommandSourceStack> context, String colour) throws CommandSyntaxException {
        return spawn(context, colour, VehicleType.T15);
    }

    private static int spawn(CommandContext<CommandSourceStack> context, String colour, VehicleType type)
            throws CommandSyntaxException {
        // Spawning needs a player for position and facing, so console or command-block sources
        // fail here.
        ServerPlayer player = context.getSource().getPlayerOrException();
        ServerLevel level = player.serverLevel();
        // Five blocks ahead of the player, at the height of the ground surface there.
        net.minecraft.world.phys.Vec3 look = net.minecraft.world.phys.Vec3.directionFromRotation(0.0F, player.getYRot());
        net.minecraft.world.phys.Vec3 at = player.position().add(look.scale(5.0));
        // The heightmap gives the first position above the highest motion-blocking non-leaf block
        // in that column, so the truck lands on the surface rather than at the player's height.
        net.minecraft.core.BlockPos ground = level.getHeightmapPos(
            net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
            net.minecraft.core.BlockPos.containing(at));
        // The entity type comes from the vehicle type, x and z keep their fractional values, and
        // the truck's yaw is the player's plus 90, e.g. player yaw 0 gives truck yaw 90.
        PickupTruckEntity truck = PickupTruckEntity.create(VehicleSpawnerItem.entityOf(type), level,
            new net.minecraft.world.phys.Vec3(at.x, ground.getY(), at.z), player.getYRot() + 90.0F);
        // T15 is left as the created entity's starting type; any other type is set explicitly.
        if (type != VehicleType.T15) truck.setVehicleType(type);
        if (colour != null) {
            // A preset gives its own main and second colour; a hex value gives the same colour for
            // both.
            int[] colours = colour(colour);
            truck.setPaint(colours[0], colours[1]);
        }
        // All setup happens before the entity is added, so it enters the world already typed and
        // painted.
        level.addFreshEntity(truck);
        return report(context.getSource(), truck);
    }

    private static int paint(CommandContext<CommandSourceStack> context, String second, float wear)
            throws CommandSyntaxException {
        // With no second colour the main entry's own second is kept; with one, only its main value
        // is used, e.g. "paint ff0000 00ff00" sets 0xFF0000 and 0x00FF00.
        PickupTruckEntity truck = nearest(context.getSource());
        int[] main = colour(StringArgumentType.getString(context, "colour"));
        truck.setPaint(main[0], second == null ? main[1] : colour(second)[0]);
        if (!Float.isNaN(wear)) truck.setWear(wear);
        return report(context.getSource(), truck);
    }

    /** A preset name, or six hex digits with an optional leading #. */
    private static int[] colour(String text) throws CommandSyntaxException {
        // The input is lower-cased before lookup, so only presets with lower-case ids can match,
        // and presets win over hex strings of the same text.
        int[] preset = PRESETS.get(text.toLowerCase(Locale.ROOT));
        if (preset != null) return preset;
        String hex = text.startsWith("#") ? text.substring(1) : text;
        // Requiring exactly six digits rejects short forms like "fff"; six hex digits are at most
        // 0xFFFFFF, which always fits in an int.
        if (hex.length() != 6) throw BAD_COLOUR.create();
        try {
            // For example "#1A2B3C" becomes "1A2B3C" and parses to 0x1A2B3C (1715004), returned as
            // both main and second.
            int rgb = Integer.parseInt(hex, 16);
            return new int[]{rgb, rgb};
        } catch (NumberFormatException e) {
            throw BAD_COLOUR.create();
        }
    }

    /**
     * Searches a zero-size box at the source position grown by REACH on every side, then picks the
     * smallest squared distance, which orders the same as true distance without a square root.
     */
    private static PickupTruckEntity nearest(CommandSourceStack source) throws CommandSyntaxException {
        Vec3 at = source.getPosition();
        return source.getLevel()
            .getEntitiesOfClass(PickupTruckEntity.class, new AABB(at, at).inflate(REACH))
            .stream()
            .min(Comparator.comparingDouble(t -> t.distanceToSqr(at)))
            .orElseThrow(NO_TRUCK::create);
    }

    /**
     * Builds one line with Locale.ROOT so decimals always use a point; paints print as six hex
     * digits, e.g. 0x1A2B3C as "1A2B3C", and damage shares print as whole percentages, with one
     * tyre value per wheel in spec().
     */
    private static int report(CommandSourceStack source, PickupTruckEntity t) {
        String line = String.format(Locale.ROOT,
            "T15 #%d paint=%06X/%06X wear=%.2f hood=%s doors=%s/%s tailgate=%s filler=%s fuel=%d/%d L cargo=%d key=%s"
                + " body=%.0f%% tyres=%s%% glass=%.0f/%.0f/%.0f/%.0f%%",
            t.getId(), t.paint(), t.secondPaint(), t.wear(),
            t.hoodOpen() ? "open" : "shut",
            t.doorOpen(false) ? "open" : "shut", t.doorOpen(true) ? "open" : "shut",
            t.tailgateOpen() ? "open" : "shut", t.fillerOpen() ? "open" : "shut",
            t.fuel(), t.tank(), t.storedStacks(), t.keySpot().name().toLowerCase(Locale.ROOT),
            t.damage().body() * 100,
            // one percentage per wheel of this vehicle
            java.util.stream.IntStream.range(0, t.spec().wheels)
                .mapToObj(i -> String.format(Locale.ROOT, "%.0f", t.damage().tyre(i) * 100))
                .collect(java.util.stream.Collectors.joining("/")),
            t.damage().glass(VehicleDamage.Pane.FRONT) * 100, t.damage().glass(VehicleDamage.Pane.REAR) * 100,
            t.damage().glass(VehicleDamage.Pane.LEFT) * 100, t.damage().glass(VehicleDamage.Pane.RIGHT) * 100);
        // false keeps the report to the sender instead of relaying it to other operators.
        source.sendSuccess(() -> Component.literal(line), false);
        return 1;
    }

    // Colour presets by name, built from the spawner's paints: main and second colour.
    private static final java.util.Map<String, int[]> PRESETS = new java.util.LinkedHashMap<>();

    static {
        // Runs after PRESETS is created, since static initialisers run in textual order; a
        // repeated paint id overwrites the earlier colours but keeps its first position in the
        // LinkedHashMap.
        for (VehicleSpawnerItem.Paint paint : VehicleSpawnerItem.PAINTS)
            PRESETS.put(paint.id(), new int[]{paint.main(), paint.second()});
    }

    /**
     * The provider reads PRESETS each time suggestions are asked for, by which point the static
     * block has filled the map.
     */
    private static final com.mojang.brigadier.suggestion.SuggestionProvider<CommandSourceStack> COLOURS =
        (c, b) -> SharedSuggestionProvider.suggest(PRESETS.keySet(), b);
}

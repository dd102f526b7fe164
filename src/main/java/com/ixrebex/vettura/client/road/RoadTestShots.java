/*
 * Steps through a fixed list of world camera poses, then a list of held-item poses, and grabs a
 * client screenshot of each once its settle time runs out. A single static counter, view, indexes
 * VIEWS first and then HELD. Each client tick counts wait down; when it reaches zero the current
 * pose is shot and the next one is set up. Player placement, game mode and inventory are changed
 * in tasks queued on the integrated server thread, while camera type, GUI visibility and the
 * selected slot are set on the client. Some views also run planner, edit or capture actions at
 * fixed points in their wait, chosen by view name.
 */
package com.ixrebex.vettura.client.road;

import com.ixrebex.vettura.Vettura;
import com.ixrebex.vettura.registry.VetturaItems;
import com.ixrebex.vettura.road.RoadBuilder;
import com.ixrebex.vettura.road.RoadMarker;
import com.ixrebex.vettura.road.RoadPlannerItem;
import com.ixrebex.vettura.road.RoadSurvey;
import com.ixrebex.vettura.road.RoadTemplate;
import com.ixrebex.vettura.road.RoadTestScene;
import com.ixrebex.vettura.vehicle.PickupTruckEntity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Screenshot driver for the RoadTestScene world. Poses the player at fixed
 * vantage points via server teleports (singleplayer), waits for the world and
 * preview to settle, and saves Screenshot.grab PNGs into the game directory
 * (vettura_roadtest_*.png). Runs on client ticks while vettura.roadtest.shots
 * is set; stops the game after the last shot if vettura.roadtest.quit is set.
 */
@EventBusSubscriber(modid = "vettura", value = Dist.CLIENT)
public final class RoadTestShots {
    // dx,dy,dz from the scene origin, yaw, pitch; plan = planner in hand
    private record View(String name, double dx, double dy, double dz, float yaw, float pitch, boolean plan) {
        /**
         * Shorter form for plain camera views: plan defaults to false, so moveTo places the player
         * in spectator mode with an empty first slot instead of handing over a planner.
         */
        View(String name, double dx, double dy, double dz, float yaw, float pitch) { this(name, dx, dy, dz, yaw, pitch, false); }
    }

    /**
     * Shots are taken in array order, and the array index is the view counter, so inserting an
     * entry shifts every later index. Names become the file name suffix and are also matched as
     * exact strings in tick and moveTo, so renaming a view such as tpl_edit or rebuild_built
     * quietly drops its special handling. Offsets are added to the scene origin, so 65, 62, 118
     * means 65 blocks toward +x, 62 up and 118 toward +z.
     */
    private static final View[] VIEWS = {
            new View("track_overview",  65, 62, 118, 180, 42),
            new View("hill_side",       52, 7, -4, 0, 18),
            new View("hill_drive",     22, 2.6, 16, -90, 4),
            new View("east_hairpin_top", 116, 46, 36, 180, 89),
            new View("west_hairpin_top",  10, 46, 36, 180, 89),
            new View("east_hairpin_low", 96, 9, 36, -90, 18),
            new View("hairpin_edge_close", 134, 3, 44, 135, 25),
            new View("joint_close",    104, 3, 4, -37, 28),
            new View("joint_inner",    104, 3, 46, -60, 30),
            new View("pieces_overview", 65, 48, 22, 180, 48),
            new View("truck",           82, 3.5, 64, 135, 12),
            new View("t15_front",     69.1, 1.05, 56, -90, 4),
            new View("t15_rear",      79.3, 1.25, 56, 90, 6),
            new View("odd_top",    203, 78, 0, 180, 89),
            new View("odd_sw",     152, 14, 44, -135, 20),
            new View("odd_ne",     250, 16, -44, 45, 20),
            new View("odd_pit",    186, 10, 22, -150, 25),
            new View("widen_top",  199, 52, 62, 180, 89),
            new View("widen_low",  170, 9, 82, -150, 28),
            new View("widen_runoff_top", 227, 40, 79, 180, 89),
            new View("widen_runoff_low", 204, 5, 90, -130, 18),
            new View("widen_runoff_east", 250, 8, 90, 140, 25),
            new View("junction_top", 192, 44, 96, 180, 89),
            new View("junction_low", 176, 8, 118, -160, 30),
            // posed from RoadTestScene.edgeStart instead of the offsets
            new View("junction_plan", 0, 0, 0, 0, 0, true),
            new View("free_west_top", 26, 44, 3, 180, 89),
            new View("free_east_top", 88, 44, 3, 180, 89),
            new View("free_side", -4, 9, 16, -115, 18),
            new View("free_cut",  4, 4, 10, -140, 25),
            new View("free_plan_green", 0.5, 4, -5.5, -103, 11.9F, true),
            new View("free_plan_red", 0.5, 4, -5.5, -90, 11.35F, true),
            new View("marks_top", 64, 90, -155, 180, 89),
            new View("marks_curve_top", 26, 34, -128, 180, 89),
            new View("marks_cross_top", 40, 18, -180, 180, 89),
            new View("marks_stamps_top", 60, 26, -179, 180, 89),
            new View("marks_drive", 2, 1.7, -178, -90, 3),
            new View("marks_curve_low", 3, 3.5, -153, -50, 14),
            new View("marks_slope", 54, 2.5, -137, -90, 6),
            new View("marks_far", -2, 5, -181, -90, 2),
            new View("marks_paint_top", 76, 22, -198, 180, 89),
            new View("marks_paint_low", 68, 4, -190, 180, 24),
            new View("marks_paint_road", 18, 16, -180, 180, 89),
            new View("track_top", 180, 230, 100, 180, 89),
            new View("track_start", 45, 4, 0, -90, 10),
            new View("track_esses", 215, 12, 126, 110, 20),
            new View("circuit_start", 34, 2.6, 3, -90, 4),
            new View("circuit_grid_top", 62, 34, 0, 180, 89),
            new View("circuit_t1", 690, 9, 0, -90, 10),
            new View("circuit_hairpin_top", 16, 110, 590, 180, 89),
            new View("circuit_esses", 770, 12, 316, 95, 10),
            new View("circuit_west", -96, 2.6, 60, 0, 4),
            // planner in painting mode with a brush picked by the name suffix
            new View("marks_marker_arrow", 82, 1.2, -179.5, 60, 45),
            new View("marks_marker_line", 82, 1.2, -179.5, 20, 45),
            new View("marks_marker_double", 82, 1.2, -179.5, 20, 45),
            new View("marks_marker_dash", 82, 1.2, -179.5, 20, 45),
            new View("marks_pale_top", 107, 16, -199, 180, 89),
            new View("marks_pale_low", 105, 3.5, -187, 180, 28),
            new View("marks_pale_near", 106.5, 1.6, -200, 180, 50),
            new View("marks_template_src", 49, 9, -191, 180, 89),
            new View("marks_template_top", 30, 40, -236, 180, 89),
            new View("marks_template_low", 4, 4, -254, -90, 16),
            new View("marks_template_slope", 60, 3, -254, -90, 8),
            new View("marks_tool_top", 98, 44, -184, 180, 89),
            new View("marks_tool_drive", 110, 2.2, -204, 0, 12),
            new View("tpl_top",    318, 70, 22, 180, 89),
            new View("tpl_start",  278, 5, -14, -50, 16),
            new View("tpl_bend",   340, 7, -4, 45, 22),
            new View("tpl_slope",  330, 5, 40, -73, 12),
            new View("tpl_drive",  290, 1.7, 0.5, -90, 4),
            new View("tpl_mound",  300, 4, -12, -40, 14),
            new View("tpl_patch",  338.5, 7, 34.5, 180, 89),
            new View("tpl_kerb",   340.5, 12, 45.5, 180, 89),
            new View("tpl_post",   336, 4.5, 43, -26, 18),
            new View("tpl_ghost",  323, 8, -39, -60, 20, true),
            // perf: the camera swings back and forth while the preview runs
            new View("perf_long",  318, 9, -30, -90, 8, true),
            new View("perf_short", 318, 9, -30, -90, 30, true),
            // edit mode is entered on the previewed bend once this view settles
            new View("tpl_edit",  316, 20, -44, -61.9F, 25, true),
            new View("tpl_cross", 306, 34, -58, 180, 62),
            new View("race_top", 332, 125, 152, 180, 89),
            new View("race_corner", 362, 12, 132, -135, 22),
            new View("race_low", 305, 2.4, 108, -90, 4),
            new View("race_bars", 340, 2.6, 99, -100, 8),
            // zero poses: placed from RoadTestScene.hillViews instead
            new View("nord_climb", 0, 0, 0, 0, 0), new View("nord_descent", 0, 0, 0, 0, 0),
            new View("nord_crest", 0, 0, 0, 0, 0), new View("nord_side", 0, 0, 0, 0, 0),
            new View("nord_top", 0, 0, 0, 0, 0),
            new View("nord_joint_a", 0, 0, 0, 0, 0), new View("nord_joint_b", 0, 0, 0, 0, 0),
            new View("nord_steps", 0, 0, 0, 0, 0), new View("nord_steps_eye", 0, 0, 0, 0, 0),
            new View("nord_lamps_up", 0, 0, 0, 0, 0), new View("nord_lamps_down", 0, 0, 0, 0, 0),
            new View("sunk_top", 0, 0, 0, 0, 0), new View("sunk_low", 0, 0, 0, 0, 0), new View("sunk_in", 0, 0, 0, 0, 0),
            new View("rebuild_top", 0, 0, 0, 0, 0), new View("rebuild_edit", 0, 0, 0, 0, 0, true),
            new View("rebuild_built", 0, 0, 0, 0, 0),
            new View("tpl_cross_low", 292, 6, -76, -135, 22),
            new View("tpl_edit_built", 316, 20, -44, -61.9F, 25),
            new View("tpl_pick", 267.5, 3.4, 41.5, 147.5F, 17.05F, true),
            new View("tpl_box", 267.5, 3.4, 41.5, 147.5F, 17.05F, true),
            new View("keep_top", 310, 48, -146, 180, 89),
            new View("keep_wall", 342, 5, -146, 90, 10),
            new View("keep_trench", 278, 5, -146, -90, 28),
            new View("keep_under_s", 293.5, -3.4, -146, 0, -8),
            new View("keep_under_n", 293.5, -3.4, -146, 180, -8),
            new View("slab_side", 310, 11, -160, 180, -4),
            new View("slab_under", 286, 5, -183, -70, -24),
            new View("slab_close", 300, 9.5, -172, -150, -10),
            new View("join_top",  330, 27, -309, 0, 52),
            new View("join_side", 337, 16.5, -306, 45, 12),
            new View("join_along", 319, 13.5, -306.5, -62, 4),
    };

    // held-item screenshots: the player stands at (60.5, +30.5) from the
    // origin, first person level and looking down, then third person
    private record Held(String name, Supplier<ItemStack> item, boolean firstPerson, float pitch) {}

    /**
     * Fifteen entries built below, three per item in the map's insertion order, all shot after
     * every world view.
     */
    private static final Held[] HELD;

    static {
        List<Held> held = new ArrayList<>();
        // LinkedHashMap keeps the put order, so the shot order and file names stay stable:
        // held_planner_fp, held_planner_fp_down and held_planner_tp, then the key, and so on.
        Map<String, Supplier<ItemStack>> items = new LinkedHashMap<>();
        // Each entry is a supplier, so the registry lookup and the stack are made only when that
        // held pose is set up.
        items.put("planner", () -> new ItemStack(VetturaItems.ROAD_PLANNER.get()));
        items.put("key", () -> new ItemStack(VetturaItems.PICKUP_T15_KEY.get()));
        items.put("petrol_bucket", () -> new ItemStack(VetturaItems.PETROL_BUCKET.get()));
        items.put("sword", () -> new ItemStack(Items.IRON_SWORD));
        items.put("empty", () -> ItemStack.EMPTY);
        // The two first-person poses differ only in pitch, 10 versus 60 degrees looking down; the
        // third-person pose reuses pitch 10.
        items.forEach((name, item) -> {
            held.add(new Held("held_" + name + "_fp", item, true, 10));
            held.add(new Held("held_" + name + "_fp_down", item, true, 60));
            held.add(new Held("held_" + name + "_tp", item, false, 10));
        });
        HELD = held.toArray(new Held[0]);
    }

    /**
     * Ticks a world view waits before its shot. Halfway, at 50, is when the built-view, box and
     * pending-edit actions in tick become eligible.
     */
    private static final int SETTLE = 100;
    /**
     * Only perf_long uses this longer wait, which covers the camera swing window between 300 and
     * 80 ticks left.
     */
    private static final int PERF_WAIT = 600;
    /**
     * -1 before the run starts. 0 to VIEWS.length-1 index world views; VIEWS.length and above
     * index HELD at view - VIEWS.length.
     */
    private static int view = -1;
    /**
     * Ticks left for the current view, decremented once per tick before the shot check. It starts
     * at zero, so the first pass falls straight through.
     */
    private static int wait;
    /**
     * Set when tpl_edit is posed and cleared once the editor has been opened on its bend.
     */
    private static boolean editPending;
    /**
     * Set when rebuild_edit is posed and cleared once the previewed chain has been put back into
     * edit mode.
     */
    private static boolean rebuildPending;
    /**
     * True while the current view is one the only filter excluded, so its one-tick timeout
     * advances without grabbing a screenshot.
     */
    private static boolean skipped;
    /**
     * Latches after the last pose. Every later tick returns at once, so the run cannot restart
     * within the same session.
     */
    private static boolean done;

    private RoadTestShots() {}

    /**
     * Runs after each client tick. Each call first applies the time-keyed actions for the current
     * view. It then decrements wait and, when that reaches zero, shoots the current view and
     * prepares the next one, so a view's setup happens on the same tick as the previous view's
     * screenshot.
     */
    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        // The property is read on every tick, so clearing it pauses the run at its current view
        // without resetting the counter.
        if (done || !Boolean.getBoolean("vettura.roadtest.shots")) return;
        Minecraft mc = Minecraft.getInstance();
        // The origin is only known once RoadTestScene has recorded it. Until then, and until a
        // player, level and integrated server exist, ticks do nothing and wait is not decremented.
        int[] origin = RoadTestScene.built;
        if (mc.player == null || mc.level == null || origin == null
                || mc.getSingleplayerServer() == null) return;
        // keep the game running while the window is unfocused
        mc.options.pauseOnLostFocus = false;
        // close any open screen, except the shape screen when that runner asks for it
        if (mc.screen != null && !(mc.screen instanceof RoadShapeScreen
                && Boolean.getBoolean("vettura.roadtest.shapescreen"))) mc.setScreen(null);

        // Runs only on the first pass, while view is still -1, so this happens once; moveTo later
        // resets the time for each view.
        if (view < 0) {
            // fixed daytime and clear weather for every shot
            mc.getSingleplayerServer().execute(() -> {
                ServerLevel level = mc.getSingleplayerServer().overworld();
                // 6000 ticks is noon in the daily cycle; moveTo sets the same value for every view
                // except the two lamp views.
                level.setDayTime(6000);
                // Clear weather for 24000 ticks, with no rain and no thunder.
                level.setWeatherParameters(24000, 0, false, false);
            });
        }
        // once the tpl_edit view has a previewed bend, open the editor on it
        if (editPending && wait < SETTLE / 2
                && RoadPlannerPreview.current instanceof RoadPlannerItem.Bend bend) {
            // Cleared first, so the editor is opened only once, even when the shape screen branch
            // returns early below.
            editPending = false;
            // The properties choose between three modes: the shape screen, a named shape kind, or
            // the default bend edit.
            String shape = System.getProperty("vettura.roadtest.shape");
            if (Boolean.getBoolean("vettura.roadtest.shapescreen")) {
                RoadShapes.kind = RoadShapes.Kind.TURN;
                mc.setScreen(new RoadShapeScreen());
                // Returning here skips the countdown, so this tick does not decrement wait.
                return;
            } else if (shape != null) {
                // The property must name a RoadShapes.Kind constant exactly, case included, or
                // valueOf throws.
                RoadShapes.kind = RoadShapes.Kind.valueOf(shape);
                Vettura.LOGGER.info("road test: shape {} set out: {}", shape, RoadShapes.begin(mc));
            } else {
                // Default path: enter edit mode on the previewed bend, then apply the test shape
                // to it.
                RoadEdit.begin(mc, bend);
                RoadEdit.testShape(mc);
            }
            Vettura.LOGGER.info("road test: editing from {} to {}", bend.from(), bend.to());
        }
        // rebuild view: re-enter edit mode on the previewed chain of pieces
        if (rebuildPending && wait < SETTLE / 2 && !RoadPlannerPreview.chain.isEmpty()) {
            rebuildPending = false;
            // The whole previewed chain is handed over; the log below reports its first piece's id
            // and how many pieces are joined.
            RoadEdit.beginRebuild(mc, RoadPlannerPreview.chain);
            RoadEdit.testShape(mc);
            Vettura.LOGGER.info("road test: editing again piece {} ({} joined)",
                    RoadPlannerPreview.chain.get(0).id(), RoadPlannerPreview.chain.size());
        }
        // built views: take the planner out of the hand halfway through the wait
        if (view >= 0 && view < VIEWS.length
                && (VIEWS[view].name().equals("tpl_edit_built")
                    || VIEWS[view].name().equals("rebuild_built")) && wait == SETTLE / 2) {
            // Fires on exactly one tick, when wait equals 50, on a view whose active edit was
            // confirmed as it was posed.
            IntegratedServer server = mc.getSingleplayerServer();
            java.util.UUID id = mc.player.getUUID();
            server.execute(() -> {
                var p = server.getPlayerList().getPlayer(id);
                // Clearing slot 0 on the server takes the planner out of the hand for the second
                // half of the wait.
                if (p != null) p.getInventory().setItem(0, ItemStack.EMPTY);
            });
        }
        // box view: use the capture tool on the looked-at block halfway through the wait
        if (view >= 0 && view < VIEWS.length && VIEWS[view].name().equals("tpl_box")
                && wait == SETTLE / 2 && RoadPlannerPreview.look(mc, 0) instanceof BlockHitResult bh
                        && bh.getType() == HitResult.Type.BLOCK) {
            // The capture was started with its first corner set when tpl_box was posed. This use
            // passes it the block the camera is looking at, and the resulting box is logged.
            RoadTemplateCapture.use(mc, bh.getBlockPos());
            Vettura.LOGGER.info("road test: box {}", java.util.Arrays.toString(RoadTemplateCapture.box));
        }
        // held-only runs skip the world views outright
        if (view < 0 && Boolean.getBoolean("vettura.roadtest.heldonly")) {
            // Jumping to the last world view makes both the countdown and the shot check below
            // fall through on this pass without a shot. As a result join_along is never shot in
            // held-only runs, and the next advance lands on the first held view.
            view = VIEWS.length - 1;
        }
        // perf: swing the camera up to 14 degrees either way for part of the wait
        if (view >= 0 && view < VIEWS.length && VIEWS[view].name().equals("perf_long")
                && wait < 560) {
            // Worked example: at wait 280, elapsed is 1.6, sin is about 1.0, and yaw is about -76;
            // at 250, elapsed is 4.0 and yaw is about -100.6. From 559 down to 300 and from 80
            // down, yaw is held at -90, so the final shot is level with the view's own yaw.
            if (wait < 300 && wait > 80) {
                double elapsed = (300 - wait) * 0.08;
                mc.player.setYRot((float) (-90 + 14 * Math.sin(elapsed)));
            } else mc.player.setYRot(-90);
        }

        // Counts down one tick and ends the call while ticks remain. A view set up with wait 100
        // is shot on the 100th following tick.
        if (view >= 0 && --wait > 0) return;
        // Comma-separated list of exact view names. When it is set, only those world views are
        // shot and the held views are dropped.
        String only = System.getProperty("vettura.roadtest.only");
        // A shot is taken unless the view was filtered out or this is the pass right after the
        // held-only jump. That jump sits on VIEWS.length-1, the only index the middle two clauses
        // reject.
        if (view >= 0 && !skipped && (view < VIEWS.length - 1
                || !Boolean.getBoolean("vettura.roadtest.heldonly")
                || view >= VIEWS.length)) {
            // Indices past VIEWS map into HELD; for example, view equal to VIEWS.length yields
            // vettura_roadtest_held_planner_fp.png.
            String name = "vettura_roadtest_"
                    + (view < VIEWS.length ? VIEWS[view].name() : HELD[view - VIEWS.length].name()) + ".png";
            // Plan views log what the planner preview currently holds. For a Bend this includes
            // its endpoints, its cell count, and either buildable or the problem text from
            // RoadBuilder.
            if (view < VIEWS.length && VIEWS[view].plan()) {
                String what = String.valueOf(RoadPlannerPreview.current);
                if (RoadPlannerPreview.current instanceof RoadPlannerItem.Bend b) {
                    net.minecraft.network.chat.Component why = RoadBuilder.problem(mc.level, b.plan());
                    what = "from " + b.from() + " to " + b.to() + ", " + b.plan().cells.size()
                            + " cells, " + (why == null ? "buildable" : why.getString());
                }
                Vettura.LOGGER.info("road test: plan view {} at {} yaw {} pitch {}: {}; start held {}",
                        VIEWS[view].name(), mc.player.position(), mc.player.getYRot(), mc.player.getXRot(),
                        what, RoadPlannerItem.start(mc.player.getMainHandItem()));
            }
            // While an edit is active, its plan count and any problem are logged alongside the
            // shot.
            if (RoadEdit.active()) {
                Vettura.LOGGER.info("road test: edited road, {} pieces, {}",
                        RoadEdit.plans(mc).size(),
                        RoadEdit.problem == null ? "buildable" : RoadEdit.problem.getString());
            }
            // Grabs whatever the main render target last drew; the result message callback is
            // ignored.
            Screenshot.grab(mc.gameDirectory, name, mc.getMainRenderTarget(), msg -> {});
            Vettura.LOGGER.info("road test: shot {}", name);
        }
        // Advances even for skipped views, so the next pose is set up on the same tick as this
        // shot.
        view++;
        // The run ends after the last held view, or right after the world views when the only
        // filter is set.
        if (view < VIEWS.length + HELD.length
                && !(view == VIEWS.length && only != null)) {
            if (view >= VIEWS.length) {
                Held h = HELD[view - VIEWS.length];
                // Placement is queued on the server, while the camera type and GUI are set
                // immediately on the client.
                held(mc, origin, h);
                mc.options.setCameraType(h.firstPerson()
                        ? net.minecraft.client.CameraType.FIRST_PERSON
                        : net.minecraft.client.CameraType.THIRD_PERSON_FRONT);
                mc.options.hideGui = false;
                // the first held view waits longer than the rest
                wait = view == VIEWS.length ? 80 : 30;
                // Returning here keeps held poses out of all the view-name checks below.
                return;
            }
            // Example: with only set to tpl_top,race_top, every other world view gets a one-tick
            // wait and is passed over, and the run stops once the world views are done.
            if (only != null && !java.util.Arrays.asList(only.split(",")).contains(VIEWS[view].name())) {
                // filtered out: move on next tick without a shot
                wait = 1;
                skipped = true;
                return;
            }
            // Reset here, so a view that passes the filter is shot even right after a filtered
            // one.
            skipped = false;
            // GUI only on the planner views
            mc.options.hideGui = !VIEWS[view].plan();
            // Planner and marker views need slot 0 selected on the client, because moveTo puts the
            // planner or marker into slot 0 on the server.
            if (VIEWS[view].plan() || VIEWS[view].name().startsWith("marks_marker_")) mc.player.getInventory().selected = 0;
            // Entering a built view commits the active edit before the player moves. Halfway
            // through the new wait, tick then empties the hand.
            if ((VIEWS[view].name().equals("tpl_edit_built")
                    || VIEWS[view].name().equals("rebuild_built")) && RoadEdit.active())
                RoadEdit.confirm(mc);
            // tick acts on this flag once wait is below 50 and the preview holds a non-empty
            // chain.
            if (VIEWS[view].name().equals("rebuild_edit")) rebuildPending = true;
            // Only queues the placement, which runs later on the server thread; the pending flags
            // around it are read on later ticks.
            moveTo(mc, VIEWS[view], origin);
            if (VIEWS[view].name().equals("tpl_edit")) editPending = true;
            // capture views start a capture with its first corner already set
            if (VIEWS[view].name().equals("tpl_pick") || VIEWS[view].name().equals("tpl_box")) {
                // A fresh capture with its first corner at origin + (265, 1, 36), a few blocks in
                // front of the tpl_pick and tpl_box pose.
                RoadTemplateCapture.start();
                RoadTemplateCapture.first =
                        new BlockPos(origin[0] + 265, origin[1] + 1, origin[2] + 36);
            }
            // perf_long gets 600 ticks so its swing window fits; every other world view,
            // perf_short included, gets 100.
            wait = VIEWS[view].name().equals("perf_long") ? PERF_WAIT : SETTLE;
        } else {
            // everything shot: restore the camera and optionally quit
            done = true;
            // Restores first person with the GUI shown, whatever the last held pose had set.
            mc.options.setCameraType(net.minecraft.client.CameraType.FIRST_PERSON);
            mc.options.hideGui = false;
            Vettura.LOGGER.info("road test: shots done");
            // Stops the client only when the quit property is set; otherwise the game stays open
            // with done latched.
            if (Boolean.getBoolean("vettura.roadtest.quit")) mc.stop();
        }
    }

    // put the item to test in the first slot and place the player
    private static void held(Minecraft mc, int[] origin, Held h) {
        IntegratedServer server = mc.getSingleplayerServer();
        java.util.UUID id = mc.player.getUUID();
        // The stack is built on the client thread and handed to the server task.
        ItemStack stack = h.item().get();
        server.execute(() -> {
            var p = server.getPlayerList().getPlayer(id);
            // If the player has left by the time the task runs, nothing changes.
            if (p == null) return;
            p.stopRiding();
            p.setGameMode(GameType.CREATIVE);
            // Every held pose uses the same spot, origin + (60.5, 0, 30.5), facing yaw 90 (toward
            // -x); only the pitch differs.
            p.teleportTo(p.serverLevel(), origin[0] + 60.5, origin[1], origin[2] + 30.5, 90, h.pitch());
            p.getInventory().setItem(0, stack);
        });
        // Selects slot 0 on the client so the item placed there by the server task is the one
        // held.
        mc.player.getInventory().selected = 0;
    }

    /**
     * Queues one server task that places the player for view v. Lamp views, scene-recorded poses,
     * tpl_edit_built, marker views and planner views each take their own branch and return;
     * everything else ends at the shared teleport at the bottom. Most branches also set the game
     * mode, flight, slot 0 and the off hand.
     */
    private static void moveTo(Minecraft mc, View v, int[] origin) {
        IntegratedServer server = mc.getSingleplayerServer();
        java.util.UUID id = mc.player.getUUID();
        server.execute(() -> {
            var p = server.getPlayerList().getPlayer(id);
            if (p == null) return;
            // A null view only switches to creative mode; tick always passes a VIEWS entry.
            if (v == null) { p.setGameMode(GameType.CREATIVE); return; }
            p.stopRiding();
            // recorded poses (x, y, z, yaw, pitch) for the views placed by the scene
            double[][] hills = RoadTestScene.hillViews;
            // lamp views: night, with a running truck with its lamps on
            int lamp = java.util.List.of("nord_lamps_up", "nord_lamps_down").indexOf(v.name());
            // Every view resets the time, so the night set for a lamp shot never carries over:
            // 18000 ticks is midnight, 6000 noon.
            p.serverLevel().setDayTime(lamp >= 0 ? 18000 : 6000);
            if (lamp >= 0) {
                // The lamp views reuse rows 0 and 1, the same poses as nord_climb and
                // nord_descent. With no recorded poses, or a null row, the task stops before
                // placing anything.
                double[] h = hills == null ? null : hills[lamp];
                if (h == null) return;
                // Heading as a unit vector: yaw 0 gives (0, 1), facing +z; yaw 90 gives (-1, 0),
                // facing -x, so the player ends up at x + 5, behind the truck.
                double fx = -Math.sin(Math.toRadians(h[3]));
                double fz = Math.cos(Math.toRadians(h[3]));
                // one truck at a time: clear earlier ones around the spot
                for (var old : p.serverLevel().getEntitiesOfClass(
                        PickupTruckEntity.class,
                        new net.minecraft.world.phys.AABB(h[0] - 8, h[1] - 8, h[2] - 8,
                                h[0] + 8, h[1] + 8, h[2] + 8))) old.discard();
                // The truck is placed 1.5 below the recorded height and turned to its yaw. It is
                // given fuel equal to tank() before being set running with its lamps on.
                var van = PickupTruckEntity
                        .create(p.serverLevel(), new net.minecraft.world.phys.Vec3(
                                h[0], h[1] - 1.5, h[2]), (float) h[3]);
                van.setFuel(van.tank());
                van.devRun();
                van.devLamps(1);
                p.serverLevel().addFreshEntity(van);
                // Spectator mode with an empty hand; the teleport then sets pitch 22 to look down
                // at the truck.
                p.setGameMode(GameType.SPECTATOR);
                p.getInventory().setItem(0, ItemStack.EMPTY);
                // five blocks behind the truck, looking along its heading
                p.teleportTo(p.serverLevel(), h[0] - fx * 5, h[1] + 2.5, h[2] - fz * 5, (float) h[3], 22);
                return;
            }
            // Position in this list is the row in hillViews, which differs from the order of
            // VIEWS: sunk_in is row 14, although it comes before the rebuild views in VIEWS.
            int k = java.util.List.of("nord_climb", "nord_descent", "nord_crest", "nord_side", "nord_top",
                    "nord_joint_a", "nord_joint_b", "nord_steps", "nord_steps_eye",
                    "sunk_top", "sunk_low", "rebuild_top", "rebuild_edit", "rebuild_built", "sunk_in").indexOf(v.name());
            // When hillViews is null, these views fall through to the branches below and are posed
            // from their zero offsets, which puts them at the origin itself. rebuild_edit, being a
            // plan view, then gets the default free start.
            if (k >= 0 && hills != null) {
                double[] h = hills[k];
                // The built pose keeps the game mode and inventory from rebuild_edit and only
                // moves the player.
                if (v.name().equals("rebuild_built")) {
                    if (h != null) p.teleportTo(p.serverLevel(), h[0], h[1], h[2], (float) h[3], (float) h[4]);
                    return;
                }
                // Flying creative with a planner in slot 0 and stone bricks in the off hand, ready
                // for tick to start the rebuild once the preview shows a chain.
                if (v.name().equals("rebuild_edit")) {
                    p.setGameMode(GameType.CREATIVE);
                    p.getAbilities().flying = true;
                    p.onUpdateAbilities();
                    p.getInventory().setItem(0, new ItemStack(VetturaItems.ROAD_PLANNER.get()));
                    p.setItemInHand(net.minecraft.world.InteractionHand.OFF_HAND, new ItemStack(net.minecraft.world.level.block.Blocks.STONE_BRICKS));
                    if (h != null) p.teleportTo(p.serverLevel(), h[0], h[1], h[2], (float) h[3], (float) h[4]);
                    return;
                }
                // Other recorded poses: spectator mode with an empty slot 0. A null row leaves the
                // player where it was, though the mode and slot still change.
                p.setGameMode(GameType.SPECTATOR);
                p.getInventory().setItem(0, ItemStack.EMPTY);
                if (h != null) p.teleportTo(p.serverLevel(), h[0], h[1], h[2], (float) h[3], (float) h[4]);
                return;
            }
            // Shares its pose with tpl_edit and keeps that view's mode and inventory, so the
            // confirmed edit is seen from the same spot.
            if (v.name().equals("tpl_edit_built")) {
                // keep the current game mode and inventory
                p.teleportTo(p.serverLevel(), origin[0] + v.dx(), origin[1] + v.dy(), origin[2] + v.dz(), v.yaw(), v.pitch());
                return;
            }
            if (v.name().startsWith("marks_marker_")) {
                // flying, planner in painting mode with the brush for this view
                p.setGameMode(GameType.CREATIVE);
                p.getAbilities().flying = true;
                p.onUpdateAbilities();
                var marker = new ItemStack(VetturaItems.ROAD_PLANNER.get());
                // Painting mode on, with the brush chosen by name suffix. marks_marker_line
                // matches no suffix, so setBrush is not called for it.
                RoadMarker.setPainting(marker, true);
                if (v.name().endsWith("arrow")) RoadMarker.setBrush(marker,
                        "vettura:stamp/arrow_left", -0.75, 0.75, 2.5);
                else if (v.name().endsWith("double")) RoadMarker.setBrush(marker,
                        "vettura:line/yellow_double", -0.25, 0.25, 0);
                else if (v.name().endsWith("dash")) RoadMarker.setBrush(marker,
                        "vettura:line/white_dashed_short", -0.08, 0.08, 0, 7.5, 0.75);
                p.getInventory().setItem(0, marker);
                p.teleportTo(p.serverLevel(), origin[0] + v.dx(), origin[1] + v.dy(), origin[2] + v.dz(), v.yaw(), v.pitch());
                return;
            }
            if (v.plan()) {
                // flying with a planner whose start is already set
                p.setGameMode(GameType.CREATIVE);
                p.getAbilities().flying = true;
                p.onUpdateAbilities();
                // A fresh planner for each plan view; each branch below fills in its start, and
                // some also set a template or width.
                var planner = new ItemStack(VetturaItems.ROAD_PLANNER.get());
                var edge = RoadTestScene.edgeStart;
                // junction_plan without an edge start falls through to the default free start
                // below.
                if (v.name().equals("junction_plan") && edge != null) {
                    // start from the scene's road edge, in its width and material
                    RoadPlannerItem.setWidth(planner, edge.width());
                    RoadPlannerItem.setStart(planner, edge, true);
                    p.getInventory().setItem(0, planner);
                    p.setItemInHand(net.minecraft.world.InteractionHand.OFF_HAND, new ItemStack(edge.material().getBlock()));
                    // Unit direction of the edge. The yaw from atan2(-ux, uz) faces along it: an
                    // edge with dx 1 and dz 0 gives yaw -90, facing +x, and the player stands 4
                    // blocks back at x - 4.
                    double l = Math.hypot(edge.dx(), edge.dz());
                    double ux = edge.dx() / l, uz = edge.dz() / l;
                    // four blocks back from the edge, facing along it
                    p.teleportTo(p.serverLevel(), edge.x() - ux * 4, edge.y() + 3.2, edge.z() - uz * 4,
                            (float) Math.toDegrees(Math.atan2(-ux, uz)), 32F);
                    return;
                }
                // Capture views: planner in slot 0 and an empty off hand; tick has already started
                // the capture.
                if (v.name().equals("tpl_pick") || v.name().equals("tpl_box")) {
                    p.getInventory().setItem(0, planner);
                    p.setItemInHand(net.minecraft.world.InteractionHand.OFF_HAND, ItemStack.EMPTY);
                    p.teleportTo(p.serverLevel(), origin[0] + v.dx(), origin[1] + v.dy(), origin[2] + v.dz(), v.yaw(), v.pitch());
                    return;
                }
                // perf_ views: the race template, started on free ground
                RoadTemplate race = RoadTestScene.raceTemplate;
                if (v.name().startsWith("perf_") && race != null) {
                    // The start is surveyed on the block at origin + (322, -1, -30), hit at the
                    // centre of its top face, using the template's width and main block.
                    var g = new BlockPos(origin[0] + 322, origin[1] - 1, origin[2] - 30);
                    var gh = new BlockHitResult(net.minecraft.world.phys.Vec3.atCenterOf(g)
                            .add(0, 0.5, 0), net.minecraft.core.Direction.UP, g, false);
                    RoadPlannerItem.setTemplate(planner, race);
                    RoadPlannerItem.setWidth(planner, race.width);
                    RoadPlannerItem.setStart(planner,
                            RoadSurvey.free(gh, 6, race.width, race.main(), false), true);
                    p.getInventory().setItem(0, planner);
                    p.setItemInHand(net.minecraft.world.InteractionHand.OFF_HAND, ItemStack.EMPTY);
                    p.teleportTo(p.serverLevel(), origin[0] + v.dx(), origin[1] + v.dy(), origin[2] + v.dz(), v.yaw(), v.pitch());
                    return;
                }
                // tpl_ghost / tpl_edit: the test template, started on free ground
                RoadTemplate tpl = RoadTestScene.testTemplate;
                if ((v.name().equals("tpl_ghost") || v.name().equals("tpl_edit")) && tpl != null) {
                    // Same approach as the perf start, but on the block at origin + (330, -1,
                    // -30), with gray concrete and the test template's width.
                    var g = new BlockPos(origin[0] + 330, origin[1] - 1, origin[2] - 30);
                    var gh = new BlockHitResult(net.minecraft.world.phys.Vec3.atCenterOf(g)
                            .add(0, 0.5, 0), net.minecraft.core.Direction.UP, g, false);
                    RoadPlannerItem.setTemplate(planner, tpl);
                    RoadPlannerItem.setWidth(planner, tpl.width);
                    RoadPlannerItem.setStart(planner, RoadSurvey.free(gh,
                            6, tpl.width, net.minecraft.world.level.block.Blocks.GRAY_CONCRETE
                            .defaultBlockState(), false), true);
                    p.getInventory().setItem(0, planner);
                    p.setItemInHand(net.minecraft.world.InteractionHand.OFF_HAND, ItemStack.EMPTY);
                    p.teleportTo(p.serverLevel(), origin[0] + v.dx(), origin[1] + v.dy(), origin[2] + v.dz(), v.yaw(), v.pitch());
                    return;
                }
                // Default planner start: width 4 of polished andesite on the block at origin + (2,
                // -1, -6), with matching blocks in the off hand. This branch does not return and
                // uses the shared teleport at the end.
                BlockPos at = new BlockPos(origin[0] + 2, origin[1] - 1, origin[2] - 6);
                BlockHitResult hit = new BlockHitResult(net.minecraft.world.phys.Vec3.atCenterOf(at)
                        .add(0, 0.5, 0), net.minecraft.core.Direction.UP, at, false);
                RoadPlannerItem.setStart(planner,
                        RoadSurvey.free(hit, 6, 4,
                                net.minecraft.world.level.block.Blocks.POLISHED_ANDESITE.defaultBlockState(), false), true);
                p.getInventory().setItem(0, planner);
                p.setItemInHand(net.minecraft.world.InteractionHand.OFF_HAND,
                        new ItemStack(net.minecraft.world.level.block.Blocks.POLISHED_ANDESITE));
            } else {
                // Plain views: spectator mode with nothing in slot 0.
                p.setGameMode(GameType.SPECTATOR);
                p.getInventory().setItem(0, ItemStack.EMPTY);
            }
            // Shared placement for plain views, rows skipped for lack of recorded poses, and the
            // default planner start.
            p.teleportTo(p.serverLevel(), origin[0] + v.dx(), origin[1] + v.dy(), origin[2] + v.dz(), v.yaw(), v.pitch());
        });
    }
}

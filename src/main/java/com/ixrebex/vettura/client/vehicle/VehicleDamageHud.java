/*
 * Draws the bottom-left damage panel for the truck the player rides, and bakes once per vehicle
 * type the textures the panel is drawn from. On first display ready() waits for the wheel mesh. It
 * then builds a supersampled body mask, either from the pack's outline image or from a half-width
 * profile built from the layout boxes and wheels, and adds a pill per tyre. It cuts the outline
 * into eight zone sprites with glows, makes a sprite per wheel, registers each as a dynamic
 * texture and caches the result per type. Each frame DRAW tints those sprites from the truck's
 * VehicleDamage, places the seat marks from seatMarks() and draws a ten-cell structure bar with a
 * percentage. Every mask is a row-major boolean array of sw*sh supersampled pixels, SS of them per
 * texture pixel each way.
 */
package com.ixrebex.vettura.client.vehicle;

import com.ixrebex.vettura.Vettura;
import com.ixrebex.vettura.client.ui.HudLayer;
import com.ixrebex.vettura.client.ui.HudLayout;
import com.ixrebex.vettura.client.ui.UiShapes;
import com.ixrebex.vettura.client.ui.VetturaFonts;
import com.ixrebex.vettura.vehicle.PickupTruckEntity;
import com.ixrebex.vettura.vehicle.VehicleDamage;
import com.ixrebex.vettura.vehicle.VehicleLayout;
import com.ixrebex.vettura.vehicle.VehicleType;
import com.ixrebex.vettura.vehicle.physics.VehicleSpec;
import com.ixrebex.vextris.client.VextrisMeshes;
import com.ixrebex.vextris.mesh.MeshLayer;
import com.ixrebex.vextris.mesh.MeshModel;
import com.ixrebex.vextris.mesh.MeshPart;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.IntStream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

import org.jetbrains.annotations.Nullable;

/**
 * The vehicle damage panel in the bottom-left corner: a top-down silhouette of the truck the player
 * rides, with its panel zones, tyres and seat marks tinted by {@link VehicleDamage}, and a structure
 * bar with a percentage below it. Layout (position, scale, visibility) is handled by {@link HudLayout}.
 */
@EventBusSubscriber(modid = "vettura", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class VehicleDamageHud {
    private VehicleDamageHud() {}

    /**
     * Runs once while GUI layers are registered; placing the layer above the vanilla hotbar makes
     * the panel draw over it.
     */
    @SubscribeEvent
    public static void register(RegisterGuiLayersEvent event) {
        event.registerAbove(VanillaGuiLayers.HOTBAR, Vettura.id("vehicle_damage"), OVERLAY.layer());
    }

    /** The panel as placed by the HUD layout. */
    static final HudLayer OVERLAY = (gui, g, partialTick, width, height) ->
        HudLayout.draw(HudLayout.Element.DAMAGE, VehicleDamageHud.DRAW, gui, g, partialTick, width, height);

    // ---- the panel ------------------------------------------------------------------------------------------------------

    /** Supersampling factor of the baked masks. */
    private static final int SS = 4;
    /** Target height of the baked canvas in texture pixels. */
    private static final int TEX_H = 300;
    /** Bounds of the texture pixels per vehicle block. */
    private static final float MIN_PPB = 24f, MAX_PPB = 160f;
    /** The largest on-screen silhouette, and its distance to the screen edges. */
    private static final float MAX_H = 74f, MAX_W = 52f, MARGIN = 8f;
    /** Alpha of the body wash. */
    private static final float WASH_A = 0.45f;
    /** A zone glows red below this life, between these alphas. */
    private static final float ZONE_SOUND = 0.9f, GLOW_A0 = 0.3f, GLOW_A1 = 0.85f;
    /** Gap between neighbouring zones, in screen pixels. */
    private static final float ZONE_GAP = 1.4f;
    /** Glow reach in screen pixels, and where the grid rows and columns are cut. */
    private static final float ZONE_GLOW = 0.75f, ROW_CUT = 0.55f, COL_CUT = 0.4f;

    /** One type's baked panel: canvas size, scale, the wash, the zone and wheel sprites with their
     *  rectangles, and the body profile when the pack has no outline of its own. */
    private record Silhouette(int w, int h, float ppb, float x0, float z0, float scale, float left,
        float right, ResourceLocation fill, ResourceLocation[] zones, ResourceLocation[] glows,
        int[][] zoneAt, ResourceLocation[] wheels, int[][] wheelAt, @Nullable Profile body) {}

    /** Each damage zone's {column, row} in the 3x3 panel grid, clockwise from the front centre. */
    private static final int[][] ZONE_CELL =
        {{1, 0}, {2, 0}, {2, 1}, {2, 2}, {1, 2}, {0, 2}, {0, 1}, {0, 0}};

    // ---- the panel's geometry --------------------------------------------------------------------------

    /** Cells in the structure bar. */
    private static final int BAR_CELLS = 10;

    /**
     * Keyed by identity; nothing in this class ever removes an entry, so each type is baked at
     * most once and later frames reuse its textures.
     */
    private static final Map<VehicleType, Silhouette> SILHOUETTES = new IdentityHashMap<>();
    /**
     * Types whose bake threw; ready() answers null for them at once and never bakes them again.
     */
    private static final Set<VehicleType> FAILED = new HashSet<>();

    /** Gap above the structure bar, its height and its least width. */
    private static final float BAR_GAP = 5f, BAR_H = 3f, BAR_MIN = 40f;
    /** Tyre width when the wheel model gives none, and the widest bike tyre. */
    private static final float TYRE_W = 0.24f, BIKE_TYRE_W = 0.14f;
    /** Seat mark size per block and its screen-pixel bounds. */
    private static final float SEAT_SIZE = 0.16f, SEAT_MIN = 2.5f, SEAT_MAX = 3.5f;
    /** Snapping tolerances of seat rows and columns, and the share of the median row gap that still counts as even. */
    private static final double ROW_SNAP = 0.25, COL_SNAP = 0.16, EVEN = 0.25;
    /** Body length past the tyres, and room beside them. */
    private static final float PAST_TYRE = 0.08f, BIKE_PAST_TYRE = 0.2f, TYRE_ROOM = 0.08f;
    /** Smoothing reach along the body, in blocks. */
    private static final float SMOOTH_ALONG = 0.35f;
    /** Largest end rounding, and its share of the body's half-width. */
    private static final float END_ROUND = 0.5f, END_SHARE = 0.55f;

    // ---- wheels ------------------------------------------------------------------------------------------------------

    /** End rounding share of a bike's half-width. */
    private static final float BIKE_END_SHARE = 0.35f;
    /** Outline and edge widths in screen pixels, and the edge's coverage. */
    private static final float OUTLINE = 1.2f, EDGE = 0.9f, EDGE_A = 0.55f;
    /**
     * Plain 0xRRGGBB colours with no alpha byte; tint() splits them into channels and takes the
     * alpha separately.
     */
    private static final int GREEN = 0x5FD35A, WHITE = 0xE8E4DC, RED = 0xD9483A, DARK_RED = 0x7A1E18, RIM = 0x0C0C0C;

    /**
     * Draws nothing unless the GUI is visible, the player rides a PickupTruckEntity and that
     * type's silhouette is baked; sprites are drawn in canvas pixels under a pose that is
     * translated to the panel corner and scaled to screen size.
     */
    private static final HudLayer DRAW = (gui, g, partialTick, width, height) -> {
        Minecraft mc = Minecraft.getInstance();
        if (mc.options.hideGui || mc.player == null) return;
        if (!(mc.player.getVehicle() instanceof PickupTruckEntity truck)) return;
        Silhouette sil = ready(truck.vehicleType());
        if (sil == null) return;
        VehicleDamage d = truck.damage();
        // X0 and Z0 are the canvas origin in blocks, and k is screen pixels per block: with ppb 40
        // and scale 0.25, one block spans 10 screen pixels.
        float X0 = sil.x0(), Z0 = sil.z0(), scale = sil.scale();
        float h = sil.h() * scale, k = sil.ppb() * scale;
        float outL = sil.left() * scale, outR = sil.right() * scale, w = outR - outL;
        // Any life above zero shows at least 1%, so a body at 0.004 reads 1%; only zero or less
        // reads 0%.
        String pct = (d.body() > 0 ? Math.max(1, Math.round(d.body() * 100)) : 0) + "%";
        float barW = Math.max(BAR_MIN, w);
        float px = MARGIN;
        // The row under the silhouette reserves 8 pixels rather than BAR_H, because the percentage
        // text is taller than the 3-pixel bar.
        float py = height - MARGIN - (h + BAR_GAP + Math.max(BAR_H, 8f)); // the percentage is taller than the bar
        // When the bar is wider than the silhouette, the silhouette is centred over it, and
        // subtracting outL starts the leftmost body or tyre pixel at that spot rather than the
        // canvas edge: a bar 40 wide with a silhouette 30 wide insets it by 5.
        float x = px + (barW - w) / 2 - outL, y = py;
        boolean wrecked = d.wrecked();
        long now = System.currentTimeMillis();
        // When wrecked, the brightness swings between 0.3 and 1.0, with a period of about one
        // second (2π·160 ms).
        float blink = wrecked ? 0.65f + 0.35f * (float) Math.sin(now / 160.0) : 1f;
        int body = wrecked ? DARK_RED : health(d.body());
        RenderSystem.enableBlend();
        g.pose().pushPose();
        g.pose().translate(x, y, 0f);
        g.pose().scale(scale, scale, 1f);
        // The wash texture is white with coverage as alpha, so this tint turns it into a
        // near-black shadow at 0.45 alpha.
        tint(g, 0x101010, 1f, WASH_A);
        g.blit(sil.fill(), 0, 0, 0f, 0f, sil.w(), sil.h(), sil.w(), sil.h());
        // Wheels are drawn before the zones so the outline zones lie over the tyres; a wheel whose
        // mask came out empty has no sprite and is skipped.
        for (int i = 0; i < sil.wheels().length; i++) {
            if (sil.wheels()[i] == null) continue;
            // A lost wheel is a faint white ghost, and a flat one pulses red between alpha 0.2 and
            // 1.0 (period about 1.26 s); otherwise the tyre takes its health colour.
            if (d.lostWheel(i)) tint(g, WHITE, 1f, 0.22f);
            else if (d.flat(i)) tint(g, RED, 1f, 0.6f + 0.4f * (float) Math.sin(now / 200.0));
            else tint(g, health(d.tyre(i)), 1f, 1f);
            blit(g, sil.wheels()[i], sil.wheelAt()[i]);
        }
        // Zones are matched to sprites by ordinal, the same order ZONE_CELL uses when the outline
        // is cut.
        for (VehicleDamage.Zone zone : VehicleDamage.Zone.values()) {
            int z = zone.ordinal();
            if (sil.zones()[z] == null) continue;
            float left = d.zone(zone);
            // A wrecked truck blinks every zone red together and draws no glows.
            if (wrecked) {
                tint(g, RED, blink, 1f);
            } else if (left < ZONE_SOUND) { // a glow that strengthens as the zone wears down
                // At 0.45 life the fraction is 1 − 0.45/0.9 = 0.5 and the glow alpha is 0.575; at
                // zero life it reaches 0.85. The zone itself is then drawn solid red over its
                // glow.
                tint(g, RED, 1f, Mth.lerp(1 - left / ZONE_SOUND, GLOW_A0, GLOW_A1));
                blit(g, sil.glows()[z], sil.zoneAt()[z]);
                tint(g, RED, 1f, 1f);
            } else {
                tint(g, WHITE, 1f, 1f);
            }
            blit(g, sil.zones()[z], sil.zoneAt()[z]);
        }
        // The colour is reset so later GUI drawing is not tinted, and popping the pose returns to
        // plain screen coordinates, which the seat marks and bar compute themselves.
        g.setColor(1f, 1f, 1f, 1f);
        g.pose().popPose();

        // Seat marks: the player's seat green, other occupied seats white
        VehicleLayout.Seat[] seats = truck.layout().seats;
        // One {f, r} pair per seat in blocks, f along the body and r across it, after snapping.
        double[][] at = seatMarks(seats);
        // The player's own seat is marked even when seated(i) does not report it.
        int mine = truck.seatOf(mc.player);
        // The mark grows with k but stays between 2.5 and 3.5 screen pixels.
        float m = Mth.clamp(SEAT_SIZE * k, SEAT_MIN, SEAT_MAX);
        // The smallest Chebyshev distance, in blocks, between any two marks; with fewer than two
        // seats it stays at MAX_VALUE and does not limit the size.
        double gap = Double.MAX_VALUE;
        for (int i = 0; i < at.length; i++)
            for (int j = i + 1; j < at.length; j++)
                gap = Math.min(gap, Math.max(Math.abs(at[i][1] - at[j][1]), Math.abs(at[i][0] - at[j][0])));
        // Marks 0.3 blocks apart at k = 10 are limited to 0.75 × 3 = 2.25 pixels, and never shrink
        // below 2.
        if (gap < Double.MAX_VALUE) m = Math.max(2f, Math.min(m, (float) (gap * k) * 0.75f)); // marks never touch
        for (int i = 0; i < seats.length; i++) {
            if (i != mine && !truck.seated(i)) continue;
            float r = (float) at[i][1];
            // Only the profile-drawn body is known here; with a pack outline, body is null and the
            // mark is not clamped.
            if (sil.body() != null) { // keep the mark inside the drawn body
                // The half-width at this seat's f, less a 2.2-pixel margin and half the mark, in
                // blocks; when that leaves nothing positive, the mark is left unclamped.
                float lim = sil.body().at((float) at[i][0]) - (2.2f + m / 2) / k;
                if (lim > 0) r = Mth.clamp(r, -lim, lim);
            }
            // r maps to screen x and f to canvas z, which runs the other way (Z0 is −f1, so the
            // front is at the top); subtracting m/2 centres the mark.
            float sx = x + (r - X0) * k - m / 2, sy = y + ((float) -at[i][0] - Z0) * k - m / 2;
            // A dark disc 0.9 pixels larger on each side rims the mark; the corner radius of half
            // the size makes both round.
            UiShapes.fill(g, sx - 0.9f, sy - 0.9f, m + 1.8f, m + 1.8f, (m + 1.8f) / 2, RIM, 0.8f);
            UiShapes.fill(g, sx, sy, m, m, m / 2, i == mine ? GREEN : WHITE, 1f);
        }

        // The structure bar and its percentage
        float by = y + h + BAR_GAP;
        // The dark slot behind the cells, one pixel larger all round.
        UiShapes.fill(g, px - 1, by - 1, barW + 2, BAR_H + 2, 1.2f, RIM, 0.55f);
        // Like the percentage, any life lights at least one cell: 0.34 lights round(3.4) = 3, and
        // 0.01 still lights 1.
        int lit = d.body() > 0 ? Math.max(1, Math.round(d.body() * BAR_CELLS)) : 0;
        // Ten cells with nine 1-pixel gaps share the bar: a 40-pixel bar gives cells 3.1 pixels
        // wide.
        float cell = (barW - (BAR_CELLS - 1)) / BAR_CELLS;
        for (int i = 0; i < BAR_CELLS; i++) {
            float bx = px + i * (cell + 1);
            if (i < lit) UiShapes.fill(g, bx, by, cell, BAR_H, 0.6f, body, 0.95f);
            else UiShapes.fill(g, bx, by, cell, BAR_H, 0.6f, WHITE, 0.16f);
        }
        // The percentage sits 4 pixels right of the bar, roughly centred on it vertically, red
        // when wrecked and otherwise in the bar's colour.
        DashDraw.text(g, VetturaFonts.font(), pct, px + barW + 4, by + BAR_H / 2 - 3.4, 0.95f,
            wrecked ? RED : body, 1f, -1, true);
    };

    /** Below this life a part reads red. */
    private static final float REDLINE = 0.4f;

    /**
     * Every baked sprite is exactly the size of its rectangle {x, y, w, h}, so the blit copies it
     * 1:1 in canvas pixels.
     */
    private static void blit(GuiGraphics g, ResourceLocation tex, int[] at) {
        g.blit(tex, at[0], at[1], 0f, 0f, at[2], at[3], at[2], at[3]);
    }

    /** Set the blit tint: a colour at a brightness, at an alpha. */
    private static void tint(GuiGraphics g, int rgb, float k, float alpha) {
        // k scales only the colour channels, so blinking darkens a sprite without changing its
        // alpha.
        g.setColor(((rgb >> 16) & 0xFF) / 255f * k, ((rgb >> 8) & 0xFF) / 255f * k, (rgb & 0xFF) / 255f * k, alpha);
    }

    /**
     * Where the seat marks sit on the outline, {f, r} per seat: rows and columns that nearly line up
     * are snapped to their mean, and with three or more rows, runs of rows whose gaps are close to the
     * median gap are spaced evenly.
     */
    static double[][] seatMarks(VehicleLayout.Seat[] seats) {
        int n = seats.length;
        double[] f = new double[n], r = new double[n];
        for (int i = 0; i < n; i++) { f[i] = seats[i].f(); r[i] = seats[i].r(); }
        // Rows are snapped first, across all seats, so the count below sees each row's final
        // value.
        snap(f, null, ROW_SNAP);
        boolean[] narrow = new boolean[n];
        for (int i = 0; i < n; i++) { // columns snap only in rows of at most three seats
            int c = 0;
            for (int j = 0; j < n; j++) if (f[j] == f[i]) c++;
            // c counts the seats in this seat's row, itself included; exact equality works because
            // snapped rows share one computed mean.
            narrow[i] = c <= 3;
        }
        snap(r, narrow, COL_SNAP);
        // The distinct row values in ascending order; binarySearch below relies on this order.
        double[] rows = Arrays.stream(f).distinct().sorted().toArray();
        if (rows.length >= 3) {
            double[] gaps = new double[rows.length - 1];
            for (int i = 0; i < gaps.length; i++) gaps[i] = rows[i + 1] - rows[i];
            double[] sorted = gaps.clone();
            Arrays.sort(sorted);
            // Gaps {1.0, 1.1, 2.0} give a median of 1.1, and a gap counts as even within 0.275 of
            // it.
            double med = sorted.length % 2 == 1 ? sorted[sorted.length / 2]
                : (sorted[sorted.length / 2 - 1] + sorted[sorted.length / 2]) / 2;
            double[] even = rows.clone();
            // Rows 0, 1.0, 1.8, 3.0 have gaps 1.0, 0.8, 1.2, a median of 1.0 and a tolerance of
            // 0.25, so one run covers all three; the ends stay and the inner rows move to 1.0 and
            // 2.0. A gap off the median breaks a run and moves nothing.
            for (int a = 0; a < gaps.length; ) { // maximal run of rows chained at ~the median gap
                if (Math.abs(gaps[a] - med) > EVEN * med) { a++; continue; }
                int b = a;
                while (b + 1 < gaps.length && Math.abs(gaps[b + 1] - med) <= EVEN * med) b++;
                for (int i = a + 1; i <= b; i++) // spread the run's inner rows evenly
                    even[i] = rows[a] + (rows[b + 1] - rows[a]) * (i - a) / (b + 1 - a);
                a = b + 1;
            }
            // Each snapped f is one of the values rows was built from, so the search finds it
            // exactly.
            for (int i = 0; i < n; i++) f[i] = even[Arrays.binarySearch(rows, f[i])];
        }
        // Fresh arrays are returned; the seats themselves are not changed.
        double[][] at = new double[n][];
        for (int i = 0; i < n; i++) at[i] = new double[] {f[i], r[i]};
        return at;
    }

    /** Snap the values (all, or those marked in use) that sit within the tolerance of their sorted
     *  neighbour to their group's mean. */
    private static void snap(double[] v, boolean[] use, double tol) {
        // Means are taken from the copy o, so values already written into v do not affect later
        // groups; idx holds the indices in use, sorted by value.
        double[] o = v.clone();
        int[] idx = IntStream.range(0, v.length).filter(i -> use == null || use[i]).boxed()
            .sorted(java.util.Comparator.comparingDouble(j -> o[j])).mapToInt(Integer::intValue).toArray();
        // Groups chain: each value joins its sorted neighbour when they are closer than tol, so a
        // group can span more than tol. With tol 0.25, 0, 0.2 and 0.4 all become 0.2. The last
        // group is written when e reaches the end; with no values in use, the loop does not run.
        for (int s = 0, e = 1; e <= idx.length; e++) {
            if (e < idx.length && o[idx[e]] - o[idx[e - 1]] < tol) continue;
            double sum = 0;
            for (int i = s; i < e; i++) sum += o[idx[i]];
            for (int i = s; i < e; i++) v[idx[i]] = sum / (e - s);
            s = e;
        }
    }

    /** White while at least {@link #REDLINE} is left, red below. */
    private static int health(float left) {
        // Exactly 0.4 still reads white.
        return left >= REDLINE ? WHITE : RED;
    }

    // ---- silhouette ---------------------------------------------------------------------------------------------------

    /**
     * The type's silhouette, baked once and cached: the body wash (coverage as alpha on white), the
     * outline cut into panel zone sprites with their glows, and the wheel sprites. Null while the
     * wheel mesh is still loading, and for good once a bake has failed.
     */
    private static Silhouette ready(VehicleType type) {
        Silhouette done = SILHOUETTES.get(type);
        if (done != null) return done;
        if (FAILED.contains(type)) return null;
        // tyreSize() reads the wheel mesh, so the bake waits for it; pending() also starts the
        // load.
        if (pending(type.asset("geo/", "_wheel.geo.json"))) return null; // not baked yet: retry next frame
        // The pack image is only read here and is closed in the finally block whether the bake
        // succeeds or throws.
        NativeImage own = own(type);
        try {
            VehicleSpec spec = type.spec;
            boolean bike = spec.singleTrack;
            float[] tyre = tyreSize(type);
            // With no wheel-mesh extent the tyre is 0.24 blocks wide, and a bike's tyre is capped
            // at 0.14.
            float tyreW = tyre != null ? tyre[0] : TYRE_W;
            if (bike) tyreW = Math.min(tyreW, BIKE_TYRE_W);
            // The extents: the body profile, widened to the pack's outline area when it has one
            Profile body = profile(type, tyreW);
            // The profile runs along f, and canvas z is −f, so the front (f1) becomes the top edge
            // Z0; the body spans ±most across.
            float X1 = body.most(), Z0 = -body.f1(), Z1 = -body.f0();
            float[] area = type.hudArea != null ? type.hudArea : outermost(type, tyreW);
            float X0 = -X1;
            // With a pack outline the canvas also grows to cover that image's whole area, so every
            // image pixel lands on the canvas.
            if (own != null) { X0 = Math.min(X0, area[0]); Z0 = Math.min(Z0, area[1]);
                X1 = Math.max(X1, area[2]); Z1 = Math.max(Z1, area[3]); }
            // A 0.15-block border on every side keeps the outline, rims and glows off the canvas
            // edge.
            X0 -= 0.15f; X1 += 0.15f; Z0 -= 0.15f; Z1 += 0.15f;
            // Aims for a canvas about 300 pixels tall: a body 5.3 blocks long with its border
            // gives about 56.6 pixels per block, and a 1.5-block one is clamped from 200 down to
            // 160.
            float ppb = Mth.clamp(TEX_H / (Z1 - Z0), MIN_PPB, MAX_PPB);
            // Here k is supersampled pixels per block, unlike the screen-pixel k in DRAW.
            float k = ppb * SS;
            int w = Math.round((X1 - X0) * ppb), h = Math.round((Z1 - Z0) * ppb);
            int sw = w * SS, sh = h * SS;
            boolean[] in = new boolean[sw * sh];
            boolean[] line = null;
            if (own != null) { // the pack's outline sheet, sampled over its area
                line = new boolean[sw * sh];
                int iw = own.getWidth(), ih = own.getHeight();
                for (int Y = 0; Y < sh; Y++)
                    for (int X = 0; X < sw; X++) {
                        // Each supersampled pixel's centre in blocks is mapped into the image over
                        // its area; a pixel off the image stays empty, and one whose alpha passes
                        // the fixed threshold counts as outline.
                        float mx = X0 + (X + 0.5f) / k, mz = Z0 + (Y + 0.5f) / k;
                        int u = (int) Math.floor((mx - area[0]) / (area[2] - area[0]) * iw);
                        int v = (int) Math.floor((mz - area[1]) / (area[3] - area[1]) * ih);
                        if (u >= 0 && v >= 0 && u < iw && v < ih) line[Y * sw + X] = (own.getPixelRGBA(u, v) >>> 24) > 76;
                    }
                in = filled(line, sw, sh, SS); // the outline ring filled in
            } else { // Vettura's own: a horizontal fill to the profile's half width
                // Each row's z is turned back into f to read the profile; a half-width of zero or
                // less means the row is off the body.
                for (int Y = 0; Y < sh; Y++) {
                    float half = body.at(-(Z0 + (Y + 0.5f) / k));
                    if (half <= 0) continue;
                    for (int X = 0; X < sw; X++)
                        if (Math.abs(X0 + (X + 0.5f) / k) <= half) in[Y * sw + X] = true;
                }
            }
            // Body bounds in texture pixels; an empty body falls back to the whole canvas.
            int[] box = bounds(in, sw, sh);
            if (box == null) box = new int[] {0, 0, w, h};
            // The wheels: a pill per tyre (two for a dual pair); the panel's width takes them in
            boolean[][] wheelIn = new boolean[spec.wheels][];
            // The panel's left and right edges start at the body and widen to take in every tyre;
            // DRAW uses them to size and centre the panel.
            float left = box[0], right = box[0] + box[2];
            for (int i = 0; i < spec.wheels; i++) {
                boolean[] m = wheelIn[i] = new boolean[sw * sh];
                // An axle is found only when axleOf covers this wheel; without one, the wheel is
                // single.
                var axle = spec.axleOf != null && i < spec.axleOf.length ? spec.axles[spec.axleOf[i]] : null;
                float hx = (float) spec.hubX[i], hz = (float) spec.hubZ[i], len = (float) (2 * spec.wheelRadius[i]);
                // A dual gap of 0.3 with tyres 0.3 wide narrows each tyre to 0.255, which leaves
                // 0.045 between the pair.
                float gap = !bike && axle != null && spec.dual[i] ? (float) axle.dualGap : 0;
                float tw = gap > 0 ? Math.min(tyreW, gap * 0.85f) : tyreW; // no tyre overlaps its fellow
                for (float off : gap > 0 ? new float[] {-gap / 2, gap / 2} : new float[] {0f})
                    pill(m, sw, sh, (hx + off - tw / 2 - X0) * k, (hz - len / 2 - Z0) * k,
                        (hx + off + tw / 2 - X0) * k, (hz + len / 2 - Z0) * k);
                int[] r = bounds(m, sw, sh);
                if (r != null) { left = Math.min(left, r[0]); right = Math.max(right, r[0] + r[2]); }
            }
            // The screen scale, and s: supersampled pixels per screen pixel
            float scale = Math.min(MAX_H / h, MAX_W / (right - left)), s = SS / scale;
            // Radius of the dark rim on zone and wheel sprites, in supersampled pixels and never
            // below 1.
            int edge = Math.max(1, Math.round(EDGE * s));
            // A pack outline is already a line; the profile body gets a ring 1.2 screen pixels
            // wide, which is about 19 supersampled pixels at s ≈ 16.
            if (line == null) { // the outline: the body minus its eroded interior
                boolean[] inside = grow(in, sw, sh, Math.max(1, Math.round(OUTLINE * s)), true);
                line = new boolean[sw * sh];
                for (int q = 0; q < in.length; q++) line[q] = in[q] && !inside[q];
            }
            // Texture ids are keyed by the type id
            String name = type.id.getNamespace() + "_" + type.id.getPath();

            // The wash: the body's coverage per texture pixel
            NativeImage wash = new NativeImage(w, h, true);
            // Each texture pixel counts its 16 subpixels: 8 of them inside gives alpha round(255 ×
            // 8/16) = 128 on white.
            for (int y = 0; y < h; y++)
                for (int x = 0; x < w; x++) {
                    int c = 0;
                    for (int j = 0; j < SS; j++)
                        for (int i = 0; i < SS; i++)
                            if (in[(y * SS + j) * sw + x * SS + i]) c++;
                    wash.setPixelRGBA(x, y, (Math.round(255 * c / (float) (SS * SS))) << 24 | 0xFFFFFF);
                }
            // Texture ids carry the type's namespace and path, so two types never share a texture.
            ResourceLocation fill = register("dynamic/vehicle_top_fill_" + name, wash);

            // The zones: the outline cut into a 3x3 grid, with gaps along the cuts; the middle row's
            // centre cell goes to the side it lies on
            int zones = VehicleDamage.Zone.values().length;
            // cell[row][col] holds a zone index; the centre cell stays −1 because no zone claims
            // it.
            int[][] cell = new int[3][3];
            for (int[] c : cell) java.util.Arrays.fill(c, -1);
            for (int z = 0; z < zones; z++) cell[ZONE_CELL[z][1]][ZONE_CELL[z][0]] = z;
            // mid is the centre line x = 0 in supersampled pixels, and halfW is the body's wider
            // side from it, so the column cuts lie symmetric about the centre line.
            float mid = (0 - X0) * k, halfW = Math.max(mid - box[0] * SS, (box[0] + box[2]) * SS - mid);
            // cy and halfL are the centre and half-length of the body box, scaled from texture
            // pixels by SS; cut is half the gap width.
            float cy = (box[1] + box[3] / 2f) * SS, halfL = box[3] * SS / 2f, cut = ZONE_GAP * s / 2;
            // Row cuts lie 55% of the half-length before and after the centre, and column cuts 40%
            // of the half-width each side.
            float rowF = cy - ROW_CUT * halfL, rowR = cy + ROW_CUT * halfL;
            float colL = mid - COL_CUT * halfW, colR = mid + COL_CUT * halfW;
            boolean[][] piece = new boolean[zones][sw * sh];
            for (int q = 0; q < line.length; q++) {
                if (!line[q]) continue;
                float X = q % sw + 0.5f, Y = q / sw + 0.5f;
                // Row 0 is the front, at the top of the canvas, and row 2 the rear.
                int row = Y < rowF ? 0 : Y > rowR ? 2 : 1, col = X < colL ? 0 : X > colR ? 2 : 1;
                // Row cuts cross the whole width; column cuts apply only in the front and rear
                // rows, so each middle-row side zone runs unbroken to the centre line.
                if (Math.abs(Y - rowF) < cut || Math.abs(Y - rowR) < cut // the gaps between zones
                    || (row != 1 && (Math.abs(X - colL) < cut || Math.abs(X - colR) < cut))) continue;
                int z = cell[row][col];
                // A middle-row pixel in the centre column goes to the left or right zone by its
                // side of the centre line.
                if (z < 0) z = cell[1][X < mid ? 0 : 2];
                piece[z][q] = true;
            }
            ResourceLocation[] zoneTex = new ResourceLocation[zones], glowTex = new ResourceLocation[zones];
            int[][] zoneAt = new int[zones][];
            int glow = Math.max(1, Math.round(ZONE_GLOW * s));
            // The padding in texture pixels rounds the larger radius up and adds one: an edge of
            // 15 and a glow of 12 at SS 4 give 4 + 1 = 5.
            int pad = (Math.max(edge, glow) + SS - 1) / SS + 1; // room for the edge and the glow
            for (int z = 0; z < zones; z++) {
                // A zone left with no pixels gets no sprite, and DRAW skips it.
                int[] r = bounds(piece[z], sw, sh);
                if (r == null) continue;
                zoneAt[z] = margin(r, pad, w, h);
                // The zone sprite is white over its pixels, with its dilated ring as the darker
                // rim.
                zoneTex[z] = register("dynamic/vehicle_top_zone" + z + "_" + name,
                    part(piece[z], grow(piece[z], sw, sh, edge, false), sw, zoneAt[z]));
                // The glow is the zone dilated by the glow radius, with no rim; DRAW tints it red
                // beneath the zone.
                glowTex[z] = register("dynamic/vehicle_top_glow" + z + "_" + name,
                    part(grow(piece[z], sw, sh, glow, false), null, sw, zoneAt[z]));
            }
            // The wheel sprites, each with a dark edge
            ResourceLocation[] wheelTex = new ResourceLocation[spec.wheels];
            int[][] wheelAt = new int[spec.wheels][];
            // Wheel sprites need room only for the rim, not for a glow.
            int wheelPad = (edge + SS - 1) / SS + 1;
            for (int i = 0; i < spec.wheels; i++) {
                int[] r = bounds(wheelIn[i], sw, sh);
                if (r == null) continue;
                wheelAt[i] = margin(r, wheelPad, w, h);
                wheelTex[i] = register("dynamic/vehicle_top_wheel" + i + "_" + name,
                    part(wheelIn[i], grow(wheelIn[i], sw, sh, edge, false), sw, wheelAt[i]));
            }
            // The body profile is kept only when no pack outline was drawn, because DRAW clamps
            // seat marks to it.
            Silhouette sil = new Silhouette(w, h, ppb, X0, Z0, scale, left, right, fill, zoneTex,
                glowTex, zoneAt, wheelTex, wheelAt, own == null ? body : null);
            SILHOUETTES.put(type, sil);
            return sil;
        } catch (RuntimeException e) { // a failed bake is not retried
            // Only RuntimeExceptions are caught; the type is recorded as failed and later calls
            // return null without baking again.
            FAILED.add(type);
            Vettura.LOGGER.error("Vehicle HUD: the silhouette of {} could not be drawn", type.id, e);
            return null;
        } finally {
            if (own != null) own.close();
        }
    }

    // ---- the body's profile -------------------------------------------------------------------------------------------

    /** A body's half-width sampled evenly from f0 to f1, and its largest half-width. */
    private record Profile(float f0, float f1, float[] half, float most) {
        /** The half-width at a coordinate (f), interpolated; 0 off the body. */
        float at(float f) {
            // Off the body the half-width is 0, which callers read as outside.
            if (f < f0 || f > f1) return 0;
            // t is a fractional sample index: halfway along a 160-sample profile gives 79.5,
            // halfway between samples 79 and 80.
            float t = (f - f0) / (f1 - f0) * (half.length - 1);
            // Capping i at length − 2 keeps i + 1 in range, so at f1 itself t − i is 1 and the
            // last sample is returned.
            int i = Math.min(half.length - 2, (int) t);
            return Mth.lerp(t - i, half[i], half[i + 1]);
        }
    }

    /** Samples along the body. */
    private static final int STEPS = 160;

    /**
     * The body's half-width along its length, from its layout boxes and its wheels' tyres, smoothed
     * along the length and rounded at both ends.
     */
    private static Profile profile(VehicleType type, float tyreW) {
        VehicleLayout l = type.layout;
        VehicleSpec spec = type.spec;
        boolean bike = spec.singleTrack;
        // how far the body reaches past the tyres
        float past = bike ? BIKE_PAST_TYRE : PAST_TYRE;
        // The length runs from the rearmost to the frontmost body box.
        float f0 = Float.MAX_VALUE, f1 = -Float.MAX_VALUE;
        for (VehicleLayout.Box b : l.body) { f0 = Math.min(f0, (float) b.f0()); f1 = Math.max(f1, (float) b.f1()); }
        // With no body boxes the minimum and maximum never cross, which picks the declared rear
        // and front instead.
        if (f1 < f0) { f0 = (float) l.rear; f1 = (float) l.front; } // no body boxes: the declared extent
        // The hub's canvas z is negated to give its f; the length then takes in every tyre plus
        // the margin past it.
        for (int i = 0; i < spec.wheels; i++) { // the whole tyre, with a little room past it
            float hf = (float) -spec.hubZ[i], r = (float) spec.wheelRadius[i];
            f0 = Math.min(f0, hf - r - past);
            f1 = Math.max(f1, hf + r + past);
        }
        float[] half = new float[STEPS];
        float most = 0;
        for (int i = 0; i < STEPS; i++) {
            float f = f0 + (f1 - f0) * i / (STEPS - 1);
            // Each sample takes the widest box over it, the larger of its two side edges by
            // absolute value.
            for (VehicleLayout.Box b : l.body)
                if (f >= b.f0() - 1e-3 && f <= b.f1() + 1e-3) // boxes that just touch count
                    half[i] = Math.max(half[i], (float) Math.max(Math.abs(b.r0()), Math.abs(b.r1())));
            most = Math.max(most, half[i]);
        }
        // A layout whose boxes give no width falls back to its declared half-width, at least 0.3.
        if (most <= 0) { most = (float) Math.max(0.3, l.halfWidth); }
        for (int i = 0; i < STEPS; i++) if (half[i] <= 0) half[i] = most * 0.6f; // gaps in the boxes: never a hole
        // The body is at least as wide as the tyres beside it
        for (int i = 0; i < spec.wheels; i++) {
            var axle = spec.axleOf != null && i < spec.axleOf.length ? spec.axles[spec.axleOf[i]] : null;
            float hf = (float) -spec.hubZ[i], r = (float) spec.wheelRadius[i];
            float gap = !bike && axle != null && spec.dual[i] ? (float) axle.dualGap : 0;
            // A hub 0.8 out with a single 0.24 tyre needs 0.8 + 0.12 + 0.08 = 1.0 blocks of
            // half-width.
            float need = (float) Math.abs(spec.hubX[i]) + gap / 2 + tyreW / 2 + TYRE_ROOM;
            for (int j = 0; j < STEPS; j++) {
                float f = f0 + (f1 - f0) * j / (STEPS - 1);
                // The width is forced over the tyre's length plus the margin past it, the same
                // reach used to extend the length.
                if (Math.abs(f - hf) <= r + past) half[j] = Math.max(half[j], need);
            }
        }
        // The smoothing reach is a length: about 0.35 blocks either side, whatever the body's length
        int reach = Math.max(1, Math.round(56f / (f1 - f0)));
        float[] t = new float[STEPS];
        // Three passes of a box filter give a smoother, bell-shaped falloff; near the ends the
        // window is clipped and averages fewer samples.
        for (int pass = 0; pass < 3; pass++) { // three box-filter passes
            for (int i = 0; i < STEPS; i++) {
                float sum = 0;
                int a = Math.max(0, i - reach), b = Math.min(STEPS - 1, i + reach);
                for (int j = a; j <= b; j++) sum += half[j];
                t[i] = sum / (b - a + 1);
            }
            // t is scratch space; copying it back makes each pass smooth the result of the
            // previous one.
            System.arraycopy(t, 0, half, 0, STEPS);
        }
        // The peak is measured again after smoothing, which can lower it, so the end rounding and
        // the canvas width use the smoothed value.
        most = 0;
        for (float v : half) most = Math.max(most, v);
        // round both ends with a circular corner
        float rc = Math.min(END_ROUND, most * (bike ? BIKE_END_SHARE : END_SHARE));
        for (int i = 0; i < STEPS; i++) {
            float f = f0 + (f1 - f0) * i / (STEPS - 1), e = Math.min(f - f0, f1 - f);
            // A quarter circle is cut off each end: with rc 0.5 and e 0.1 the root is 0.3, so the
            // half-width drops by 0.2; at e = 0 it drops by the whole rc.
            if (e < rc) half[i] = Math.max(0, half[i] - rc + (float) Math.sqrt(Math.max(0, rc * rc - (rc - e) * (rc - e))));
        }
        return new Profile(f0, f1, half, most);
    }

    /**
     * Bounds {x0, z0, x1, z1} of the body boxes and the tyres; the declared body when those give no
     * area.
     */
    private static float[] outermost(VehicleType type, float tyreW) {
        VehicleSpec spec = type.spec;
        // The result is {x0, z0, x1, z1} in canvas blocks: box sides r map to x, and the box's
        // ends f map to z = −f.
        float x0 = Float.MAX_VALUE, z0 = Float.MAX_VALUE, x1 = -Float.MAX_VALUE, z1 = -Float.MAX_VALUE;
        for (VehicleLayout.Box b : type.layout.body) {
            x0 = Math.min(x0, (float) Math.min(b.r0(), b.r1()));
            x1 = Math.max(x1, (float) Math.max(b.r0(), b.r1()));
            z0 = Math.min(z0, (float) -b.f1());
            z1 = Math.max(z1, (float) -b.f0());
        }
        for (int i = 0; i < spec.wheels; i++) { // the tyres
            var axle = spec.axleOf != null && i < spec.axleOf.length ? spec.axles[spec.axleOf[i]] : null;
            float gap = !spec.singleTrack && axle != null && spec.dual[i] ? (float) axle.dualGap : 0;
            float hx = (float) spec.hubX[i], hz = (float) spec.hubZ[i], r = (float) spec.wheelRadius[i];
            // A dual pair reaches half its gap plus half a tyre beyond its hub on each side.
            x0 = Math.min(x0, hx - gap / 2 - tyreW / 2);
            x1 = Math.max(x1, hx + gap / 2 + tyreW / 2);
            z0 = Math.min(z0, hz - r);
            z1 = Math.max(z1, hz + r);
        }
        // A layout with neither body boxes nor wheels leaves the bounds inverted and also lands
        // here.
        if (x1 <= x0 || z1 <= z0) { // degenerate layout: the declared body
            VehicleLayout l = type.layout;
            // The declared front, negated, gives the top edge z0, and the rear gives z1.
            return new float[] {(float) -l.halfWidth, (float) -l.front, (float) l.halfWidth, (float) -l.rear};
        }
        return new float[] {x0, z0, x1, z1};
    }

    /** Fill a rounded rectangle (a tyre seen from above) into a mask. */
    private static void pill(boolean[] m, int sw, int sh, float x0, float y0, float x1, float y1) {
        // Corners are rounded by 45% of the shorter side, so a narrow tyre reads almost as a
        // capsule.
        float r = 0.45f * Math.min(x1 - x0, y1 - y0);
        // The loops are clipped to the canvas, so a tyre reaching past it is only cut, never
        // written out of range.
        for (int Y = Math.max(0, (int) Math.floor(y0)); Y < Math.min(sh, (int) Math.ceil(y1)); Y++)
            for (int X = Math.max(0, (int) Math.floor(x0)); X < Math.min(sw, (int) Math.ceil(x1)); X++) {
                float cx = X + 0.5f, cy = Y + 0.5f;
                // distance past the inner rectangle, tested against the corner radius
                float dx = Math.max(0, Math.max(x0 + r - cx, cx - (x1 - r)));
                float dy = Math.max(0, Math.max(y0 + r - cy, cy - (y1 - r)));
                // A pixel centre counts when it lies inside the rectangle and within r of the
                // inner rectangle shrunk by r.
                if (cx >= x0 && cx <= x1 && cy >= y0 && cy <= y1 && dx * dx + dy * dy <= r * r)
                    m[Y * sw + X] = true;
            }
    }

    /** Register a baked sprite as a dynamic texture with linear filtering. */
    private static ResourceLocation register(String path, NativeImage image) {
        ResourceLocation id = Vettura.id(path);
        DynamicTexture texture = new DynamicTexture(image);
        // Linear filtering with no mipmaps, so the scaled-down sprites stay smooth.
        texture.setFilter(true, false);
        Minecraft.getInstance().getTextureManager().register(id, texture);
        return id;
    }

    /** Bounds of a supersampled mask, in texture pixels: {x, y, w, h}; null if empty. */
    @Nullable
    private static int[] bounds(boolean[] m, int sw, int sh) {
        // A scan over every set pixel for the smallest and largest column and row.
        int x0 = sw, y0 = sh, x1 = -1, y1 = -1;
        for (int q = 0; q < m.length; q++)
            if (m[q]) { int X = q % sw, Y = q / sw; x0 = Math.min(x0, X); x1 = Math.max(x1, X); y0 = Math.min(y0, Y); y1 = Math.max(y1, Y); }
        if (x1 < 0) return null;
        // The start rounds down to a texture pixel and the width takes in the last partial one:
        // columns 5 to 13 at SS 4 give x 1 and w 3, texture columns 1 to 3.
        return new int[] {x0 / SS, y0 / SS, x1 / SS + 1 - x0 / SS, y1 / SS + 1 - y0 / SS};
    }

    /** A sprite's rectangle: its bounds padded on every side and clamped to the canvas. */
    private static int[] margin(int[] r, int pad, int w, int h) {
        // Padding cannot leave the canvas, and the rectangle is at least 1 by 1.
        int x0 = Math.max(0, r[0] - pad), y0 = Math.max(0, r[1] - pad);
        int x1 = Math.min(w, r[0] + r[2] + pad), y1 = Math.min(h, r[1] + r[3] + pad);
        return new int[] {x0, y0, Math.max(1, x1 - x0), Math.max(1, y1 - y0)};
    }

    /** Bake one part's sprite over a rectangle: the mask is white at full coverage; the optional
     *  rim adds {@link #EDGE_A} coverage without brightness, so it darkens the sprite's edge. */
    private static NativeImage part(boolean[] m, @Nullable boolean[] rim, int sw, int[] r) {
        // Alpha is the subpixel coverage, and the grey level is the white share of that coverage,
        // so the rim darkens edges without lightening the fill.
        NativeImage out = new NativeImage(r[2], r[3], true);
        for (int y = 0; y < r[3]; y++)
            for (int x = 0; x < r[2]; x++) {
                float a = 0, white = 0;
                for (int j = 0; j < SS; j++)
                    for (int i = 0; i < SS; i++) {
                        int X = (r[0] + x) * SS + i, Y = (r[1] + y) * SS + j, q = Y * sw + X;
                        // A rectangle clamped to the canvas can still reach past the supersampled
                        // width or rows, and those subpixels are skipped.
                        if (X < sw && q < m.length) {
                            if (m[q]) { a++; white++; }
                            else if (rim != null && rim[q]) a += EDGE_A;
                        }
                    }
                int A = Math.round(255 * a / (SS * SS)); // alpha is the coverage
                // A pixel half mask and half rim has a = 8 + 4.4 = 12.4 and white = 8, so alpha is
                // 198 and grey round(255 × 8/12.4) = 165; with no coverage the grey is 0.
                int v = a <= 0 ? 0 : Math.round(255 * white / a);
                out.setPixelRGBA(x, y, A << 24 | v << 16 | v << 8 | v);
            }
        return out;
    }

    // ---- textures -----------------------------------------------------------------------------------------------------

    /** The pack's own top-down outline (the type's "_hud.png"); null when absent or unreadable. */
    @Nullable
    private static NativeImage own(VehicleType type) {
        // The outline sheet is looked up beside the type's other entity textures by the "_hud.png"
        // suffix.
        ResourceLocation id = type.asset("textures/entity/vehicle/", "_hud.png");
        Optional<Resource> resource = Minecraft.getInstance().getResourceManager().getResource(id);
        if (resource.isEmpty()) return null;
        // The stream is closed on every path; the image itself is returned open, and the caller
        // must close it.
        try (InputStream in = resource.get().open()) {
            return NativeImage.read(in);
        } catch (IOException e) {
            Vettura.LOGGER.error("Vehicle HUD: {} could not be read; Vettura's own outline is drawn", id, e);
            return null;
        }
    }

    /** True while a geometry's mesh is still on its way from {@link PackMeshesOnDemand}; starts the
     *  load when it has not begun. */
    private static boolean pending(ResourceLocation geometry) {
        // A mesh already in the cache is never pending.
        if (VextrisMeshes.byGeometry(geometry) != null) return false;
        ResourceLocation mesh = PackMeshesOnDemand.meshId(geometry);
        return switch (VextrisMeshes.status(mesh)) {
            // The first call for an unloaded mesh starts its preload and waits; any status other
            // than not loaded or loading counts as not pending, so the bake goes ahead without the
            // mesh.
            case NOT_LOADED -> { VextrisMeshes.preload(mesh); yield true; }
            case LOADING -> true;
            default -> false;
        };
    }

    /** A tyre's width and length from the wheel model's cutout and translucent parts, each capped;
     *  null when the wheel model has no mesh or no extent. */
    @Nullable
    private static float[] tyreSize(VehicleType type) {
        // The same wheel geometry that ready() waited for.
        MeshModel wheel = VextrisMeshes.byGeometry(type.asset("geo/", "_wheel.geo.json"));
        if (wheel == null) return null;
        float x0 = Float.MAX_VALUE, x1 = -Float.MAX_VALUE, z0 = Float.MAX_VALUE, z1 = -Float.MAX_VALUE;
        // Only root bones and their cutout and translucent parts are measured.
        for (var bone : wheel.roots())
            for (MeshLayer layer : new MeshLayer[] {MeshLayer.CUTOUT, MeshLayer.TRANSLUCENT})
                for (MeshPart part : wheel.parts(bone.name(), layer))
                    for (int f = 0; f < part.faceCount(); f++) {
                        int c = part.faceStart(f), e = c + part.faceSize(f);
                        for (; c < e; c++) {
                            x0 = Math.min(x0, part.value(c, 0));
                            x1 = Math.max(x1, part.value(c, 0));
                            z0 = Math.min(z0, part.value(c, 2));
                            z1 = Math.max(z1, part.value(c, 2));
                        }
                    }
        // No vertices, or a flat extent, gives null, and the caller falls back to the default
        // width.
        if (x1 <= x0 || z1 <= z0) return null;
        // Column 0 of each vertex is x, giving the width, and column 2 is z, giving the length;
        // the caps keep a large model from widening the panel without bound.
        return new float[] {Math.min(x1 - x0, 0.6f), Math.min(z1 - z0, 1.6f)};
    }

    // ---- raster ops ----------------------------------------------------------------------------------------------------

    /** The mask with its holes filled: the outline is closed, and everything the exterior flood
     *  cannot reach counts as inside. */
    private static boolean[] filled(boolean[] in, int sw, int sh, int r) {
        // Closing (dilate, then erode by r) bridges breaks in the outline up to about 2r pixels
        // wide, so the flood below cannot leak into the body.
        boolean[] closed = grow(grow(in, sw, sh, r, false), sw, sh, r, true);
        boolean[] out = new boolean[in.length];
        // A pixel is marked out before it is pushed, so each is pushed at most once and a stack of
        // one slot per pixel never overflows.
        int[] stack = new int[in.length];
        int top = 0;
        for (int q = 0; q < in.length; q++) { // flood the exterior inward from the canvas rim
            int X = q % sw, Y = q / sw;
            // Every open pixel on the canvas rim seeds the exterior flood.
            if ((X == 0 || Y == 0 || X == sw - 1 || Y == sh - 1) && !closed[q]) { out[q] = true; stack[top++] = q; }
        }
        while (top > 0) {
            int q = stack[--top], X = q % sw, Y = q / sw;
            // The flood is 4-connected; −1 marks a neighbour that would fall off the canvas.
            for (int p : new int[] {X > 0 ? q - 1 : -1, X < sw - 1 ? q + 1 : -1, Y > 0 ? q - sw : -1, Y < sh - 1 ? q + sw : -1})
                if (p >= 0 && !out[p] && !closed[p]) { out[p] = true; stack[top++] = p; }
        }
        boolean[] f = new boolean[in.length];
        // The original mask is kept as it was, not the closed one, so closing only decides which
        // pixels count as enclosed.
        for (int q = 0; q < in.length; q++) f[q] = in[q] || !out[q]; // in, or enclosed
        return f;
    }

    /** Dilate (or, with shrink, erode) by a square radius: two separable sweeps; r ≤ 0 keeps the mask. */
    private static boolean[] grow(boolean[] a, int sw, int sh, int r, boolean shrink) {
        if (r <= 0) return a;
        // A square window of side 2r + 1 is the same as a row window followed by a column window,
        // so two 1-D sweeps do the work of the full square.
        return sweep(sweep(a, sw, sh, r, true, shrink), sw, sh, r, false, shrink);
    }

    /** One separable pass: a running count over each 1-D window. Erosion treats out of bounds as
     *  empty. */
    private static boolean[] sweep(boolean[] a, int sw, int sh, int r, boolean rows, boolean erode) {
        boolean[] out = new boolean[a.length];
        // A row pass runs along each of the sh rows, and a column pass along each of the sw
        // columns.
        int len = rows ? sw : sh, lines = rows ? sh : sw;
        for (int l = 0; l < lines; l++) {
            int count = 0;
            // The count starts over the window [0, r] of the line's first pixel.
            for (int i = 0; i <= Math.min(r, len - 1); i++) if (a[rows ? l * sw + i : i * sw + l]) count++;
            for (int i = 0; i < len; i++) {
                // size is the window clipped to the line: with r 2 at i 0 the window is 0 to 2,
                // size 3.
                int lo = i - r, hi = i + r, size = Math.min(hi, len - 1) - Math.max(lo, 0) + 1;
                // Dilation keeps any set pixel in the window; erosion needs the whole unclipped
                // window set, so pixels within r of the canvas edge always erode away.
                out[rows ? l * sw + i : i * sw + l] = erode ? (lo >= 0 && hi < len && count == size) : count > 0;
                // The window slides by one: the pixel at lo leaves it and the pixel at hi + 1
                // enters, keeping each line linear in its length.
                if (lo >= 0 && a[rows ? l * sw + lo : lo * sw + l]) count--;
                if (hi + 1 < len && a[rows ? l * sw + hi + 1 : (hi + 1) * sw + l]) count++;
            }
        }
        return out;
    }
}

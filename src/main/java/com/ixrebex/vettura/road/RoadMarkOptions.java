/*
 * Holds the road brush's marking settings, stores them under a "Marks" compound on the item stack,
 * and turns them into line and stamp lists for one road segment. of() and save() round-trip the
 * four fields as bytes and booleans. paint() takes the plan's narrower half-width and lays out the
 * centre line, lane dividers and edge lines. It then asks straight() whether each arrow position
 * near a meeting point lies on a straight stretch, and arrow() picks each lane's pattern.
 */
package com.ixrebex.vettura.road;

import com.ixrebex.vettura.StackTags;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

/**
 * 路面标线的笔刷选项：中线、隔道虚线、路沿白实边与方向箭头。
 * 持久化到笔刷物品的 Marks 标签。
 *
 * @param middle 中线 0 关 / 1 白虚 / 2 白实 / 3 白双 / 4 黄虚 / 5 黄实 / 6 黄双
 * @param lanes  隔道虚线
 * @param edges  路沿白实边
 * @param arrows 箭头 0 关 / 1 按车道 / 2 通长直行 / 3 通长左转 / 4 通长右转 / 5 通长调头
 */
public record RoadMarkOptions(int middle, boolean lanes, boolean edges, int arrows) {
    /**
     * Indexed by middle; paint() adds a centre line only when middle != 0, so entry 0 is never
     * drawn. The order must stay aligned with MIDDLE_NAMES.
     */
    public static final String[] MIDDLES = {
            "", "vettura:line/white_dashed_short", "vettura:line/white_solid",
            "vettura:line/white_double", "vettura:line/yellow_dashed_short",
            "vettura:line/yellow_solid", "vettura:line/yellow_double"};
    public static final String[] MIDDLE_NAMES = {
            "off", "white_dashed", "white_solid", "white_double",
            "yellow_dashed", "yellow_solid", "yellow_double"};
    /**
     * Indexed by arrows; entries 2 to 5 are also used directly as stamp suffixes, while "auto" is
     * replaced per lane by arrow().
     */
    public static final String[] ARROW_NAMES = {
            "off", "auto", "straight", "left", "right", "uturn"};

    private static final String LANE = "vettura:line/white_dashed_short";
    private static final String EDGE = "vettura:line/white_edge";
    /**
     * Prefix only; arrow() supplies the pattern suffix.
     */
    private static final String ARROW = "vettura:stamp/arrow_";

    /** 路沿白实边自路沿向内的偏移（格）。 */
    private static final double EDGE_IN = 0.3;
    /** 车道宽（格），用于计算车道数。 */
    private static final double LANE_W = 3.0;
    /** 箭头半宽（横）/ 半长（纵），单位格。 */
    private static final double ARROW_HALF_ACROSS = 0.75;
    private static final double ARROW_HALF_ALONG = 2.5;
    /** 箭头与衔接口之间的留距（不含箭头半长）。 */
    private static final double ARROW_BACK = 3.0;
    /** 直行判定：弧长 ±4 格内切向偏差不超过约 3°。 */
    private static final double STRAIGHT_REACH = 4.0;
    /**
     * Compared against tangent dot products in straight().
     */
    private static final double STRAIGHT_COS = Math.cos(Math.toRadians(3.0));
    /** 标线坐标取整用的网格分母。 */
    public static final double LINE_ROUND = 5040;
    public static final RoadMarkOptions OFF = new RoadMarkOptions(0, false, false, 0);

    public RoadMarkOptions {
        // floorMod wraps out-of-range values, e.g. middle -1 becomes 6 and 7 becomes 0, so array
        // lookups stay in bounds, including for negative bytes read in of().
        middle = Math.floorMod(middle, MIDDLES.length);
        arrows = Math.floorMod(arrows, ARROW_NAMES.length);
    }

    public static RoadMarkOptions of(ItemStack stack) {
        CompoundTag t = StackTags.get(stack);
        if (t == null || !t.contains("Marks")) return OFF;
        CompoundTag m = t.getCompound("Marks");
        // Stored bytes pass through the compact constructor, so corrupt values are wrapped rather
        // than rejected.
        return new RoadMarkOptions(m.getByte("Middle"),
                m.getBoolean("Lanes"), m.getBoolean("Edges"), m.getByte("Arrows"));
    }

    public void save(ItemStack stack) {
        CompoundTag m = new CompoundTag();
        m.putByte("Middle", (byte) middle);
        m.putBoolean("Lanes", lanes);
        m.putBoolean("Edges", edges);
        m.putByte("Arrows", (byte) arrows);
        // Replaces the whole Marks compound each time.
        StackTags.edit(stack, nbt -> nbt.put("Marks", m));
    }

    /** 是否有任何标线可画。 */
    public boolean any() {
        return middle != 0 || lanes || edges || arrows != 0;
    }

    /**
     * 本段标线：中线、隔道虚线、路沿白实边，以及衔接口前直行段上的车道箭头。
     *
     * @param meetStart 本端衔接口的弧长（NaN=本端不画箭头）
     * @param meetEnd   另端衔接口的弧长（NaN=那端不画箭头）
     */
    public RoadMark.Paint paint(RoadPlan plan, double meetStart, double meetEnd) {
        if (!any()) return RoadMark.Paint.NONE;
        // Using the narrower side keeps the lane layout inside both halves.
        double half = Math.min(plan.half(false), plan.half(true));
        boolean twoWay = middle != 0;
        List<RoadMark.Line> lines = new ArrayList<>();
        if (twoWay) lines.add(RoadMark.Line.middle(MIDDLES[middle], 0));
        // 双向：每侧按 half/LANE_W 分车道；单向：全宽按 2·half/LANE_W 分车道；至少 1 条
        int n = twoWay ? Math.max(1, (int) Math.floor(half / LANE_W))
                : Math.max(1, (int) Math.floor(2 * half / LANE_W));
        if (!lanes) n = 1; // 关隔道线 = 单车道
        double laneW = twoWay ? half / n : 2 * half / n;
        for (int k = 1; k < n; k++)
            if (twoWay) {
                lines.add(RoadMark.Line.middle(LANE, k * laneW));
                lines.add(RoadMark.Line.middle(LANE, -k * laneW));
            } else {
                // One-way dividers are measured inward from the +half side.
                lines.add(RoadMark.Line.middle(LANE, half - k * laneW));
            }
        if (edges)
            lines.addAll(RoadMark.Line.edges(EDGE, EDGE_IN));
        List<RoadMark.Stamp> stamps = new ArrayList<>();
        // 车道过窄时不画箭头
        if (arrows != 0 && laneW >= 2) {
            if (!Double.isNaN(meetEnd)) {
                // The arrow centre sits ARROW_BACK plus its half length before the far meeting
                // point, e.g. meetEnd 40 gives t 34.5.
                double t = meetEnd - ARROW_BACK - ARROW_HALF_ALONG;
                if (straight(plan, t))
                    for (int k = 0; k < n; k++) {
                        // Two-way arrows go on the negative-side lanes; one-way lanes are counted
                        // down from +half, matching the dividers.
                        double s = twoWay ? -(k + 0.5) * laneW : half - (k + 0.5) * laneW;
                        stamps.add(new RoadMark.Stamp(ARROW + arrow(k, n), s, t, true,
                                ARROW_HALF_ACROSS, ARROW_HALF_ALONG));
                    }
            }
            // 本端箭头只在双向路的对向车道上画
            if (!Double.isNaN(meetStart) && twoWay) {
                // Mirrors the far end: the centre is 5.5 past meetStart, on the positive-side
                // lanes.
                double t = meetStart + ARROW_BACK + ARROW_HALF_ALONG;
                if (straight(plan, t))
                    for (int k = 0; k < n; k++)
                        stamps.add(new RoadMark.Stamp(ARROW + arrow(k, n), (k + 0.5) * laneW, t, false,
                                ARROW_HALF_ACROSS, ARROW_HALF_ALONG));
            }
        }
        return new RoadMark.Paint(List.copyOf(lines), List.copyOf(stamps));
    }

    /** 第 k 条车道的箭头花样；按车道模式时依车道位置选取。 */
    private String arrow(int k, int n) {
        // Fixed modes give every lane the same pattern.
        if (arrows != 1) return ARROW_NAMES[arrows];
        if (n == 1) return "straight";
        if (n == 2) return k == 0 ? "straight_left" : "straight_right";
        // Example n=3: lanes 0, 1, 2 get left, straight, right.
        return k == 0 ? "left" : k == n - 1 ? "right" : "straight";
    }

    /** 弧长 t 前后 ±STRAIGHT_REACH 格内切向是否近乎同向；超出道路两端视为不直。 */
    private static boolean straight(RoadPlan plan, double t) {
        // The whole ±4 window must lie within [0, length].
        if (t - STRAIGHT_REACH < 0 || t + STRAIGHT_REACH > plan.length()) return false;
        double[] a = plan.point(t - STRAIGHT_REACH, 0), m = plan.point(t, 0),
                b = plan.point(t + STRAIGHT_REACH, 0);
        // Any missing sample counts as not straight.
        if (a == null || m == null || b == null) return false;
        // Treats elements 3 and 4 as a direction; all three pairwise dot products must reach
        // STRAIGHT_COS, so unit directions differ by no more than about 3°.
        return a[3] * m[3] + a[4] * m[4] >= STRAIGHT_COS
                && m[3] * b[3] + m[4] * b[4] >= STRAIGHT_COS
                && a[3] * b[3] + a[4] * b[4] >= STRAIGHT_COS;
    }
}

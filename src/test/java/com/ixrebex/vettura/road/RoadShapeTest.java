/*
 * Tests RoadShape geometry in block-local (u, v) coordinates from 0 to 1. It covers outlines of
 * the footprint left after cuts, their areas, point tests with keeps, the remainder of a block
 * outside a cut, and heights taken from four corner heights in 256ths.
 */
package com.ixrebex.vettura.road;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class RoadShapeTest {
    @Test
    void aShapesOutlineIsTheSquareLessWhatItsCutsTakeAway() {
        List<double[]> full = RoadShape.FLAT_FULL.outline();
        assertEquals(4, full.size());
        // Outline corner 2 of the full square is (1, 1).
        assertArrayEquals(new double[] { 1, 1 }, full.get(2));
        assertEquals(1, RoadShape.area(full), 1e-12);

        // one cut keeps u + v <= 1 (the normal (1, 1) is made unit length): a triangle
        RoadShape diagonal = new RoadShape(new int[] { 256, 256, 256, 256 }, true, 1, 1, 1);
        // Keeping u + v <= 1 leaves the corners (0,0), (1,0) and (0,1), which gives three outline
        // points and area 0.5.
        assertEquals(3, diagonal.outline().size());
        assertEquals(0.5, RoadShape.area(diagonal.outline()), 1e-6);
        assertTrue(diagonal.keeps(0.2, 0.2));
        assertFalse(diagonal.keeps(0.8, 0.8));

        // two cuts, west keeps u >= 0.25 and east u <= 0.75: the strip between them
        RoadShape strip = new RoadShape(new int[] { 256, 256, 256, 256 }, true, -1, 0, -0.25f, true, 1, 0, 0.75f);
        // The strip is 0.5 wide in u across the full v range, so its area is 0.5.
        assertEquals(0.5, RoadShape.area(strip.outline()), 1e-6);
        for (double[] p : strip.outline()) assertTrue(p[0] >= 0.25 - 1e-6 && p[0] <= 0.75 + 1e-6, "u = " + p[0]);
    }

    @Test
    void theRestOfABlockOutsideAHalfCutIsTheOtherHalf() {
        RoadShape half = new RoadShape(new int[] { 256, 256, 256, 256 }, true, 1, 0, 0.5f);
        // The half keeps u <= 0.5, so what lies outside it is the u >= 0.5 half as a single shape.
        List<RoadShape> rest = RoadShape.FLAT_FULL.outside(half, 0.1);
        assertEquals(1, rest.size());
        assertEquals(0.5, RoadShape.area(rest.get(0).outline()), 1e-6);
        assertTrue(rest.get(0).keeps(0.9, 0.5));
        assertFalse(rest.get(0).keeps(0.1, 0.5));
    }

    @Test
    void aRampsHeightFollowsItsCornersAcrossBothTriangles() {
        RoadShape ramp = new RoadShape(new int[] { 0, 256, 256, 0 }, new float[0]); // rises along u
        // Here the height equals u, so (0.5, 0.25) gives 0.5 and (0.25, 0.75) gives 0.25,
        // whichever triangle holds the point.
        assertEquals(0.5, ramp.height(0.5, 0.25), 1e-12);
        assertEquals(0.25, ramp.height(0.25, 0.75), 1e-12);
        assertEquals(1, RoadShape.area(ramp.outline()), 1e-12, "no cut: the whole footprint");
    }
}

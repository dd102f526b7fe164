package com.ixrebex.vettura.road;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class RoadShapeTest {
    @Test
    void aFullBlockOutlinesTheWholeSquare() {
        List<double[]> o = RoadShape.FLAT_FULL.outline();
        assertEquals(4, o.size());
        assertArrayEquals(new double[] { 1, 1 }, o.get(2));
        assertEquals(1, RoadShape.area(o), 1e-12);
    }

    @Test
    void aDiagonalCutKeepsTheTriangleOnItsKeptSide() {
        // keeps u + v <= 1; the normal (1, 1) is made unit length
        RoadShape s = new RoadShape(new int[] { 256, 256, 256, 256 }, true, 1, 1, 1);
        List<double[]> o = s.outline();
        assertEquals(3, o.size());
        assertEquals(0.5, RoadShape.area(o), 1e-6);
        assertTrue(s.keeps(0.2, 0.2));
        assertFalse(s.keeps(0.8, 0.8));
    }

    @Test
    void twoCutsLeaveTheStripBetweenThem() {
        // west keeps u >= 0.25, east keeps u <= 0.75
        RoadShape s = new RoadShape(new int[] { 256, 256, 256, 256 }, true, -1, 0, -0.25f, true, 1, 0, 0.75f);
        List<double[]> o = s.outline();
        assertEquals(0.5, RoadShape.area(o), 1e-6);
        for (double[] p : o) assertTrue(p[0] >= 0.25 - 1e-6 && p[0] <= 0.75 + 1e-6, "u = " + p[0]);
    }

    @Test
    void theRestOfABlockOutsideAHalfCutIsTheOtherHalf() {
        RoadShape half = new RoadShape(new int[] { 256, 256, 256, 256 }, true, 1, 0, 0.5f);
        List<RoadShape> rest = RoadShape.FLAT_FULL.outside(half, 0.1);
        assertEquals(1, rest.size());
        assertEquals(0.5, RoadShape.area(rest.get(0).outline()), 1e-6);
        assertTrue(rest.get(0).keeps(0.9, 0.5));
        assertFalse(rest.get(0).keeps(0.1, 0.5));
    }

    @Test
    void aRampsHeightFollowsItsCornersAcrossBothTriangles() {
        RoadShape ramp = new RoadShape(new int[] { 0, 256, 256, 0 }, new float[0]); // rises along u
        assertEquals(0.5, ramp.height(0.5, 0.25), 1e-12);
        assertEquals(0.25, ramp.height(0.25, 0.75), 1e-12);
        assertEquals(1, RoadShape.area(ramp.outline()), 1e-12, "no cut: the whole footprint");
    }
}

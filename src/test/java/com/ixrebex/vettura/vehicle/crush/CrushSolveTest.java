/*
 * Builds a one-box crush frame for a 1000 kg body and checks that CrushSolve.hit moves the front
 * face along a head-on hit while the pinned nodes stay put. It also checks that hit gives null
 * when the hit has too little speed or no direction.
 */
package com.ixrebex.vettura.vehicle.crush;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class CrushSolveTest {
    /** A 2.4 × 1.2 × 1.2 body, cab from 0.9 to 1.5 along f, 1000 kg. */
    private static CrushFrame frame() {
        // Each row is one box, given as min and max pairs along f, the side axis and the height,
        // matching the size in the comment above.
        double[][] body = { { 0, 2.4, -0.6, 0.6, 0, 1.2 } };
        return CrushFrame.of(body, 0.9, 1.5, Double.NaN, 1000, CrushFrame.SPACING);
    }

    @Test
    void aFrontHitPushesTheNoseBackAndLeavesPinnedNodesWhereTheyWere() {
        CrushFrame frame = frame();
        // The hit comes along f, with direction (1, 0, 0), at a speed of 10.
        CrushSolve.Result r = CrushSolve.hit(frame, null, 1, 0, 0, 10);
        assertNotNull(r);
        assertTrue(r.depth() > 0, "the wall went in: " + r.depth());

        double mostF = 0;
        int pinned = 0;
        for (int i = 0; i < frame.count; i++) {
            if (frame.pinned[i]) {
                pinned++;
                for (int q = 0; q < 3; q++) assertEquals(0, r.moved()[i * 3 + q], "pinned node " + i);
            } else if (frame.rest[i * 3] < 0.01) { // the front face
                mostF = Math.max(mostF, r.moved()[i * 3]);
            }
        }
        assertTrue(pinned > 0);
        assertTrue(mostF > 0.01, "the front face moved along the hit: " + mostF);
    }

    @Test
    void noHitWithoutSpeedOrDirection() {
        // A speed of 0.01 and a zero direction each yield no result.
        assertNull(CrushSolve.hit(frame(), null, 1, 0, 0, 0.01));
        assertNull(CrushSolve.hit(frame(), null, 0, 0, 0, 10));
    }
}

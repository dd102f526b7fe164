/*
 * Checks that TyreSize.parse turns a metric size ("245/35R19") or a flotation size ("31x10.50R15")
 * into a width and a radius in metres. It also checks that values out of range or text in neither
 * form raise IllegalArgumentException with a message naming the broken rule.
 */
package com.ixrebex.vettura.vehicle.physics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class TyreSizeTest {
    @Test
    void metricSizeGivesWidthAndRadiusFromRimPlusSidewall() {
        TyreSize t = TyreSize.parse("245/35R19");
        // The metric width is given in millimetres, so 245 becomes 0.245 m, and the radius comes
        // to 0.2413 + 0.08575 = 0.32705 m.
        assertEquals(0.245, t.width(), 1e-12);
        // 19 in rim / 2 + 245 mm x 35 %
        assertEquals(0.4826 / 2 + 0.245 * 0.35, t.radius(), 1e-9);
    }

    @Test
    void flotationSizeGivesHalfTheOverallDiameter() {
        TyreSize t = TyreSize.parse("31x10.50R15");
        assertEquals(10.5 * 0.0254, t.width(), 1e-9);
        // A flotation size states the overall diameter, so no sidewall ratio enters: 31 × 0.0254 /
        // 2 = 0.3937 m, and the width is 10.5 in = 0.2667 m.
        assertEquals(31 * 0.0254 / 2, t.radius(), 1e-9);
    }

    @Test
    void sizesOutsideTheRangesAreRefused() {
        // Each size breaks one range only (900 mm, 15 % and a 32 in rim), with its other fields
        // valid as in the metric case.
        assertMessage("900/35R19", "a width of 50 to 800 mm");
        assertMessage("245/15R19", "a sidewall 20 to 120 % of the width");
        assertMessage("245/35R32", "a rim of 8 to 30 inches");
    }

    @Test
    void textThatIsNoTyreSizeIsRefused() {
        assertMessage("245/35", "is not a tyre size");
        assertMessage("R19 wide", "is not a tyre size");
    }

    /**
     * The failure text shows both the size tried and the real message, so a wrong message is easy
     * to read.
     */
    private static void assertMessage(String size, String part) {
        var e = assertThrows(IllegalArgumentException.class, () -> TyreSize.parse(size));
        assertTrue(e.getMessage().contains(part), size + ": " + e.getMessage());
    }
}

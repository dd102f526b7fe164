/*
 * Feeds small physics objects to VehicleDefinitions.specOf and checks either the spec it builds or
 * the message of the exception it throws. The reader's own checks throw DefinitionException, and
 * the spec builders' checks throw IllegalArgumentException. The second argument is true only in
 * the battery test.
 */
package com.ixrebex.vettura.vehicle.pack;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixrebex.vettura.vehicle.pack.VehicleDefinitions.DefinitionException;

import org.junit.jupiter.api.Test;

/**
 * A physics object that cannot stand is refused with the dotted path of the key at fault: the
 * reader's own checks say "physics.…", the spec builders' checks name the path inside physics.
 */
class VehicleDefinitionsTest {
    private static JsonObject json(String s) {
        return JsonParser.parseString(s).getAsJsonObject();
    }

    @Test
    void aValidPhysicsObjectBuildsWithItsValuesInTheBuildersUnits() {
        // Worked: 90 km/h divided by 3.6 is 25 m/s. The radius is half the 19-inch rim, 0.2413 m,
        // plus a sidewall of 245 mm times 0.35, 0.08575 m, which gives 0.32705 m.
        var spec = VehicleDefinitions.specOf(json("{\"mass\": 1800, \"topSpeed\": 90, \"tyre\": \"245/35R19\"}"), false);
        assertEquals(1800, spec.mass);
        assertEquals(25, spec.topSpeed, 1e-9, "km/h to m/s");
        assertEquals(0.32705, spec.radius, 1e-5, "the radius from the tyre size");
    }

    @Test
    void aNumberGivenAsTextNamesThePhysicsKey() {
        var e = assertThrows(DefinitionException.class,
                () -> VehicleDefinitions.specOf(json("{\"idleRpm\": \"800\"}"), false));
        // The value "800" is a string where a number is due, so the reader names the key with its
        // physics prefix.
        assertEquals("physics.idleRpm: a number", e.getMessage());
    }

    @Test
    void anElectricBatteryOutOfRangeNamesPhysicsBattery() {
        var e = assertThrows(DefinitionException.class,
                () -> VehicleDefinitions.specOf(json("{\"battery\": 0}"), true));
        assertTrue(e.getMessage().startsWith("physics.battery: "), e.getMessage());
    }

    @Test
    void anAxleOutOfOrderIsRefusedByTheSpecWithItsIndexedPath() {
        // Entry 2's z of 0.5 falls back below entry 1's 1.2, so the fault is reported at index 2.
        String axles = "{\"axles\": [{\"z\": -1.4}, {\"z\": 1.2}, {\"z\": 0.5}]}";
        var e = assertThrows(IllegalArgumentException.class, () -> VehicleDefinitions.specOf(json(axles), false));
        assertTrue(e.getMessage().startsWith("axles[2].z: "), e.getMessage());
    }

    @Test
    void aHybridMotorOnAMissingAxleIsRefusedByTheHybridSpecWithItsIndexedPath() {
        String hybrid = "{\"hybrid\": {\"battery\": 1.5, \"motors\": ["
                + "{\"at\": \"gearbox\", \"power\": 60, \"torque\": 200},"
                + "{\"at\": \"axle:3\", \"power\": 40, \"torque\": 150}]}}";
        var e = assertThrows(IllegalArgumentException.class, () -> VehicleDefinitions.specOf(json(hybrid), false));
        // The second motor names axle 3, but the spec has only axles 0 and 1, so the message names
        // motors[1] without the physics prefix.
        assertEquals("hybrid.motors[1].at: an axle from 0 to 1, not 3", e.getMessage());
    }
}

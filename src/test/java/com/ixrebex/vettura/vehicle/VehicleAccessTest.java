/*
 * Exercises the static access-tag helpers on bare compound tags, without a game: timed and
 * open-ended grants, the owner's standing access, and expired grants being dropped when a new
 * grant is written.
 */
package com.ixrebex.vettura.vehicle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

import org.junit.jupiter.api.Test;

class VehicleAccessTest {
    private static final UUID OWNER = new UUID(0, 1), GUEST = new UUID(0, 2), OTHER = new UUID(0, 3);

    @Test
    void aTimedGrantLetsTheGuestInUntilItsExpiryOnly() {
        CompoundTag t = VehicleAccess.withGrant(VehicleAccess.withOwner(new CompoundTag(), OWNER), GUEST, 1000L, 0);
        // Expiry is exclusive: at tick 999 the guest gets in, and at 1000 the guest is refused.
        assertTrue(VehicleAccess.allowed(t, GUEST, 999));
        assertFalse(VehicleAccess.allowed(t, GUEST, 1000));
        assertTrue(VehicleAccess.allowed(t, OWNER, 5000), "the owner needs no grant");
        assertFalse(VehicleAccess.allowed(t, OTHER, 0));
    }

    @Test
    void aGrantWithoutExpiryNeverRunsOut() {
        // An expiry of -1 is a grant with no end, so it still holds at Long.MAX_VALUE.
        CompoundTag t = VehicleAccess.withGrant(new CompoundTag(), GUEST, -1L, 0);
        assertTrue(VehicleAccess.allowed(t, GUEST, Long.MAX_VALUE));
    }

    @Test
    void writingAGrantDropsExpiredOnes() {
        CompoundTag t = VehicleAccess.withGrant(new CompoundTag(), GUEST, 500L, 0);
        // Written at time 600, this drops GUEST's grant that ended at 500 and leaves only OTHER.
        t = VehicleAccess.withGrant(t, OTHER, -1L, 600);
        assertEquals(Set.of(OTHER), VehicleAccess.grants(t).keySet());
    }
}

/*
 * Holds what a vehicle reports about one rider's seat: where the pelvis goes, how the seat is
 * turned, which door to use, and named points to reach for. The shorter constructors chain down to
 * the full one, filling in hold 1, reach 0 and scale 0.82. The local method turns seat-relative
 * offsets into positions by rotating them with frame and adding cushion.
 */
package com.ixrebex.vettura.vehicle.seat;

import java.util.Map;

import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** What the host entity says about one rider's seat:
    {@code cushion} is where the pelvis sits; {@code frame} is the seat's rotation;
    {@code doorSide} is which side the door is on, 0 for the default; {@code door} picks
    which door to use.
    {@code hold} defaults to 1 and {@code reach} to 0.
    {@code anchors} maps named rig anchors to points the rider can reach for.
    {@code scale} is how large the rider is drawn, 0.82 by default.
 */
public record RiderSeat(
    Kind kind,
    Vec3 cushion,
    Quaternionf frame,
    int doorSide,
    float door,
    Map<String, Vec3> anchors,
    float hold,
    float reach,
    float scale) {

    public enum Kind {DRIVER, PASSENGER, BENCH}

    public RiderSeat(Kind kind, Vec3 cushion, Quaternionf frame, int doorSide, float door, Map<String, Vec3> anchors, float hold, float reach) {this(kind, cushion, frame, doorSide, door, anchors, hold, reach, 0.82f);}

    /**
     * Chains through the eight-argument form, so this also picks up scale 0.82.
     */
    public RiderSeat(Kind kind, Vec3 cushion, Quaternionf frame, int doorSide, float door, Map<String, Vec3> anchors) {this(kind, cushion, frame, doorSide, door, anchors, 1f, 0);}

    public RiderSeat(Kind kind, Vec3 cushion, Quaternionf frame, int doorSide, float door, Map<String, Vec3> anchors, float hold) {this(kind, cushion, frame, doorSide, door, anchors, hold, 0);}

    /**
     * Map.get gives null for a name with no entry.
     */
    @Nullable
    public Vec3 anchor(String name) {return anchors.get(name);}

    /**
     * A point given in the seat's frame (right, up, back), offset from the cushion.
     */
    public Vec3 local(double right, double up, double back) {
        // JOML rotates the vector in place, so a fresh vector is built on each call and frame
        // itself is left unchanged. For example, an identity frame gives cushion + (right, up,
        // back).
        Vector3f v = frame.transform(new Vector3f((float) right, (float) up, (float) back));

        return cushion.add(v.x, v.y, v.z);
    }
}

/* Stand-in for Minecraft 1.21.1's net.minecraft.client.Camera: a view position and yaw/pitch with
   real vector math; setup places it at the entity's interpolated eye (moved back 4 blocks when
   detached, no collision check) and derives the rotation and look/up/left vectors. */
package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public class Camera {
    private static final float DEG = (float) (Math.PI / 180.0);

    private boolean initialized;
    private BlockGetter level;
    private Entity entity;
    private Vec3 position = Vec3.ZERO;
    private float xRot;
    private float yRot;
    private final Quaternionf rotation = new Quaternionf();
    private final Vector3f forwards = new Vector3f(0.0F, 0.0F, 1.0F);
    private final Vector3f up = new Vector3f(0.0F, 1.0F, 0.0F);
    private final Vector3f left = new Vector3f(1.0F, 0.0F, 0.0F);
    private boolean detached;
    private float partialTickTime;

    public void setup(BlockGetter level, Entity entity, boolean detached, boolean mirrored, float partialTick) {
        this.initialized = true;
        this.level = level;
        this.entity = entity;
        this.detached = detached;
        this.partialTickTime = partialTick;
        // These are the entity's last-tick angles, whereas the game takes the partial-tick view
        // angles, so rotation here does not interpolate between ticks.
        float yaw = entity.getYRot();
        float pitch = entity.getXRot();
        // Flipped even when not detached, whereas the game flips only the detached view.
        if (mirrored) {
            yaw += 180.0F;
            pitch = -pitch;
        }
        setRotation(yaw, pitch);
        setPosition(entity.getEyePosition(partialTick));
        if (detached) {
            // A fixed 4 blocks, whereas the game multiplies it by a living entity's scale.
            move(-4.0F, 0.0F, 0.0F);
        }
    }

    protected void move(float forward, float upward, float sideways) {
        Vector3f d = new Vector3f(sideways, upward, -forward).rotate(rotation);
        setPosition(new Vec3(position.x + d.x, position.y + d.y, position.z + d.z));
    }

    protected void setRotation(float yRot, float xRot) {
        this.xRot = xRot;
        this.yRot = yRot;
        rotation.rotationYXZ((float) Math.PI - yRot * DEG, -xRot * DEG, 0.0F);
        forwards.set(0.0F, 0.0F, -1.0F).rotate(rotation);
        up.set(0.0F, 1.0F, 0.0F).rotate(rotation);
        left.set(-1.0F, 0.0F, 0.0F).rotate(rotation);
    }

    /** NeoForge: the angles ViewportEvent.ComputeCameraAngles settled on. */
    public void setAnglesInternal(float yRot, float xRot) {
        setRotation(yRot, xRot);
    }

    protected void setPosition(Vec3 pos) {
        this.position = pos;
    }

    public Vec3 getPosition() {
        return position;
    }

    public float getXRot() {
        return xRot;
    }

    public float getYRot() {
        return yRot;
    }

    public Quaternionf rotation() {
        return rotation;
    }

    public Entity getEntity() {
        return entity;
    }

    public boolean isDetached() {
        return detached;
    }

    public Vector3f getLookVector() {
        return forwards;
    }

    public Vector3f getUpVector() {
        return up;
    }

    public Vector3f getLeftVector() {
        return left;
    }
}

/* Stand-in for Minecraft 1.21.1's net.minecraft.client.renderer.GameRenderer: owns the main camera and light
   texture and reports the render distance (12 chunks in blocks unless set); pick finds the block (within 4.5)
   or entity (within 3) under the crosshair of the camera entity, as vanilla's reach has it; no shaders are
   loaded, so every built-in shader getter returns null. */
package net.minecraft.client.renderer;

import java.util.Optional;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public class GameRenderer {
    private static final double BLOCK_REACH = 4.5;
    private static final double ENTITY_REACH = 3.0;
    private final Camera mainCamera = new Camera();
    private final LightTexture lightTexture = new LightTexture();
    private final float renderDistance = 192.0F;

    public Camera getMainCamera() {
        return mainCamera;
    }

    public LightTexture lightTexture() {
        return lightTexture;
    }

    public float getRenderDistance() {
        return renderDistance;
    }

    /** The client tick's rendering part: the rain's (sounds and splashes). */
    public void tick() {
        Minecraft.getInstance().levelRenderer.tickRain(mainCamera);
    }

    /** Sets Minecraft's hitResult and crosshairPickEntity from the camera entity's view. */
    public void pick(float partialTick) {
        Minecraft mc = Minecraft.getInstance();
        Entity viewer = mc.getCameraEntity();
        if (viewer == null || mc.level == null) return;
        HitResult hit = viewer.pick(BLOCK_REACH, partialTick, false);
        Vec3 eye = viewer.getEyePosition(partialTick);
        Vec3 look = viewer.getViewVector(partialTick);
        double reach = hit.getType() == HitResult.Type.MISS ? ENTITY_REACH
                : Math.min(ENTITY_REACH, hit.getLocation().distanceTo(eye));
        Vec3 end = eye.add(look.scale(reach));
        AABB sweep = viewer.getBoundingBox().expandTowards(look.scale(reach)).inflate(1.0);
        Entity best = null;
        Vec3 bestAt = null;
        double bestDist = reach * reach;
        for (Entity e : mc.level.getEntities(viewer, sweep, e -> !e.isSpectator() && e.isPickable())) {
            AABB box = e.getBoundingBox();
            Optional<Vec3> at = box.clip(eye, end);
            if (box.contains(eye)) {
                if (bestDist >= 0) {
                    best = e;
                    bestAt = at.orElse(eye);
                    bestDist = 0;
                }
            } else if (at.isPresent() && eye.distanceToSqr(at.get()) < bestDist) {
                best = e;
                bestAt = at.get();
                bestDist = eye.distanceToSqr(at.get());
            }
        }
        mc.crosshairPickEntity = best;
        mc.hitResult = best != null ? new EntityHitResult(best, bestAt) : hit;
    }

    @Nullable
    public static ShaderInstance getPositionShader() {
        return null;
    }

    @Nullable
    public static ShaderInstance getPositionColorShader() {
        return null;
    }

    @Nullable
    public static ShaderInstance getPositionTexShader() {
        return null;
    }

    @Nullable
    public static ShaderInstance getPositionTexColorShader() {
        return null;
    }

    @Nullable
    public static ShaderInstance getRendertypeSolidShader() {
        return null;
    }

    @Nullable
    public static ShaderInstance getRendertypeTranslucentShader() {
        return null;
    }

    @Nullable
    public static ShaderInstance getRendertypeEntityTranslucentShader() {
        return null;
    }

    @Nullable
    public static ShaderInstance getRendertypeEntityTranslucentEmissiveShader() {
        return null;
    }

    @Nullable
    public static ShaderInstance getRendertypeEyesShader() {
        return null;
    }
}

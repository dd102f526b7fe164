/* Stand-in for Minecraft 1.21.1's net.minecraft.client.renderer.LevelRenderer: packed light lookup from the level's
   light layers; sky, cloud, weather drawing, rain ticks and section rebuild requests are accepted and do nothing.
   renderLevel holds only the weather part of the game's level render (the launcher's frame draws the rest). */
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public class LevelRenderer {
    public static int getLightColor(BlockAndTintGetter level, BlockPos pos) {
        int sky = level.getBrightness(LightLayer.SKY, pos);
        int block = level.getBrightness(LightLayer.BLOCK, pos);
        return LightTexture.pack(block, sky);
    }

    public void renderSky(Matrix4f frustumMatrix, Matrix4f projectionMatrix, float partialTick, Camera camera,
                          boolean isFoggy, Runnable skyFogSetup) {
        skyFogSetup.run();
    }

    public void renderClouds(PoseStack pose, Matrix4f frustumMatrix, Matrix4f projectionMatrix, float partialTick,
                             double camX, double camY, double camZ) {
    }

    public void setSectionDirty(int sectionX, int sectionY, int sectionZ) {
    }

    private void renderSnowAndRain(LightTexture lightTexture, float partialTick, double camX, double camY,
                                   double camZ) {
    }

    public void renderLevel(DeltaTracker deltaTracker, boolean renderBlockOutline, Camera camera, GameRenderer gameRenderer,
                            LightTexture lightTexture, Matrix4f frustumMatrix, Matrix4f projectionMatrix) {
        Vec3 cam = camera.getPosition();
        renderSnowAndRain(lightTexture, deltaTracker.getGameTimeDeltaPartialTick(false), cam.x, cam.y, cam.z);
    }

    public void tickRain(Camera camera) {
    }
}

/* Stand-in for Minecraft 1.21.1's net.minecraft.client.renderer.LevelRenderer: packed light lookup from the level's
   light layers; sky, cloud, weather drawing, rain ticks and section rebuild requests are accepted and do nothing. Implements
   the mod's LevelRendererInvoker by calling its own renderSnowAndRain. */
package net.minecraft.client.renderer;

import com.ixrebex.vettura.mixin.client.LevelRendererInvoker;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.LightLayer;

import org.joml.Matrix4f;

public class LevelRenderer implements LevelRendererInvoker {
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

    public void tickRain(Camera camera) {
    }

    @Override
    public void vettura$renderSnowAndRain(LightTexture lightTexture, float partialTick, double camX, double camY,
                                          double camZ) {
        renderSnowAndRain(lightTexture, partialTick, camX, camY, camZ);
    }
}

/* Stand-in for Minecraft 1.21.1's net.minecraft.client.renderer.LevelRenderer: packed light lookup from the level's
   light layers; sky, cloud, weather drawing and rain ticks are accepted and do nothing. A changed block marks the
   sections around it dirty, for the launcher's frame to compile again. renderLevel holds only the weather part of
   the game's level render (the launcher's frame draws the rest). */
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public class LevelRenderer {
    private final Set<Long> dirtySections = new HashSet<>();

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

    public void blockChanged(BlockGetter level, BlockPos pos, BlockState oldState, BlockState newState, int flags) {
        setBlocksDirty(pos.getX() - 1, pos.getY() - 1, pos.getZ() - 1, pos.getX() + 1, pos.getY() + 1, pos.getZ() + 1);
    }

    public void setBlocksDirty(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        for (int z = minZ >> 4; z <= maxZ >> 4; z++) {
            for (int y = minY >> 4; y <= maxY >> 4; y++) {
                for (int x = minX >> 4; x <= maxX >> 4; x++) setSectionDirty(x, y, z);
            }
        }
    }

    public void setSectionDirty(int sectionX, int sectionY, int sectionZ) {
        dirtySections.add(SectionPos.asLong(sectionX, sectionY, sectionZ));
    }

    /** Stand-in only: the sections marked dirty since the last call, for the launcher's frame to compile. */
    public Set<Long> takeDirtySections() {
        Set<Long> dirty = Set.copyOf(dirtySections);
        dirtySections.clear();
        return dirty;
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

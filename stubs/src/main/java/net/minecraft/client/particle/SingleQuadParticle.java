/* Stand-in for Minecraft 1.21.1's net.minecraft.client.particle.SingleQuadParticle: a particle drawn as one
   camera-facing quad of quadSize, emitted relative to the camera with the particle's colour and light. */
package net.minecraft.client.particle;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public abstract class SingleQuadParticle extends Particle {
    protected float quadSize = 0.1F * (random.nextFloat() * 0.5F + 0.5F) * 2.0F;

    protected SingleQuadParticle(ClientLevel level, double x, double y, double z) {
        super(level, x, y, z);
    }

    protected SingleQuadParticle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd) {
        super(level, x, y, z, xd, yd, zd);
    }

    public float getQuadSize(float partialTick) {
        return quadSize;
    }

    @Override
    public Particle scale(float scale) {
        quadSize *= scale;
        return super.scale(scale);
    }

    /**
     * Always full bright in this stub, whereas vanilla reads the light at the particle's block
     * position from the level, giving 0 where that chunk is not loaded.
     */
    protected int getLightColor(float partialTick) {
        return LightTexture.FULL_BRIGHT;
    }

    @Override
    public void render(VertexConsumer out, Camera camera, float partialTick) {
        Vec3 cam = camera.getPosition();
        float px = (float) (xo + (x - xo) * partialTick - cam.x);
        float py = (float) (yo + (y - yo) * partialTick - cam.y);
        float pz = (float) (zo + (z - zo) * partialTick - cam.z);
        Quaternionf facing = new Quaternionf(camera.rotation());
        if (roll != 0.0F) facing.rotateZ(oRoll + (roll - oRoll) * partialTick);
        float size = getQuadSize(partialTick);
        int light = getLightColor(partialTick);
        float[][] corners = {{1, -1, getU1(), getV1()}, {1, 1, getU1(), getV0()}, {-1, 1, getU0(), getV0()},
                {-1, -1, getU0(), getV1()}};
        for (float[] c : corners) {
            Vector3f p = facing.transform(new Vector3f(c[0], c[1], 0.0F)).mul(size).add(px, py, pz);
            out.addVertex(p.x(), p.y(), p.z()).setUv(c[2], c[3]).setColor(rCol, gCol, bCol, alpha).setLight(light);
        }
    }

    protected abstract float getU0();

    protected abstract float getU1();

    protected abstract float getV0();

    protected abstract float getV1();
}

/*
 * The cold mist particle (VetturaParticles.COLD_MIST): a soft puff used for exhaust, tyre smoke,
 * road spray and damage smoke. The spawner's velocity is kept exactly, then configure sets the
 * puff's life, starting size, how many times larger it grows, peak opacity, gravity (negative
 * rises), drag per tick and swirl (random turbulence per tick). Each tick it drifts and slows;
 * each frame its size and opacity follow its age: it grows fast at first and then slowly, fades in
 * over a few ticks and thins out towards the end. soft() fades it in and out more gently.
 */
package com.ixrebex.vettura.client.fx;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.particles.SimpleParticleType;

/**
 * A drifting, growing, fading mist puff whose spawner tunes it after creation.
 */
public class ColdMistParticle extends TextureSheetParticle {
    /** Ticks over which a plain puff fades in. */
    private static final float FADE_IN = 3.0f;

    private float size = 0.1f;
    private float growth = 3.0f;
    private float peak = 0.5f;
    private double fall = -5.0e-4;
    private double drag = 0.95;
    private double swirl = 0.002;
    private boolean soft;

    protected ColdMistParticle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd) {
        super(level, x, y, z);
        // Set after the constructor, so the spawner's velocity is not jittered.
        this.xd = xd;
        this.yd = yd;
        this.zd = zd;
        this.lifetime = 40;
        this.quadSize = size;
        this.alpha = 0.0f;
    }

    /**
     * Tunes the puff: {@code life} in ticks, starting {@code size}, {@code growth} as the factor
     * it ends up larger by, peak {@code alpha}, {@code gravity} in blocks per tick squared
     * (negative rises), {@code drag} kept of the speed per tick, {@code swirl} as the largest
     * random push per tick.
     */
    public void configure(int life, float size, float growth, float alpha, double gravity, double drag, double swirl) {
        this.lifetime = Math.max(1, life);
        this.size = size;
        this.quadSize = size;
        this.growth = growth;
        this.peak = alpha;
        this.fall = gravity;
        this.drag = drag;
        this.swirl = swirl;
    }

    /** Fades in and out gently instead of appearing at once and thinning steadily. */
    public void soft() {
        soft = true;
    }

    @Override
    public void tick() {
        xo = x;
        yo = y;
        zo = z;
        if (age++ >= lifetime) {
            remove();
            return;
        }
        // Turbulence: a small random push each tick on every axis.
        xd += (random.nextDouble() * 2.0 - 1.0) * swirl;
        yd += (random.nextDouble() * 2.0 - 1.0) * swirl * 0.5;
        zd += (random.nextDouble() * 2.0 - 1.0) * swirl;
        yd -= fall;
        move(xd, yd, zd);
        xd *= drag;
        yd *= drag;
        zd *= drag;
    }

    @Override
    public void render(VertexConsumer out, Camera camera, float partialTick) {
        alpha = opacity(share(partialTick));
        super.render(out, camera, partialTick);
    }

    @Override
    public float getQuadSize(float partialTick) {
        // Ease-out growth: half the growth is reached by about 30 % of the life.
        float t = share(partialTick);
        float grown = 1.0f - (1.0f - t) * (1.0f - t);
        return size * (1.0f + (growth - 1.0f) * grown);
    }

    @Override
    public ParticleRenderType getRenderType() {
        return ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT;
    }

    /** How much of the life has passed, 0..1, between ticks. */
    private float share(float partialTick) {
        return Math.max(0.0f, Math.min(1.0f, (age + partialTick) / lifetime));
    }

    private float opacity(float t) {
        if (soft) {
            // Smoothstep in over the first fifth, smoothstep out over the whole life.
            return peak * smooth(t / 0.2f) * (1.0f - smooth(t));
        }
        float in = Math.min(1.0f, t * lifetime / FADE_IN);
        return peak * in * (1.0f - t);
    }

    private static float smooth(float t) {
        float c = Math.max(0.0f, Math.min(1.0f, t));
        return c * c * (3.0f - 2.0f * c);
    }

    /** Makes cold mist puffs with a random sprite of the particle's sprite set. */
    public static final class Provider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet sprites;

        public Provider(SpriteSet sprites) {
            this.sprites = sprites;
        }

        @Override
        public Particle createParticle(SimpleParticleType type, ClientLevel level, double x, double y, double z,
                                       double xd, double yd, double zd) {
            ColdMistParticle mist = new ColdMistParticle(level, x, y, z, xd, yd, zd);
            mist.pickSprite(sprites);
            return mist;
        }
    }
}

/* Stand-in for Minecraft 1.21.1's net.minecraft.client.particle.ParticleEngine: particle providers by type (sprite
   set registrations get an empty sprite set, as no particle atlas is stitched); createParticle asks the type's
   provider and keeps what it makes in a list; tick ticks and drops dead particles. */
package net.minecraft.client.particle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.util.RandomSource;

import org.jetbrains.annotations.Nullable;

public class ParticleEngine {
    @Nullable
    protected ClientLevel level;
    private final TextureManager textureManager;
    private final Map<ParticleType<?>, ParticleProvider<?>> providers = new HashMap<>();
    private final List<Particle> particles = new ArrayList<>();

    public ParticleEngine(@Nullable ClientLevel level, TextureManager textureManager) {
        this.level = level;
        this.textureManager = textureManager;
    }

    public void setLevel(@Nullable ClientLevel level) {
        this.level = level;
        particles.clear();
    }

    public <T extends ParticleOptions> void register(ParticleType<T> type, ParticleProvider<T> provider) {
        providers.put(type, provider);
    }

    public <T extends ParticleOptions> void register(ParticleType<T> type, SpriteParticleRegistration<T> registration) {
        providers.put(type, registration.create(new MutableSpriteSet()));
    }

    @Nullable
    @SuppressWarnings("unchecked")
    public Particle createParticle(ParticleOptions options, double x, double y, double z, double xd, double yd,
                                   double zd) {
        ParticleProvider<ParticleOptions> provider = (ParticleProvider<ParticleOptions>) providers.get(options.getType());
        if (provider == null || level == null) return null;
        Particle particle = provider.createParticle(options, level, x, y, z, xd, yd, zd);
        if (particle != null) add(particle);
        return particle;
    }

    /**
     * Adds at once and with no cap, whereas vanilla queues new particles until the next tick and
     * keeps at most a fixed number per render type.
     */
    public void add(Particle particle) {
        particles.add(particle);
    }

    public void tick() {
        particles.forEach(Particle::tick);
        particles.removeIf(p -> !p.isAlive());
    }

    /** Stand-in only: the live particles, in the order they were added. */
    public List<Particle> particles() {
        return Collections.unmodifiableList(particles);
    }

    @FunctionalInterface
    public interface SpriteParticleRegistration<T extends ParticleOptions> {
        ParticleProvider<T> create(SpriteSet sprites);
    }

    static class MutableSpriteSet implements SpriteSet {
        /**
         * Always empty in this stub, so both getters give null and texture-sheet particles keep
         * the full 0..1 uv, unlike vanilla, whose sets are filled from the particle atlas.
         */
        private final List<TextureAtlasSprite> sprites = List.of();

        @Nullable
        @Override
        public TextureAtlasSprite get(int age, int lifetime) {
            return sprites.isEmpty() ? null : sprites.get(age * (sprites.size() - 1) / Math.max(1, lifetime));
        }

        @Nullable
        @Override
        public TextureAtlasSprite get(RandomSource random) {
            return sprites.isEmpty() ? null : sprites.get(random.nextInt(sprites.size()));
        }
    }
}

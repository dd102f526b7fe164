/* Stand-in for Minecraft 1.21.1's net.minecraft.client.particle.SpriteSet: the sprites of a particle type, picked
   by age or at random. */
package net.minecraft.client.particle;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.util.RandomSource;

public interface SpriteSet {
    TextureAtlasSprite get(int age, int lifetime);

    TextureAtlasSprite get(RandomSource random);
}

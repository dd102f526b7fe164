/* Stand-in for Minecraft 1.21.1's net.minecraft.client.model.geom.builders.CubeDefinition: one box of a part
   definition, baked into a ModelPart.Cube against a texture size. */
package net.minecraft.client.model.geom.builders;

import net.minecraft.client.model.geom.ModelPart;

public final class CubeDefinition {
    private final int texU;
    private final int texV;
    private final float x;
    private final float y;
    private final float z;
    private final float width;
    private final float height;
    private final float depth;
    private final CubeDeformation grow;

    CubeDefinition(int texU, int texV, float x, float y, float z, float width, float height, float depth,
                   CubeDeformation grow) {
        this.texU = texU;
        this.texV = texV;
        this.x = x;
        this.y = y;
        this.z = z;
        this.width = width;
        this.height = height;
        this.depth = depth;
        this.grow = grow;
    }

    /**
     * No mirror flag or UV scale is carried; Minecraft's bake passes mirror and multiplies the
     * texture size by the cube's UV scale.
     */
    public ModelPart.Cube bake(int texWidth, int texHeight) {
        return new ModelPart.Cube(texU, texV, x, y, z, width, height, depth, grow.growX, grow.growY, grow.growZ,
                texWidth, texHeight);
    }
}
